/*
 * Drives a firmware upload over a text command channel. A state machine in onReceive takes the
 * device through a version query, a boot switch and a key step, waits one second, queries the
 * version again, then sends the file in 256-byte blocks. Every outgoing byte array leaves through
 * the callback's onSend, flagged 0 for commands and 1 for block frames. Every device reply must be
 * fed back into onReceive, which reads and advances the shared state field.
 */
package com.galbedex.rcsdk.upgrade2

import com.galbedex.rcsdk.command.FrameParser
import com.galbedex.rcsdk.log.Logger
import com.galbedex.rcsdk.request.CodecUtils
import com.galbedex.rcsdk.request.TaskScheduler
import java.io.File
import java.util.Locale
import java.util.TimerTask
import kotlin.math.ceil

class FirmwareUpgrader {

    interface UpgradeCallback{
        fun onStart()
        fun onProgress(progress: Int)
        fun onComplete()
        fun onError(msg: String)
        fun onSend(datas:ByteArray,flag:Int)
        fun onVersion(name: String, ver: Int)
    }

    private val blockSize = 256
    private val maxBlockIndex = blockSize - 1
    /**
     * Each block carries 256 file bytes plus a 4-byte trailer of two checksum bytes and CR LF, so
     * the payload is 260 bytes.
     */
    private val payloadSize = blockSize + 4

    private lateinit var filePath:String
    private var blockIndex :Int = 0
    private var blockCount :Int = 0
    private var fileSize :Int = 0
    /**
     * The current handshake step. It is written by onReceive, requestVersion, reset, setSending
     * and the delayed timer task.
     */
    private var state :UpgradeCommand? = null
    private var fileData :ByteArray? = null
    private var blockBuffer =  ByteArray(payloadSize)
    private var callback:UpgradeCallback? = null
    private val decoder = FrameParser()

    fun setUpgradeCallback(delegate: UpgradeCallback){
        callback = delegate
    }

    fun setFirmwarePath(filePath: String){
        this.filePath = filePath
    }

    /**
     * Cancels any upgrade step and asks for the version; the reply is handled by onReceive's
     * fallback branch, which reports it through onVersion.
     */
    fun reset(){
        state = UpgradeCommand.NO
        callback?.onSend(UpgradeCommand.VER.command.toByteArray(),0)
    }

    /**
     * Starts the upgrade handshake; every later step is driven by the device's replies passed to
     * onReceive.
     */
    fun requestVersion(){
        state = UpgradeCommand.UPDATE_VER1
        callback?.onSend(state!!.command.toByteArray(),0)
        callback?.onStart()
    }

    /**
     * Sends the block at blockIndex and then advances it, so each OK reply from the device pulls
     * in the next block.
     */
    fun sendNextBlock(){
        // A blockCount of 0, from an empty file, completes at once.
        if (blockIndex > blockCount -1) {
            callback?.onProgress(100)
            callback?.onComplete()
            setSending(false)
            return
        }
        // Progress counts the blocks already sent: with blockIndex 3 of 12 blocks, it reports 25.
        callback?.onProgress((blockIndex.toDouble()/blockCount * 100).toInt())
        // The file size is padded to five digits and the block number to three. For example, block
        // 2 of a 600-byte file gives AT+UPDATA -f00600 -n002 -d.
        val cmd = String.format(Locale.US,"AT+UPDATA -f%05d -n%03d -d", fileSize, blockIndex ).toByteArray()
        val frame = ByteArray(cmd.size + payloadSize)
        System.arraycopy(cmd, 0, frame, 0, cmd.size)

        var checksum = 0
        fileData?.also{
            // For a 600-byte file, blockCount is 3 and block 2 starts at byte 512, so it holds 88
            // file bytes and 168 padding bytes.
            val startIndex = blockIndex * blockSize
            for (i in 0..maxBlockIndex){
                // Bytes past the end of the file are padded with 0xFF
                if (startIndex + i > it.size - 1){
                    blockBuffer[i] = 0xff.toByte()
                    checksum +=0xff
                }else{
                    blockBuffer[i] = it[startIndex + i]
                    checksum += 0xff and blockBuffer[i].toInt()
                }
            }
        }
        // Block trailer: 16-bit checksum followed by CR LF
        blockBuffer[blockSize] = (0xff and (checksum shr 8)).toByte()
        // The sum of 256 bytes is at most 65280, so it fits in the two bytes; a block of all 0xFF
        // gives 0xFF then 0x00.
        blockBuffer[blockSize+1] = (0xff and checksum).toByte()
        blockBuffer[blockSize+2] = 0x0d
        blockBuffer[blockSize+3] = 0x0a

        System.arraycopy(blockBuffer, 0, frame, cmd.size, payloadSize)
        callback?.onSend(frame,1)
        blockIndex++
    }

