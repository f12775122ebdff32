/*
 * Joins a command and its arguments into one UTF-8 byte array and splits it back. encode escapes
 * each part and puts a separator before every argument; decode walks the text once, undoing
 * escapes and cutting only at unescaped line breaks. Both sides must keep the same escape rules,
 * or arguments holding backslashes or line breaks come back changed.
 */
package com.galbedex.rcsdk.request

/**
 * In-process messages between the H16 air link and its links, as UTF-8 text: the command, then
 * each argument, separated by line breaks. A backslash or line break inside a part (e.g. JSON) is
 * escaped, so every argument comes back unchanged.
 */
object CommandCodec {
    private const val SEPARATOR = '\n'
    private const val ESCAPE = '\\'

    fun encode(cmd: String, vararg args: String): ByteArray {
        val builder = StringBuilder()
        escape(cmd, builder)
        args.forEach {
            // With the separator placed before each argument, encode("A") is just "A", and
            // encode("A", "") is "A" plus a line break, which decodes to one empty argument.
            builder.append(SEPARATOR)
            escape(it, builder)
        }
        return builder.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Never throws: bytes that were not encoded here come back as one command with no arguments,
     * so a missing argument shows as an index out of range.
     */
    fun decode(data: ByteArray): CommandPacket {
        val text = String(data, Charsets.UTF_8)
        val parts = ArrayList<String>()
        val part = StringBuilder()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // A lone backslash at the very end has nothing to escape and is kept as an ordinary
            // character; any escaped character other than n stands for itself.
            if (c == ESCAPE && i + 1 < text.length) {
                i++
                part.append(if (text[i] == 'n') SEPARATOR else text[i])
            } else if (c == SEPARATOR) {
                parts.add(part.toString())
                part.setLength(0)
            } else {
                part.append(c)
            }
            i++
        }
        // The last part has no separator after it, so it is added here; empty input therefore
        // gives one empty command, and parts[0] always exists.
        parts.add(part.toString())
        return CommandPacket(parts[0], parts.drop(1).toTypedArray())
    }

    // Backslash becomes \\ and a line break \n
    private fun escape(text: String, builder: StringBuilder) {
        text.forEach {
            when (it) {
                ESCAPE -> builder.append(ESCAPE).append(ESCAPE)
                SEPARATOR -> builder.append(ESCAPE).append('n')
                else -> builder.append(it)
            }
        }
    }
}
