/*
 * Turns camera operations into short text frames, queues them for sending and turns each matching
 * reply into a typed result. Each public command builds a frame of '#TPUD', a one-hex-digit
 * argument length, 'r' or 'w', a three-letter flag and the argument. It then appends a checksum
 * through genSendControlCmd and calls sendCmdData with the flag and an adapter callback.
 * sendCmdData enqueues a request that writes through the subclass's writeData and matches replies
 * by flag with TpResponseMatcher, and the subclass must pass every received line to receiveData.
 * Matching replies reach the adapter either as an error or as the argument that getResultArgument
 * cuts out.
 */
package com.galbedex.rcsdk.command

import android.text.TextUtils
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.common.payload.ExtConfig
import com.galbedex.rcsdk.common.payload.Resolution
import com.galbedex.rcsdk.common.payload.SDCardCapacity
import com.galbedex.rcsdk.common.payload.ThermalPalette
import com.galbedex.rcsdk.common.payload.VideoConfig
import com.galbedex.rcsdk.common.payload.VideoEffectConfig
import com.galbedex.rcsdk.request.ByteConverter
import com.galbedex.rcsdk.request.RequestQueue
import com.galbedex.rcsdk.util.DateFormatter
import com.galbedex.rcsdk.log.Logger

/**
 * 光电命令控制器
 */
abstract class CameraCommander {

    /**
     * The one queue shared by every command: sendCmdData enqueues into it and receiveData feeds it
     * replies, so both must be called on the same instance.
     */
    private val asyncRequestHandler: RequestQueue<String> = RequestQueue()

    /**
     * 标识是否打开log
     */
    var isDebug = false

    /**
     * 写入数据
     *
     * @param cmd 数据
     */
    abstract fun writeData(cmd: String)

    /**
     * 是否已连接
     */
    abstract fun isConnected(): Boolean

    /**
     * 接收数据
     *
     * @param data 数据
     */
    fun receiveData(data: String) {
        // Subclasses must call this with each line read from the device, since the private queue
        // gets replies only through handleResponse here.
        printLog("接收数据:$data")
        asyncRequestHandler.handleResponse(data)
    }

    /**
     * 生成命令数据
     *
     * @param cmd 命令数据
     * @return 全部的命令数据
     */
    private fun genSendControlCmd(cmd: String): String {
        // The checksum is the byte sum of the whole frame, '#' included, kept to its low 8 bits by
        // toByte; summing signed bytes gives the same low byte as summing unsigned ones.
        var checksum = 0
        val data: ByteArray = cmd.toByteArray()
        for (n in data) {
            checksum += n.toInt()
        }
        // Example: '#TPUD2rVER00' sums to 849, and 849 mod 256 = 81 = 0x51, so byteToHex of 0x51
        // is appended.
        return cmd + ByteConverter.byteToHex(checksum.toByte())
    }

    /**
     * 打印日志
     *
     * @param log 日志
     */
    private fun printLog(log: String) {
        // Both sent and received frames are logged only while isDebug is true.
        if (isDebug) {
            Logger.getInstance().log(log)
        }
    }

    /**
     * 拍照
     */
    fun takePicture(callBack: CompletionCallback?) {
        // Length digit 2 covers the two-character argument '01'; the reply is matched on the CAP
        // flag.
        val cmd = genSendControlCmd("#TPUD2wCAP01")
        sendCmdData(cmd, "CAP", TakePictureCallback(callBack))
    }

    /**
     * 开始录像
     */
    fun startRecordVideo(callBack: CompletionCallback?) {
        // Start and stop share the REC flag with getRecordVideoState and differ only in the
        // argument, '01' versus '00'.
        val cmd = genSendControlCmd("#TPUD2wREC01")
        sendCmdData(cmd, "REC", StartRecordCallback(callBack))
    }

    /**
     * 停止录像
     */
    fun stopRecordVideo(callBack: CompletionCallback?) {
        val cmd = genSendControlCmd("#TPUD2wREC00")
        sendCmdData(cmd, "REC", StopRecordCallback(callBack))
    }