    fun onReceive(packet: ByteArray){
        val bytes = decoder.parse(packet)
        // A null parse result is ignored, and only texts containing AT+ are examined further.
        if (bytes == null) return
        val text = String(bytes)
        if(text.contains("AT+")){
            when(state){
                UpgradeCommand.UPDATE_VER1 -> {
                    if(state!!.isReply(text)){
                        state = UpgradeCommand.UPDATE_BOOT
                        callback?.onSend(state!!.command.toByteArray(),0)
                    }
                }
                UpgradeCommand.UPDATE_BOOT -> {
                    if(state!!.isReply(text)){
                        state = UpgradeCommand.UPDATE_KEY
                        callback?.onSend(state!!.command.toByteArray(),0)
                    }
                }
                UpgradeCommand.UPDATE_KEY -> {
                    if(state!!.isReply(text)){
                        state = UpgradeCommand.UPDATE_WAIT
                        // After a one-second delay on the scheduler, the version is queried again,
                        // and the device is now expected to answer with -b1.
                        TaskScheduler.getInstance().schedule(object : TimerTask(){
                            override fun run() {
                                state = UpgradeCommand.UPDATE_VER2
                                callback?.onSend(state!!.command.toByteArray(),0)
                            }
                        },1000)
                    }
                }
               UpgradeCommand.UPDATE_VER2 -> {
                   if(state!!.isReply(text)){
                       setSending(true)
                       // setSending sets UPDATE_SEND when the file loads and NO when reading
                       // fails, so the first block goes out only after a successful load.
                       if (state == UpgradeCommand.UPDATE_SEND) sendNextBlock()
                   }else if(state!!.isFailure(text)){
                       // A -b0 reply means the device did not enter upgrade mode, so the upgrade
                       // stops here.
                       state = UpgradeCommand.NO
                       callback?.onError("failed to enter upgrade mode")
                   }
               }
               UpgradeCommand.UPDATE_SEND -> {
                   if(state!!.isReply(text)){
                       sendNextBlock()
                   }else if(state!!.isFailure(text)){
                       try {
                           // AT+ERR -n is nine characters long, so characters 9 to 11 hold the
                           // block number to resend; for example, AT+ERR -n007 resends block 7.
                           blockIndex = text.substring(9,12).toInt()
                       }catch (e: Exception){
                           e.printStackTrace()
                           // blockIndex has already moved past the last sent block, so stepping
                           // back by one resends that block.
                           blockIndex--
                       }
                       sendNextBlock()
                   }
               }
            else ->{
                  // Any other state, including NO after reset and UPDATE_WAIT, treats a version
                  // reply as a plain version report.
                  if(UpgradeCommand.VER.isReply(text)){
                        var name : String?=null
                        var ver : Int = -1
                        try {
                           // The name ends one character before -v, which skips the space: AT+OK
                           // -b0 -hABC -v12\r gives the name ABC and version 12.
                           name = text.substring(text.indexOf("-h") + 2, text.indexOf("-v") - 1)
                        }catch (e: Exception){
                           e.printStackTrace()
                        }
                      if(name != null){
                          try {
                              ver = text.substring(text.indexOf("-v") + 2, text.indexOf("\r")).toInt()
                          }catch (e: Exception){
                              e.printStackTrace()
                          }

                          // A version that fails to parse is still reported, as -1.
                          callback?.onVersion(name, ver)
                      }
                  }
               }
            }
        }
    }

    /**
     * Passing true loads the file and enters UPDATE_SEND, while false clears the file data; in
     * both cases sending restarts at block 0 with a fresh buffer.
     */
    fun setSending(isStart:Boolean){
        if(isStart){
            state = UpgradeCommand.UPDATE_SEND
            try{
                val length = File(filePath).length()
                // The block count is rounded up, so a partial last block gets padded by
                // sendNextBlock.
                blockCount = ceil(length.toDouble() / blockSize).toInt()
                fileData = CodecUtils.readFileBytes(filePath)
                fileSize = length.toInt()
            }catch (e: Exception){
                e.printStackTrace()
                state = UpgradeCommand.NO
                callback?.onError("failed to read the firmware file")
            }
        }else{
            state = UpgradeCommand.NO
            blockCount = 0
            fileSize = 0
            fileData = null
        }
        blockIndex = 0
        blockBuffer =  ByteArray(payloadSize)
        Logger.getInstance().info(String.format("999 initFirmwareInfo total = %d= %d= %d", blockCount, fileSize, fileData?.size ?: 0))
    }

}
