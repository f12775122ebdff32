/*
 * Drives a gimbal over a transport that subclasses supply through writeData and isConnected. Query
 * commands ("AT+…") go through sendCmdData into a RequestQueue. Their text replies only come back
 * when the subclass feeds raw bytes to receiveData, which runs them through the FrameParser and
 * hands them to the queue. Motion and setting commands ("#TPUG…") are not queued.
 * genSendControlCmd appends a checksum to each one and writes it at once, with no connection check
 * and no reply. Debug logging of queued traffic depends on isDebug.
 */
package com.galbedex.rcsdk.internal.payload

import com.galbedex.rcsdk.command.FrameParser
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.DataAbortException
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.common.payload.AKey
import com.galbedex.rcsdk.common.payload.GimbalAssemblyMode
import com.galbedex.rcsdk.common.payload.GimbalCalibration
import com.galbedex.rcsdk.common.payload.GimbalControlMode
import com.galbedex.rcsdk.common.payload.GimbalFineTuning
import com.galbedex.rcsdk.request.ByteConverter
import com.galbedex.rcsdk.request.DefaultConfig
import com.galbedex.rcsdk.request.RequestQueue
import com.galbedex.rcsdk.log.Logger

internal abstract class GalbedexGimbalControlCore {
    /**
     * When true, printLog sends queued-command traffic to Logger; otherwise nothing is logged.
     */
    var isDebug = false
    /**
     * Pairs each queued AT request with the reply passed in by receiveData, and runs its timeout
     * path when no reply comes.
     */
    private val asyncRequestHandler = RequestQueue<String>()
    /**
     * One parser instance kept across receiveData calls, so it can carry partial input from one
     * chunk to the next.
     */
    private val atParseHelper = FrameParser()

    abstract fun writeData(cmd: String)
    abstract fun isConnected(): Boolean

    /**
     * Adds up the command's signed bytes into a Char, keeps the low eight bits and appends them as
     * hex. For example, "AB" gives 65 + 66 = 131, and byteToHex gets 131 as a byte.
     */
    private fun genSendControlCmd(cmd: String): String {
        var sum = 0.toChar()
        cmd.toByteArray().forEach {
            sum = (sum.toInt() + it).toChar()
        }
        return cmd + ByteConverter.byteToHex(sum.toByte())
    }

    /**
     * Splits the trimmed reply on single spaces and returns the first token that contains arg
     * (ignoring case), with arg removed and the rest trimmed. For example, "AT+OK -b1 -h5 -v12"
     * with "-v" gives "12". It returns null when no token matches.
     */
    private fun getResultArgument(result: String, arg: String): String? {
        result.trim().split(" ").forEach {
            if (it.contains(arg, true)) {
                return it.replace(arg, "", true).trim()
            }
        }
        return null
    }

    private fun printLog(log: String) {
        if (isDebug) Logger.getInstance().log(log)
    }

    /**
     * Used as the request's condition: only text containing "AT+", in any case, counts as a reply.
     */
    internal class AtPrefixFilter : RequestQueue.ResponseCondition<String> {
        override fun onHandle(data: String): Boolean {
            return data.contains("AT+", true)
        }
    }

    /**
     * When disconnected, the callback fails at once with DisconnectException and nothing is
     * queued. Otherwise CRLF is added only at send time.
     */
    private fun sendCmdData(sendData: String, callBack: CompletionCallbackWith<String>?) {
        if (!isConnected()) {
            callBack?.onFailure(DisconnectException())
            return
        }
        asyncRequestHandler.enqueue(
            RequestQueue.Request(
                id = 0,
                exec = {
                    printLog("发送数据:$sendData")
                    writeData(sendData + "\r\n")
                },
                conditions = AtPrefixFilter(),
                callBack = object : RequestQueue.ResponseListener<String> {
                    // Any matched reply without "AT+OK" is a failure, and the raw reply text is
                    // wrapped in ErrorException.
                    override fun onResponse(request: RequestQueue.Request<String>, data: String) {
                        printLog("接收指令数据:$data")
                        if (data.contains("AT+OK", true)) {
                            callBack?.onSuccess(data)
                        } else {
                            callBack?.onFailure(ErrorException(Exception(data)))
                        }
                    }

                    // Queued replies can end in three ways: success, ErrorException or
                    // TimeoutException.
                    override fun onResponseTimeout(request: RequestQueue.Request<String>) {
                        callBack?.onFailure(TimeoutException())
                    }
                }
            )
        )
    }

