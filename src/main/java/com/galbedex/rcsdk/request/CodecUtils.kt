/*
 * Helpers for symbol-to-letter string mapping, whole-file reading, an XOR checksum and random
 * digit strings.
 */
package com.galbedex.rcsdk.request

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.SecureRandom

internal object CodecUtils {


    /**
     * Empty until initReplacements runs. Before that, mapSymbols and restoreSymbols return their
     * input unchanged.
     */
    val replacements = HashMap<String, String>()

    // 添加所有映射规则
    fun initReplacements() {
        replacements["!"] = "A"
        replacements[","] = "M"
        replacements["."] = "D"
        replacements["#"] = "C"
        replacements["%"] = "Q"
        replacements["^"] = "E"
        replacements["&"] = "Z"
        replacements["@"] = "Y"
        replacements["("] = "R"
    }

    //恢复原始输入
    fun restoreSymbols(data: String): String {
        var result = data
        for ((key, value) in replacements) {
            // This is the reverse of mapSymbols: each mapped letter is turned back into its
            // symbol.
            result = result.replace(value, key)
        }
        return result
    }

    @Throws(IOException::class)
    fun readFileBytes(filePath: String): ByteArray? {
        val file = File(filePath)
        val length = file.length()
        // Files over 2 GB cannot fit in one ByteArray, so they yield null instead of throwing.
        if (length > Int.MAX_VALUE) {
            println("file too big...")
            return null
        }
        val inputStream = FileInputStream(file)
        val bytes = ByteArray(length.toInt())
        var offset = 0
        var numRead: Int = 0
        try {
            // read may return fewer bytes than asked for, so the loop keeps going until the buffer
            // is full or the stream ends. For a 3000-byte file read as 2048 + 952 bytes, offset
            // ends at 3000.
            while (offset < bytes.size && inputStream.read(bytes, offset, bytes.size - offset).also { numRead = it } >= 0) {
                offset += numRead
            }
        } finally {
            inputStream.close()
        }
        // If the file ends before its reported length, an IOException is thrown.
        if (offset != bytes.size) {
            throw IOException("Could not completely read file " + file.name)
        }
        return bytes

    }


    fun mapSymbols(data: String): String {
        var result = data
        for ((key, value) in replacements) {
            result = result.replace(key, value)
        }
        return result
    }

    /**
     * XORs every byte from index 0 through size - 2, leaving the last byte out. For [0x01, 0x02,
     * 0x04], the result is 0x01 xor 0x02 = 0x03. data must not be empty.
     */
    fun xorChecksum(data: ByteArray): Byte {
        var checksum = data[0]
        var i = 1
        while (i < data.size - 1) {
            checksum = (checksum.toInt() xor data[i].toInt()).toByte()
            i++
        }
        return checksum
    }

    //获得长度为len的随机数字字符串
    fun randomDigits(len: Int): String {
        // Leading zeros are kept because the result is a string. For example, len 4 can give
        // "0371", and len 0 gives "".
        return StringBuilder().apply {
            val random = SecureRandom()
            repeat(len) {
                // 生成0-9之间的随机数字
                append(random.nextInt(10))
            }
        }.toString()
    }


}