    /**
     * 放大
     */
    fun addZoomRatios(callBack: CompletionCallback?) {
        // Zoom in and out send the arguments '0A' and '0B' under the same DZM flag used by
        // setZoomRatios and getZoomRatios.
        val cmd = genSendControlCmd("#TPUD2wDZM0A")
        sendCmdData(cmd, "DZM", AddZoomRatiosCallback(callBack))
    }

    /**
     * 缩小
     */
    fun subtractZoomRatios(callBack: CompletionCallback?) {
        val cmd = genSendControlCmd("#TPUD2wDZM0B")
        sendCmdData(cmd, "DZM", SubtractZoomRatiosCallback(callBack))
    }

    /**
     * 设置zoom value
     */
    fun setZoomRatios(value: Int, callBack: CompletionCallback?) {
        // Only 0 to 4 are accepted; anything else fails synchronously with
        // InvalidArgumentExecption and nothing is sent.
        if (value < 0 || value > 4) {
            callBack?.onResult(InvalidArgumentExecption("ZoomRatios"))
            return
        }
        // The '0' prefix makes a two-character argument, e.g. 3 becomes 'DZM03', which matches
        // length digit 2 and the '00' to '04' values that ZoomRatiosQueryCallback decodes.
        val cmd = genSendControlCmd("#TPUD2wDZM0$value")
        sendCmdData(cmd, "DZM", SetZoomRatiosCallback(callBack))
    }

    /**
     * 查询 zoom value
     */
    fun getZoomRatios(callBack: CompletionCallbackWith<Int>) {
        val cmd = genSendControlCmd("#TPUD2rDZM00")
        sendCmdData(cmd, "DZM", ZoomRatiosQueryCallback(callBack))
    }

    /**
     * 查询相机版本信息
     */
    fun getCameraVersion(callBack: CompletionCallbackWith<String>) {
        val cmd = genSendControlCmd("#TPUD2rVER00")
        sendCmdData(cmd, "VER", VersionCallback(callBack))
    }

    /**
     * 发送时间同步
     */
    fun setTime(time: Long, callBack: CompletionCallback?) {
        // Time and date are formatted separately; with '.00' between them the argument is 6 + 3 +
        // 6 = 15 characters, hence the length digit 'F'.
        val timeStr = DateFormatter.format(time, "HHmmss")
        val dateStr = DateFormatter.format(time, "ddMMyy")
        val cmd = genSendControlCmd("#TPUDFwTIM$timeStr.00$dateStr")
        sendCmdData(cmd, "TIM", SetTimeCallback(callBack))
    }

    /**
     * 查询相机配置信息
     */
    fun getExtConfig(callBack: CompletionCallbackWith<ExtConfig>) {
        val cmd = genSendControlCmd("#TPUD2rEXT00")
        sendCmdData(cmd, "EXT", ExtConfigCallback(callBack))
    }

    /**
     * 设置相机配置信息
     */
    fun setExtConfig(config: ExtConfig, callBack: CompletionCallback?) {
        // The argument is '0' followed by one digit each for calibrationThermal, osd and led, 4
        // characters in all to match length digit 4; ExtConfigCallback reads the same positions
        // back.
        val thermal = if (config.calibrationThermal) "1" else "0"
        val osd = if (config.osd) "1" else "0"
        val led = if (config.led) "1" else "0"
        val cmd = genSendControlCmd("#tpUD4wEXT0$thermal$osd$led")
        sendCmdData(cmd, "EXT", SetExtConfigCallback(callBack))
    }

    /**
     * Decodes the EXT query argument: index 2 is read as osd and index 3 as led, each true only
     * when it equals 1; index 1 is not read, and false is passed as the third ExtConfig argument.
     */
    class ExtConfigCallback(private val callback: CompletionCallbackWith<ExtConfig>) :
        CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            val osd = ByteConverter.hexToInt(t.substring(2, 3))
            val led = ByteConverter.hexToInt(t.substring(3, 4))