    /**
     * 获取云台型号
     */
    fun getModel(callBack: CompletionCallbackWith<String>) {
        // Sends the same query as getVersion; ModelCallback takes the model from the "-h" token.
        sendCmdData("AT+VER -?", ModelCallback(callBack, this))
    }

    fun getVersion(callBack: CompletionCallbackWith<String>) {
        sendCmdData("AT+VER -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String) {
                try {
                    // The "-v" value is read as an integer of tenths, so "-v12" gives "1.2". A
                    // missing or non-numeric value throws in toInt and is reported as
                    // DataAbortException.
                    val verStr = getResultArgument(result, "-v")
                    callBack.onSuccess("%.1f".format((verStr ?: "").toInt() / 10.0F))
                } catch (e: Exception) {
                    callBack.onFailure(DataAbortException())
                }
            }

            override fun onFailure(e: SkyException) {
                callBack.onFailure(e)
            }
        })
    }

    fun controlPitch(speed: Float) {
        // The speed is scaled by 10, truncated, then clamped to DefaultConfig.minByte..maxByte.
        // For example, 2.35 becomes 23.
        val valueByte = (speed * 10).toInt()
            .coerceAtMost(DefaultConfig.maxByte)
            .coerceAtLeast(DefaultConfig.minByte)
        writeData(genSendControlCmd("#TPUG2wGSP" + ByteConverter.byteToHex(valueByte.toByte())))
    }

    /**
     * Same scaling and clamping as controlPitch, under the yaw tag.
     */
    fun controlYaw(speed: Float) {
        val valueByte = (speed * 10).toInt()
            .coerceAtMost(DefaultConfig.maxByte)
            .coerceAtLeast(DefaultConfig.minByte)
        writeData(genSendControlCmd("#TPUG2wGSY" + ByteConverter.byteToHex(valueByte.toByte())))
    }

    fun gotoPitch(angle: Float) {
        // The angle becomes hundredths of a degree, clamped to ±9000. For example, 45.5 becomes
        // 4550 and 120 becomes 9000. The fixed "10" follows the angle hex.
        val valueShort = (angle * 100).toInt()
        val bytes =
            if (valueShort >= -9000 && valueShort <= 9000) {
                ByteConverter.shortToHex(valueShort.toShort())
            } else if (valueShort > 9000) {
                ByteConverter.shortToHex(9000.toShort())
            } else if (valueShort < -9000) {
                ByteConverter.shortToHex((-9000).toShort())
            } else {
                ByteConverter.shortToHex(0.toShort())
            }
        writeData(genSendControlCmd("#TPUG6wGAP$bytes" + "10"))
    }

    fun gotoRoll(angle: Float) {
        // Same scaling and ±9000 clamp as gotoPitch, under the roll tag.
        val valueShort = (angle * 100).toInt()
        val bytes =
            if (valueShort >= -9000 && valueShort <= 9000) {
                ByteConverter.shortToHex(valueShort.toShort())
            } else if (valueShort > 9000) {
                ByteConverter.shortToHex(9000.toShort())
            } else if (valueShort < -9000) {
                ByteConverter.shortToHex((-9000).toShort())
            } else {
                ByteConverter.shortToHex(0.toShort())
            }
        writeData(genSendControlCmd("#TPUG6wGAR$bytes" + "10"))
    }

    fun gotoYaw(angle: Float) {
        // Yaw allows a wider clamp of ±15000 hundredths, so 200.0 is sent as 15000.
        val valueShort = (angle * 100).toInt()
        val bytes =
            if (valueShort >= -15000 && valueShort <= 15000) {
                ByteConverter.shortToHex(valueShort.toShort())
            } else if (valueShort > 15000) {
                ByteConverter.shortToHex(15000.toShort())
            } else if (valueShort < -15000) {
                ByteConverter.shortToHex((-15000).toShort())
            } else {
                ByteConverter.shortToHex(0.toShort())
            }
        writeData(genSendControlCmd("#TPUG6wGAY$bytes" + "10"))
    }

    fun receiveData(data: ByteArray) {
        // When parse gives null, nothing reaches the queue; each parsed frame is passed on as a
        // String.
        atParseHelper.parse(data)?.apply {
            asyncRequestHandler.handleResponse(String(this))
        }
    }

    /**
     * One fixed flag byte is sent: 01 turns attitude push on and 00 turns it off.
     */
    fun setPushAttitudeEnable(enable: Boolean) {
        if (enable) {
            writeData(genSendControlCmd("#TPUG2wGAA01"))
        } else {
            writeData(genSendControlCmd("#TPUG2wGAA00"))
        }
    }

    /**
     * 云台五维功能
     */
    fun akey(key: AKey) {
        // Enum values not listed here leave cmd empty. The empty string still gets a checksum and
        // is written, and the same holds for the other mapping methods below.
        val cmd = when (key) {
            AKey.TOP -> "#TPUG2wPTZ01"
            AKey.DOWN -> "#TPUG2wPTZ02"
            AKey.LEFT -> "#TPUG2wPTZ03"
            AKey.RIGHT -> "#TPUG2wPTZ04"
            AKey.MID -> "#TPUG2wPTZ05"
            else -> {
                ""
            }
        }
        writeData(genSendControlCmd(cmd))
    }

    /**
     * 设置云相机组装模式
     */
    fun setGimbalAssemblyMode(mode: GimbalAssemblyMode) {
        // Each assembly mode maps to one fixed PTZ code, 0A or 0B.
        val cmd = when (mode) {
            GimbalAssemblyMode.HOISTING -> "#TPUG2wPTZ0A"
            GimbalAssemblyMode.INVERSION -> "#TPUG2wPTZ0B"
            else -> {
                ""
            }
        }
        writeData(genSendControlCmd(cmd))
    }

    /**
     * 云台标定
     */
    fun setGimbalCalibration(calibration: GimbalCalibration) {
        // Each calibration choice maps to one fixed PTZ code, 0C or 0D.
        val cmd = when (calibration) {
            GimbalCalibration.H_CALIBRATION -> "#TPUG2wPTZ0C"
            GimbalCalibration.V_CALIBRATION -> "#TPUG2wPTZ0D"
            else -> {
                ""
            }
        }
        writeData(genSendControlCmd(cmd))
    }

    /**
     *设置模式
     */
    fun setGimbalControlMode(mode: GimbalControlMode) {
        // Each control mode maps to one PTZ code, 06 to 08.
        val cmd = when (mode) {
            GimbalControlMode.FOLLOW -> "#TPUG2wPTZ06"
            GimbalControlMode.LOCK_HEAD -> "#TPUG2wPTZ07"
            GimbalControlMode.FOLLOW_SWITCH -> "#TPUG2wPTZ08"
            else -> {
                ""
            }
        }
        writeData(genSendControlCmd(cmd))
    }

    /**
     *角度微调
     */
    fun setGimbalFineTuning(fineTuning: GimbalFineTuning) {
        // Each fine-tuning step maps to one PTZ code. Codes run 0E to 14 and skip 09.
        val cmd = when (fineTuning) {
            GimbalFineTuning.X_ADD -> "#TPUG2wPTZ0E"
            GimbalFineTuning.X_SUBTRACT -> "#TPUG2wPTZ0F"
            GimbalFineTuning.Y_ADD -> "#TPUG2wPTZ10"
            GimbalFineTuning.Y_SUBTRACT -> "#TPUG2wPTZ11"
            GimbalFineTuning.Z_ADD -> "#TPUG2wPTZ12"
            GimbalFineTuning.Z_SUBTRACT -> "#TPUG2wPTZ13"
            GimbalFineTuning.CLEAR -> "#TPUG2wPTZ14"
            else -> {
                ""
            }
        }
        writeData(genSendControlCmd(cmd))
    }

    /**
     * 型号回调: the model is the -h value of "AT+OK -b<boot> -h<model> -v<ver>". A reply without
     * it fails with DataAbortException, as getVersion does.
     */
    internal class ModelCallback(
        private val callBack: CompletionCallbackWith<String>,
        private val core: GalbedexGimbalControlCore
    ) : CompletionCallbackWith<String> {
        override fun onSuccess(value: String) {
            val model = core.getResultArgument(value, "-h")
            // A token of "-h" with nothing after it yields "", which also fails.
            if (model.isNullOrEmpty()) {
                callBack.onFailure(DataAbortException())
            } else {
                callBack.onSuccess(model)
            }
        }

        /**
         * Transport failures reach the caller unchanged, including DisconnectException,
         * ErrorException and TimeoutException.
         */
        override fun onFailure(error: SkyException) {
            callBack.onFailure(error)
        }
    }
}