            callback.onSuccess(ExtConfig(led == 1, osd == 1, false))
        }

        override fun onFailure(error: SkyException) {
            callback.onFailure(error)
        }
    }

    /**
     * Like the other setter adapters, it reports success for any non-error reply without reading
     * the argument and passes failures on as the CompletionCallback result.
     */
    class SetExtConfigCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            callback?.onResult(null)
        }

        override fun onFailure(error: SkyException) {
            callback?.onResult(error)
        }
    }

    /**
     * 设置相机IPV4的IP地址
     */
    fun setIP(ip: String, callBack: CompletionCallback?) {
        // Only the last hex digit of the length is kept, so the length field is one character; a
        // 12-character address gives 0x0C and the digit 'C'.
        val lenHex = ByteConverter.byteToHex(ip.length.toByte()).substring(1)
        val cmd = genSendControlCmd("#TPUD" + lenHex + "wIPV" + ip)
        sendCmdData(cmd, "IPV", SetIpCallback(callBack))
    }

    /**
     * 设置相机IPV4的网关地址
     */
    fun setGateway(gateway: String, callBack: CompletionCallback?) {
        // Built the same way as setIP, under the GTW flag.
        val lenHex = ByteConverter.byteToHex(gateway.length.toByte()).substring(1)
        val cmd = genSendControlCmd("#TPUD" + lenHex + "wGTW" + gateway)
        sendCmdData(cmd, "GTW", SetGatewayCallback(callBack))
    }

    /**
     * 设置相机视频分辨率 0为720p,1为1080p
     */
    fun setResolution(resolution: Resolution, callBack: CompletionCallback?) {
        // UNKNOWN is rejected before any frame is built, so the callback fires synchronously with
        // InvalidArgumentExecption.
        if (resolution == Resolution.UNKNOWN) {
            callBack?.onResult(InvalidArgumentExecption("resolution"))
            return
        }
        // resolution.value follows a '0' to form the two-character argument, such as '00' or '01',
        // the values that ResolutionCallback decodes.
        val cmd = genSendControlCmd("#TPUD2wVID0${resolution.value}")
        sendCmdData(cmd, "VID", SetResolutionCallback(callBack))
    }

    /**
     * 设置热成像伪彩
     */
    fun setThermalPalette(palette: ThermalPalette, callBack: CompletionCallback?) {
        if (palette == ThermalPalette.UNKNOWN) {
            callBack?.onResult(InvalidArgumentExecption("palette"))
            return
        }
        // ThermalPaletteCallback later reads only the last character of the reply argument, so the
        // palette travels in the digit after this '0'.
        val cmd = genSendControlCmd("#TPUD2wIMG0${palette.value}")
        sendCmdData(cmd, "IMG", SetThermalPaletteCallback(callBack))
    }

    /**
     * 查询热成像伪彩
     */
    fun getThermalPalette(callBack: CompletionCallbackWith<ThermalPalette>) {
        val cmd = genSendControlCmd("#TPUD2rIMG00")
        sendCmdData(cmd, "IMG", ThermalPaletteCallback(callBack))
    }

    /***
     * 设置视频参数
     */
    fun setVideoConfig(config: VideoConfig, callBack: CompletionCallback?) {
        // The frame is built piece by piece: length digit B (11), direction 'w', flag VOM, then
        // the argument fields in the order VideoConfigCallback reads them.
        var cmd = "#TPUDB"
        cmd += "w"
        cmd += "VOM"

        cmd += if (config.isHFlip) "1" else "0"
        cmd += if (config.isVFlip) "1" else "0"
        // Frame rate and GOP are masked to their low byte before conversion; e.g. a frame rate of
        // 30 becomes 0x1E.
        cmd += ByteConverter.byteToHex((config.frameRate and 0xff).toByte())
        cmd += ByteConverter.byteToHex((config.gop and 0xff).toByte())
        // If intToShortHex yields four characters, the argument adds up to 1 + 1 + 2 + 2 + 4 + 1 =
        // 11, matching the B length digit.
        cmd += ByteConverter.intToShortHex(config.bitRate)
        cmd += "1" //编码方式固定为1

        // The checksum is added only after every field is appended, since it covers the whole
        // frame.
        cmd = genSendControlCmd(cmd)
        sendCmdData(cmd, "VOM", SetVideoConfigCallback(callBack))
    }

    /***
     * 查询视频参数
     */
    fun getVideoConfig(callBack: CompletionCallbackWith<VideoConfig>) {
        val cmd = genSendControlCmd("#TPUD2rVOM00")
        sendCmdData(cmd, "VOM", VideoConfigCallback(callBack))
    }

    /***
     * 设置视频效果
     */
    fun setVideoEffectConfig(config: VideoEffectConfig, callBack: CompletionCallback?) {
        // Uses the same layout approach as setVideoConfig under flag IQE; the five intToHex fields
        // are read back as two characters each by VideoEffectConfigCallback.
        var cmd = "#TPUDB"
        cmd += "w"
        cmd += "IQE"
        cmd += ByteConverter.intToHex(config.tone)
        cmd += ByteConverter.intToHex(config.brightness)
        cmd += ByteConverter.intToHex(config.saturation)
        cmd += ByteConverter.intToHex(config.contrastRatio)
        cmd += ByteConverter.intToHex(config.sharpness)
        // style is appended as its text form and read back as the single hex character at index
        // 10.
        cmd += config.style
        cmd = genSendControlCmd(cmd)
        sendCmdData(cmd, "IQE", SetVideoEffectCallback(callBack))
    }

    /***
     * 查询视频效果
     */
    fun getVideoEffectConfig(callBack: CompletionCallbackWith<VideoEffectConfig>) {
        val cmd = genSendControlCmd("#TPUD2rIQE00")
        sendCmdData(cmd, "IQE", VideoEffectConfigCallback(callBack))
    }

    /***
     * 是否正在录制
     */
    fun getRecordVideoState(callBack: CompletionCallbackWith<Boolean>) {
        // RecordStateCallback maps the '00' or '01' argument of this REC query to a Boolean.
        val cmd = genSendControlCmd("#TPUD2rREC00")
        sendCmdData(cmd, "REC", RecordStateCallback(callBack))
    }

    /***
     * 获取相机视频分辨率 0为720p,1为1080p
     */
    fun getResolution(callBack: CompletionCallbackWith<Resolution>) {
        val cmd = genSendControlCmd("#TPUD2rVID00")
        sendCmdData(cmd, "VID", ResolutionCallback(callBack))
    }

    /***
     * 获取sdcard容量
     */
    fun getSDCardCapacity(callBack: CompletionCallbackWith<SDCardCapacity>) {
        // Unlike the other queries, this one sends the argument '01'; SdCardCapacityCallback
        // parses the reply.
        val cmd = genSendControlCmd("#TPUD2rSDC01")
        sendCmdData(cmd, "SDC", SdCardCapacityCallback(callBack))
    }

    /**
     * 发送重置命令
     */
    fun reset(callBack: CompletionCallback?) {
        val cmd = genSendControlCmd("#TPUD2wRTF01")
        sendCmdData(cmd, "RTF", ResetCallback(callBack))
    }

    /**
     * 发送重启命令
     */
    fun reboot(callBack: CompletionCallback?) {
        val cmd = genSendControlCmd("#TPUD2wRST00")
        sendCmdData(cmd, "RST", RebootCallback(callBack))
    }

    /**
     * 发送指令数据
     *
     * @param sendData 发送的数据
     * @param flag     接受数据中解析出的flag
     * @param callBack 回调
     */
    private fun sendCmdData(
        sendData: String,
        flag: String?,
        callBack: CompletionCallbackWith<String>?
    ) {
        // When disconnected, the callback fails at once with DisconnectException and nothing is
        // queued.
        if (!isConnected()) {
            callBack?.onFailure(DisconnectException())
            return
        }
        // The write is deferred into a runnable handed to the queue; it logs the frame and
        // terminates it with CR LF.
        val writeRunnable = Runnable {
            printLog("发送数据:$sendData")
            writeData("$sendData\r\n")
        }

        val matcher = TpResponseMatcher(flag)
        val listener = object : RequestQueue.ResponseListener<String> {
            override fun onResponse(request: RequestQueue.Request<String>, data: String) {
                // Error replies are checked first and case-insensitively, so a reply containing
                // 'ERE!!' fails even when it also carries the flag.
                if (data.contains("ERE!!", true)) {
                    printLog("$sendData 指令回复错误 -> ERE")
                    callBack?.onFailure(ErrorException(Exception(data)))
                } else if (TextUtils.isEmpty(flag)) {
                    printLog("收到 $sendData 指令回复:$data")
                    callBack?.onSuccess(data)
                } else {
                    printLog("收到 $flag 指令回复:$data")
                    callBack?.onSuccess(getResultArgument(data, flag!!))
                }
            }

            // A timeout reaches the adapter callback as TimeoutException.
            override fun onResponseTimeout(request: RequestQueue.Request<String>) {
                printLog("$sendData 指令回复超时")
                callBack?.onFailure(TimeoutException())
            }
        }

        // Every command in this class is queued through this single call, which bundles the write
        // runnable, the matcher, the value 3000L and the listener.
        val request = RequestQueue.Request(0, writeRunnable, matcher, 3000L, listener)
        asyncRequestHandler.enqueue(request)
    }

    /**
     * 截取分离光电返回的数据中的命令信息
     *
     * @param sources 返回数据
     * @return 命令信息
     */
    protected fun getResultArgument(sources: String?, flag: String): String {
        // A null reply yields an empty argument.
        return if (sources == null) {
            ""
        } else {
            // Drops the first seven characters and the last two, then removes every occurrence of
            // flag; a reply '#TPUD2rDZM02' plus two checksum characters yields 'DZM02', then '02'.
            val result = sources.trim().substring(7, sources.length - 2)
            result.replace(
                flag,
                ""
            )
        }
    }

    //版本命令
    class VersionCallback(private val callback: CompletionCallbackWith<String>) :
        CompletionCallbackWith<String> {
        /**
         * Passes the argument through unchanged; getResultArgument has already removed the VER
         * flag.
         */
        override fun onSuccess(t: String) {
            callback.onSuccess(t)
        }

        override fun onFailure(error: SkyException) {
            callback.onFailure(error)
        }
    }

    //设置IP 命令 回调
    class SetIpCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            callback?.onResult(null)
        }

        override fun onFailure(error: SkyException) {
            callback?.onResult(error)
        }
    }

    //设置gw 命令 回调
    class SetGatewayCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            callback?.onResult(null)
        }

        override fun onFailure(error: SkyException) {
            callback?.onResult(error)
        }
    }

    //设置 时间回调
    class SetTimeCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            callback?.onResult(null)
        }

        override fun onFailure(error: SkyException) {
            callback?.onResult(error)
        }
    }

    //放大
    class AddZoomRatiosCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            callback?.onResult(null)
        }

        override fun onFailure(error: SkyException) {
            callback?.onResult(error)
        }
    }

    //缩小
    class SubtractZoomRatiosCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            callback?.onResult(null)
        }

        override fun onFailure(error: SkyException) {
            callback?.onResult(error)
        }
    }

    //设置 zoomRatio
    class SetZoomRatiosCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            callback?.onResult(null)
        }

        override fun onFailure(error: SkyException) {
            callback?.onResult(error)
        }
    }

    //查询 zoomRatio
    class ZoomRatiosQueryCallback(private val callback: CompletionCallbackWith<Int>) :
        CompletionCallbackWith<String> {
        /**
         * Only the exact arguments '00' to '04' map to a zoom value; anything else fails with
         * SkyException code 502 carrying the raw argument.
         */
        override fun onSuccess(t: String) {
            when (t) {
                "00" -> {
                    callback.onSuccess(0)
                }
                "01" -> {
                    callback.onSuccess(1)
                }
                "02" -> {
                    callback.onSuccess(2)
                }
                "03" -> {
                    callback.onSuccess(3)
                }
                "04" -> {
                    callback.onSuccess(4)
                }
                else -> {
                    callback.onFailure(SkyException(502, t))
                }
            }
        }

        override fun onFailure(error: SkyException) {
            callback.onFailure(error)
        }
    }

    //设置 分辨率
    class SetResolutionCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            callback?.onResult(null)
        }

        override fun onFailure(error: SkyException) {
            callback?.onResult(error)
        }
    }

    //设置 热成像伪彩
    class SetThermalPaletteCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            callback?.onResult(null)
        }

        override fun onFailure(error: SkyException) {
            callback?.onResult(error)
        }
    }

    //设置重置
    class ResetCallback(private val callback: CompletionCallback?) : CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            callback?.onResult(null)
        }

        override fun onFailure(error: SkyException) {
            callback?.onResult(error)
        }
    }

    //设置重启
    class RebootCallback(private val callback: CompletionCallback?) : CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            callback?.onResult(null)
        }

        override fun onFailure(error: SkyException) {
            callback?.onResult(error)
        }
    }

    //开始录制 联合 设置 停止录制
    class StartRecordCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            callback?.onResult(null)
        }

        override fun onFailure(error: SkyException) {
            callback?.onResult(error)
        }
    }

    class StopRecordCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            callback?.onResult(null)
        }

        override fun onFailure(error: SkyException) {
            callback?.onResult(error)
        }
    }

    class RecordStateCallback(private val callback: CompletionCallbackWith<Boolean>) :
        CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            // Any argument other than '00' or '01' fails with code 502 and the raw argument.
            if (t == "00") {
                //停止
                callback.onSuccess(false)
            } else if (t == "01") {
                //开始
                callback.onSuccess(true)
            } else {
                callback.onFailure(SkyException(502, t))
            }
        }

        override fun onFailure(error: SkyException) {
            callback.onFailure(error)
        }
    }

    class ResolutionCallback(private val callback: CompletionCallbackWith<Resolution>) :
        CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            // Unrecognised arguments fail with code 502 rather than returning UNKNOWN.
            if (t == "00") {
                //720P
                callback.onSuccess(Resolution.R_720P)
            } else if (t == "01") {
                //1080P
                callback.onSuccess(Resolution.R_1080P)
            } else {
                callback.onFailure(SkyException(502, t))
            }
        }

        override fun onFailure(error: SkyException) {
            callback.onFailure(error)
        }
    }

    class ThermalPaletteCallback(
        private val callback: CompletionCallbackWith<ThermalPalette>
    ) :
        CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            // Only the last character of the argument is looked up, so '03' and '3' give the same
            // result.
            callback.onSuccess(ThermalPalette.find(t.takeLast(1)))
        }

        override fun onFailure(error: SkyException) {
            callback.onFailure(error)
        }
    }

    class VideoConfigCallback(private val callback: CompletionCallbackWith<VideoConfig>) :
        CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            // The layout mirrors setVideoConfig: one character for each flip, two for frame rate,
            // two for GOP and four for bit rate, and the trailing encoding character is not read.
            // Read as hex, '011E3C0800' gives hFlip false, vFlip true, frame 30, gop 60 and
            // bitRate 2048.
            val hFlip = ByteConverter.hexToInt(t.substring(0, 1)) == 1
            val vFlip = ByteConverter.hexToInt(t.substring(1, 2)) == 1
            val frame = ByteConverter.hexToInt(t.substring(2, 4))
            val gop = ByteConverter.hexToInt(t.substring(4, 6))
            val bitRate = ByteConverter.hexToInt(t.substring(6, 10))
            val cfg = VideoConfig(hFlip, vFlip, frame, gop, bitRate)
            callback.onSuccess(cfg)
        }

        override fun onFailure(error: SkyException) {
            callback.onFailure(error)
        }
    }

    class SetVideoConfigCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            callback?.onResult(null)
        }

        override fun onFailure(error: SkyException) {
            callback?.onResult(error)
        }
    }

    class VideoEffectConfigCallback(private val callback: CompletionCallbackWith<VideoEffectConfig>) :
        CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            // Five two-character fields are read in the order setVideoEffectConfig writes them,
            // then style at index 10, so fewer than 11 characters makes substring throw.
            val cfg = VideoEffectConfig()
            cfg.tone = ByteConverter.hexToInt(t.substring(0, 2))
            cfg.brightness = ByteConverter.hexToInt(t.substring(2, 4))
            cfg.saturation = ByteConverter.hexToInt(t.substring(4, 6))
            cfg.contrastRatio = ByteConverter.hexToInt(t.substring(6, 8))
            cfg.sharpness = ByteConverter.hexToInt(t.substring(8, 10))
            cfg.style = ByteConverter.hexToInt(t.substring(10, 11))
            callback.onSuccess(cfg)
        }

        override fun onFailure(error: SkyException) {
            callback.onFailure(error)
        }
    }

    class SetVideoEffectCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            callback?.onResult(null)
        }

        override fun onFailure(error: SkyException) {
            callback?.onResult(error)
        }
    }

    class SdCardCapacityCallback(private val callback: CompletionCallbackWith<SDCardCapacity>) :
        CompletionCallbackWith<String> {
        /**
         * The argument NNNNN, in any letter case, is reported as zero capacity instead of being
         * parsed.
         */
        override fun onSuccess(value: String) {
            //SDcard NUll : NNNNN
            if (value.equals("NNNNN", true)) {
                callback.onSuccess(SDCardCapacity(0, 0))
                return
            }
            var total = 0
            var empty = 0
            try {
                var i = 0
                // Characters 0..4 are total and characters 5..9 are empty, five hex digits each,
                // most significant first, so the argument needs at least 10 characters.
                while (i < 5) {
                    var index = i
                    // total shifts by 4 × (4 − i) before i grows and empty by 4 × (5 − i) after,
                    // so both place digits at shifts 16, 12, 8, 4 and 0, most significant first.
                    total =
                        total or (ByteConverter.hexToInt(value[index].toString()) and 0xFF shl (4 * (4 - i)))

                    index += 5
                    i += 1
                    empty =
                        empty or (ByteConverter.hexToInt(value[index].toString()) and 0xFF shl (4 * (5 - i)))
                }
                // empty is passed first and total second; for '0012C00064' total is 0x12C = 300
                // and empty 0x64 = 100, giving SDCardCapacity(100, 300).
                callback.onSuccess(SDCardCapacity(empty, total))
            } catch (e: Exception) {
                // Any exception from indexing or hex parsing becomes a failure with code 502 and
                // the exception's message.
                callback.onFailure(SkyException(502, e.message))
            }
        }

        override fun onFailure(error: SkyException) {
            callback.onFailure(error)
        }
    }

    /**
     * Completes with null on any non-error reply; the CAP argument is not checked.
     */
    class TakePictureCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<String> {
        override fun onSuccess(t: String) {
            callback?.onResult(null)
        }

        override fun onFailure(error: SkyException) {
            callback?.onResult(error)
        }
    }

    /**
     * Matching ignores case. With no flag, any reply containing '#TP' is accepted; otherwise the
     * reply must contain '#TP' and either the flag or 'ERE!!'. Requests that share a flag, such as
     * the four DZM commands, cannot be told apart here.
     */
    class TpResponseMatcher(private val flag: String?) : RequestQueue.ResponseCondition<String> {
        override fun onHandle(response: String): Boolean {
            if (TextUtils.isEmpty(flag)) {
                return response.contains("#TP", true)
            }
            return ((response.contains("#TP", true) && response
                .contains(flag!!, true)) || ((response
                .contains("#TP", true) && response.contains("ERE!!", true))))
        }
    }

}
