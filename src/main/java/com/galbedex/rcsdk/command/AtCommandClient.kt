/*
 * Sends text commands to a device and matches the replies back to per-call callbacks through one
 * shared RequestQueue. A subclass provides the link by implementing isConnected and writeData, and
 * it must pass every incoming line to receiveData so that replies reach the queue. Each public
 * method goes through sendCmdData. It checks the link, then enqueues a request whose exec writes
 * the command, whose condition accepts reply lines, and whose listener turns a reply or a timeout
 * into success or failure. Getters parse the space-separated reply with getResultArgument and map
 * numeric flags to enums, and any parse failure is reported as a SkyException with 502. Setters
 * check their arguments before sending anything and report the outcome to a CompletionCallback,
 * where null means success.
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
import com.galbedex.rcsdk.common.payload.FlipMode
import com.galbedex.rcsdk.log.Logger
import com.galbedex.rcsdk.request.AddressValidator
import com.galbedex.rcsdk.request.RequestQueue
import java.text.SimpleDateFormat

abstract class AtCommandClient {

    /**
     * Every command from this client shares this queue. Responses reach it only through
     * receiveData, which calls handleResponse.
     */
    private val asyncRequestHandler = RequestQueue<String>()

    /**
     * Controls printLog. While false, neither sent nor received data is logged.
     */
    var isDebug = false

    /**
     * sendCmdData reads this before queuing anything. When it returns false, the caller gets a
     * DisconnectException at once and nothing is written.
     */
    abstract fun isConnected(): Boolean

    /**
     * Called only from a queued request's exec lambda. It receives the whole command with a
     * trailing "\r\n" already appended.
     */
    abstract fun writeData(cmd: String)

    // Returns the value that follows the given flag in a space-separated response.
    internal fun getResultArgument(result: String, arg: String): String? {
        // The reply is trimmed and split on single spaces, and the first segment that contains the
        // flag anywhere, ignoring case, wins. For example, "AT+VIDEO -m0 -p3 -f20" with "-p" gives
        // the segment "-p3".
        for (segment in result.trim().split(" ")) {
            if (segment.contains(arg, true)) {
                // Every occurrence of the flag is removed, ignoring case, and the rest is trimmed,
                // so "-p3" becomes "3".
                return segment.replace(arg, "", true).trim()
            }
        }
        // Returned when no segment holds the flag. Callers that apply !! turn this into a
        // NullPointerException, which their catch reports as a 502 failure.
        return null
    }

    private fun printLog(log: String) {
        if (isDebug)
            Logger.getInstance().debug(log)
    }

    /**
     * All commands use this path. If the link is down, the callback fails immediately. Otherwise
     * the command is queued, and the caller hears back only from the listener below. The callback
     * may be null, in which case results are dropped.
     */
    private fun sendCmdData(sendData: String, callBack: CompletionCallbackWith<String>?) {
        if (!isConnected()) {
            callBack?.onFailure(DisconnectException())
            return
        }
        // The request bundles three things: the write to perform, the test for which incoming data
        // counts as its reply, and the listener for that reply or a timeout.
        asyncRequestHandler.enqueue(
            RequestQueue.Request<String>(
                0,
                exec = {
                    printLog("发送数据:$sendData")
                    writeData("$sendData\r\n")
                },
                conditions = object : RequestQueue.ResponseCondition<String> {
                    override fun onHandle(data: String): Boolean {
                        // Incoming data counts as a reply only if it contains "AT+", ignoring
                        // case.
                        return data.contains("AT+", true)
                    }
                },
                callBack = object : RequestQueue.ResponseListener<String> {
                    override fun onResponse(request: RequestQueue.Request<String>, data: String) {
                        // The error markers are checked before success. Any reply containing
                        // "AT+ERROR" or "AT+NO" fails with an ErrorException that wraps the raw
                        // reply text.
                        if (data.contains("AT+ERROR", true) || data.contains("AT+NO", true)) {
                            callBack?.onFailure(ErrorException(Exception(data)))
                            return
                        }
                        // Any other accepted reply is passed through whole. Setters ignore its
                        // content, while getters parse it.
                        callBack?.onSuccess(data)
                    }

                    override fun onResponseTimeout(request: RequestQueue.Request<String>) {
                        // Called by the queue when no accepted reply arrives for this request.
                        callBack?.onFailure(TimeoutException())
                    }
                }
            )
        )
    }

    /**
     * Sends "AT+INFO" and reports the text after "V" in the first segment containing "V" or "v".
     * No !! is applied here, so the callback can receive null when no segment matches.
     */
    fun getVersion(callback: CompletionCallbackWith<String>) {
        sendCmdData("AT+INFO", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                // A null reply string ends handling here, and the caller's callback is not
                // invoked.
                result ?: return
                try {
                    val version = getResultArgument(result, "V")
                    callback.onSuccess(version)
                } catch (e: Exception) {
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * Both ip and gateway must be non-empty and pass AddressValidator.isValid. Otherwise the
     * callback gets InvalidArgumentExecption("netConfig") and nothing is sent.
     */
    fun setNetConfig(netConfig: CoreNetConfig, callback: CompletionCallback?) {
        if (TextUtils.isEmpty(netConfig.ip) || TextUtils.isEmpty(netConfig.gateway)) {
            callback?.onResult(InvalidArgumentExecption("netConfig"))
            return
        }
        if (!AddressValidator.isValid(netConfig.ip) || !AddressValidator.isValid(netConfig.gateway)) {
            callback?.onResult(InvalidArgumentExecption("netConfig"))
            return
        }
        // Each value is placed directly after its flag with no space, in the form "AT+NET -a<ip>
        // -g<gateway>".
        sendCmdData("AT+NET -a${netConfig.ip} -g${netConfig.gateway}", object :
            CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                callback?.onResult(null)
            }

            override fun onFailure(e: SkyException) {
                callback?.onResult(e)
            }
        })
    }

    /**
     * Queries with "AT+LED -?" and reads the "-e" value. "-e1" gives true, and any other integer
     * gives false. A missing or non-numeric value is reported as 502.
     */
    fun getLED(callback: CompletionCallbackWith<Boolean>) {
        sendCmdData("AT+LED -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                result ?: return
                try {
                    callback.onSuccess(getResultArgument(result, "-e")!!.toInt() == 1)
                } catch (e: Exception) {
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * Sends "-e1" for true and "-e0" for false.
     */
    fun setLED(enable: Boolean, callback: CompletionCallback?) {
        sendCmdData("AT+LED -e${if (enable) 1 else 0}", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                callback?.onResult(null)
            }

            override fun onFailure(e: SkyException) {
                callback?.onResult(e)
            }
        })
    }

    /**
     * Sends one "AT+VIDEO -?" query and reads six flags from the same reply. If any flag is
     * missing or non-numeric, the catch below fails the whole call, so no partial config is
     * returned.
     */
    fun getVideoConfig(callback: CompletionCallbackWith<CoreVideoConfig>) {
        sendCmdData("AT+VIDEO -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                result ?: return
                try {
                    //-m0
                    val encoding = getResultArgument(result, "-m")!!.toInt().run {
                        // An unrecognised code maps to VideoEncoding.UNKNOWN instead of failing.
                        when (this) {
                            0 -> VideoEncoding.H264
                            1 -> VideoEncoding.H265
                            else -> VideoEncoding.UNKNOWN
                        }
                    }
                    //-p3
                    val resolution = getResultArgument(result, "-p")!!.toInt().run {
                        // Codes 1 to 3 map to the three sizes, and any other number maps to
                        // VideoResolution.UNKNOWN.
                        when (this) {
                            1 -> VideoResolution.VIDEO_320x180
                            2 -> VideoResolution.VIDEO_640x360
                            3 -> VideoResolution.VIDEO_1280x720
                            else -> VideoResolution.UNKNOWN
                        }
                    }
                    //-x0 -y0
                    val x = getResultArgument(result, "-x")!!.toInt()
                    val y = getResultArgument(result, "-y")!!.toInt()
                    // "-x" is the horizontal flip and "-y" the vertical one, and only the value 1
                    // counts as set. For example, "-x1 -y1" gives Horizontal_And_Vertical, while
                    // "-x2 -y0" gives None.
                    val flipMode = when {
                        x == 1 && y == 1 -> {
                            FlipMode.Horizontal_And_Vertical
                        }
                        x == 1 -> {
                            FlipMode.Horizontal
                        }
                        y == 1 -> {
                            FlipMode.Vertical
                        }
                        else -> {
                            FlipMode.None
                        }
                    }
                    //-f20
                    val frameRate = getResultArgument(result, "-f")!!.toInt()
                    //-b1000
                    val bitrate = getResultArgument(result, "-b")!!.toInt()
                    //-g15
                    val gop = getResultArgument(result, "-g")!!.toInt()
                    // Arguments are passed in this constructor's order: resolution, encoding,
                    // frame rate, bitrate, GOP, then flip.
                    val config =
                        CoreVideoConfig(resolution, encoding, frameRate, bitrate, gop, flipMode)
                    callback.onSuccess(config)
                } catch (e: Exception) {
                    // Exceptions from !!, toInt or the constructor all end up here.
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * Fields are checked in this order, and only the first invalid one is reported by name. No
     * command is sent unless all of them pass.
     */
    fun setVideoConfig(videoConfig: CoreVideoConfig, callback: CompletionCallback?) {
        if (videoConfig.encodingFormat == VideoEncoding.UNKNOWN) {
            callback?.onResult(InvalidArgumentExecption("encodingFormat"))
            return
        }
        if (videoConfig.resolution == VideoResolution.UNKNOWN) {
            callback?.onResult(InvalidArgumentExecption("resolution"))
            return
        }
        // The allowed ranges are inclusive: frame rate 1 to 25, bitrate 100 to 9999 and GOP 1 to
        // 30. They match the single-field setters below.
        if (videoConfig.frameRate < 1 || videoConfig.frameRate > 25) {
            callback?.onResult(InvalidArgumentExecption("frameRate"))
            return
        }
        if (videoConfig.bitrate < 100 || videoConfig.bitrate > 9999) {
            callback?.onResult(InvalidArgumentExecption("bitrate"))
            return
        }
        if (videoConfig.gop < 1 || videoConfig.gop > 30) {
            callback?.onResult(InvalidArgumentExecption("gop"))
            return
        }
        if (videoConfig.flip == FlipMode.UNKNOWN) {
            callback?.onResult(InvalidArgumentExecption("flip"))
            return
        }
        // These codes are the reverse of the mapping used when parsing "-p" and "-m".
        val r = when (videoConfig.resolution) {
            VideoResolution.VIDEO_320x180 -> 1
            VideoResolution.VIDEO_640x360 -> 2
            VideoResolution.VIDEO_1280x720 -> 3
            else -> 1
        }
        val m = when (videoConfig.encodingFormat) {
            VideoEncoding.H264 -> 0
            VideoEncoding.H265 -> 1
            else -> 0
        }
        var y = 0
        var x = 0
        // This is the reverse of the flip mapping in getVideoConfig. Horizontal sets x, Vertical
        // sets y, and None sets neither.
        when (videoConfig.flip) {
            FlipMode.Horizontal -> {
                x = 1
                y = 0
            }
            FlipMode.Vertical -> {
                x = 0
                y = 1
            }
            FlipMode.Horizontal_And_Vertical -> {
                x = 1
                y = 1
            }
            else -> {
                x = 0
                y = 0
            }
        }
        // All flags go in one command. For example, 1280x720, H265, 20 fps, Horizontal, bitrate
        // 1000 and GOP 15 give "AT+VIDEO -m1 -p3 -f20 -x1 -y0 -b1000 -g15".
        sendCmdData(
            "AT+VIDEO -m$m -p$r -f${videoConfig.frameRate} -x$x -y$y -b${videoConfig.bitrate} -g${videoConfig.gop}",
            object : CompletionCallbackWith<String> {
                override fun onSuccess(result: String?) {
                    callback?.onResult(null)
                }

                override fun onFailure(e: SkyException) {
                    callback?.onResult(e)
                }
            }
        )
    }

    /**
     * Runs the full "AT+VIDEO -?" query but keeps only "-p". Codes outside 1 to 3 give UNKNOWN
     * rather than an error.
     */
    fun getResolution(callback: CompletionCallbackWith<VideoResolution>) {
        sendCmdData("AT+VIDEO -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                result ?: return
                try {
                    //-p3
                    val resolution = getResultArgument(result, "-p")!!.toInt().run {
                        when (this) {
                            1 -> VideoResolution.VIDEO_320x180
                            2 -> VideoResolution.VIDEO_640x360
                            3 -> VideoResolution.VIDEO_1280x720
                            else -> VideoResolution.UNKNOWN
                        }
                    }
                    callback.onSuccess(resolution)
                } catch (e: Exception) {
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * UNKNOWN is rejected with InvalidArgumentExecption and nothing is sent. Each known size sends
     * only its "-p" code, which is 1, 2 or 3.
     */
    fun setResolution(resolution: VideoResolution, callback: CompletionCallback?) {
        when (resolution) {
            VideoResolution.UNKNOWN -> {
                callback?.onResult(InvalidArgumentExecption())
            }
            VideoResolution.VIDEO_320x180 -> {
                sendCmdData("AT+VIDEO -p1", object : CompletionCallbackWith<String> {
                    override fun onSuccess(result: String?) {
                        callback?.onResult(null)
                    }

                    override fun onFailure(e: SkyException) {
                        callback?.onResult(e)
                    }
                })
            }
            VideoResolution.VIDEO_640x360 -> {
                sendCmdData("AT+VIDEO -p2", object : CompletionCallbackWith<String> {
                    override fun onSuccess(result: String?) {
                        callback?.onResult(null)
                    }

                    override fun onFailure(e: SkyException) {
                        callback?.onResult(e)
                    }
                })
            }
            VideoResolution.VIDEO_1280x720 -> {
                sendCmdData("AT+VIDEO -p3", object : CompletionCallbackWith<String> {
                    override fun onSuccess(result: String?) {
                        callback?.onResult(null)
                    }

                    override fun onFailure(e: SkyException) {
                        callback?.onResult(e)
                    }
                })
            }
        }
    }

    /**
     * Runs the same query as getVideoConfig and applies the same x and y mapping to produce a
     * FlipMode alone.
     */
    fun getFlip(callback: CompletionCallbackWith<FlipMode>) {
        sendCmdData("AT+VIDEO -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                result ?: return
                try {
                    //-x0 -y0
                    val x = getResultArgument(result, "-x")!!.toInt()
                    val y = getResultArgument(result, "-y")!!.toInt()
                    val flipMode = when {
                        x == 1 && y == 1 -> {
                            FlipMode.Horizontal_And_Vertical
                        }
                        x == 1 -> {
                            FlipMode.Horizontal
                        }
                        y == 1 -> {
                            FlipMode.Vertical
                        }
                        else -> {
                            FlipMode.None
                        }
                    }
                    callback.onSuccess(flipMode)
                } catch (e: Exception) {
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * Every branch except UNKNOWN assigns both x and y. UNKNOWN reports InvalidArgumentExecption
     * and returns before any command is built.
     */
    fun setFlip(mode: FlipMode, callback: CompletionCallback?) {
        val x: Int
        val y: Int
        when (mode) {
            FlipMode.UNKNOWN -> {
                callback?.onResult(InvalidArgumentExecption())
                return
            }
            FlipMode.None -> {
                x = 0
                y = 0
            }
            FlipMode.Horizontal -> {
                x = 1
                y = 0
            }
            FlipMode.Vertical -> {
                x = 0
                y = 1
            }
            FlipMode.Horizontal_And_Vertical -> {
                x = 1
                y = 1
            }
        }
        // Both flip flags are always sent together. For example, Vertical gives "AT+VIDEO -x0
        // -y1".
        sendCmdData("AT+VIDEO -x$x -y$y", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                callback?.onResult(null)
            }

            override fun onFailure(e: SkyException) {
                callback?.onResult(e)
            }
        })
    }

    /**
     * Reads only "-m" from the full video query. A value of 0 gives H264, 1 gives H265, and any
     * other number gives UNKNOWN.
     */
    fun getEncodingFormat(callback: CompletionCallbackWith<VideoEncoding>) {
        sendCmdData("AT+VIDEO -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                result ?: return
                try {
                    //-m0
                    val encoding = getResultArgument(result, "-m")!!.toInt().run {
                        when (this) {
                            0 -> VideoEncoding.H264
                            1 -> VideoEncoding.H265
                            else -> VideoEncoding.UNKNOWN
                        }
                    }
                    callback.onSuccess(encoding)
                } catch (e: Exception) {
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * UNKNOWN is rejected without sending. H264 sends "-m0" and H265 sends "-m1".
     */
    fun setEncodingFormat(encodingFormat: VideoEncoding, callback: CompletionCallback?) {
        when (encodingFormat) {
            VideoEncoding.UNKNOWN -> {
                callback?.onResult(InvalidArgumentExecption())
            }
            VideoEncoding.H264 -> {
                sendCmdData("AT+VIDEO -m0", object : CompletionCallbackWith<String> {
                    override fun onSuccess(result: String?) {
                        callback?.onResult(null)
                    }

                    override fun onFailure(e: SkyException) {
                        callback?.onResult(e)
                    }
                })
            }
            VideoEncoding.H265 -> {
                sendCmdData("AT+VIDEO -m1", object : CompletionCallbackWith<String> {
                    override fun onSuccess(result: String?) {
                        callback?.onResult(null)
                    }

                    override fun onFailure(e: SkyException) {
                        callback?.onResult(e)
                    }
                })
            }
        }
    }

    /**
     * Reads the "-f" value from the full video query as an integer. No range check is applied to
     * the device's value.
     */
    fun getFrameRate(callback: CompletionCallbackWith<Int>) {
        sendCmdData("AT+VIDEO -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                result ?: return
                try {
                    val frameRate = getResultArgument(result, "-f")!!.toInt()
                    callback.onSuccess(frameRate)
                } catch (e: Exception) {
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * The range is the same inclusive 1 to 25 as in setVideoConfig. Only the "-f" flag is sent,
     * for example "AT+VIDEO -f20".
     */
    fun setFrameRate(frameRate: Int, callback: CompletionCallback?) {
        if (frameRate < 1 || frameRate > 25) {
            callback?.onResult(InvalidArgumentExecption())
            return
        }
        sendCmdData("AT+VIDEO -f$frameRate", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                callback?.onResult(null)
            }

            override fun onFailure(e: SkyException) {
                callback?.onResult(e)
            }
        })
    }

    /**
     * Reads the "-b" value from the full video query as an integer. A missing or non-numeric value
     * is reported as 502.
     */
    fun getBitrate(callback: CompletionCallbackWith<Int>) {
        sendCmdData("AT+VIDEO -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                result ?: return
                try {
                    val bitrate = getResultArgument(result, "-b")!!.toInt()
                    callback.onSuccess(bitrate)
                } catch (e: Exception) {
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * Accepts 100 to 9999 inclusive. For example, 1000 sends "AT+VIDEO -b1000".
     */
    fun setBitrate(bitrate: Int, callback: CompletionCallback?) {
        if (bitrate < 100 || bitrate > 9999) {
            callback?.onResult(InvalidArgumentExecption())
            return
        }
        sendCmdData("AT+VIDEO -b$bitrate", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                callback?.onResult(null)
            }

            override fun onFailure(e: SkyException) {
                callback?.onResult(e)
            }
        })
    }

    /**
     * Reads the "-g" value from the full video query as an integer. A missing or non-numeric value
     * is reported as 502.
     */
    fun getGOP(callback: CompletionCallbackWith<Int>) {
        sendCmdData("AT+VIDEO -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                result ?: return
                try {
                    val gop = getResultArgument(result, "-g")!!.toInt()
                    callback.onSuccess(gop)
                } catch (e: Exception) {
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * Accepts 1 to 30 inclusive and sends only the "-g" flag.
     */
    fun setGOP(gop: Int, callback: CompletionCallback?) {
        if (gop < 1 || gop > 30) {
            callback?.onResult(InvalidArgumentExecption())
            return
        }
        sendCmdData("AT+VIDEO -g$gop", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                callback?.onResult(null)
            }

            override fun onFailure(e: SkyException) {
                callback?.onResult(e)
            }
        })
    }

    /**
     * startRecordVideo, stopRecordVideo and takePicture all use "AT+AZ", differing only in "-p0",
     * "-p1" and "-p2".
     */
    fun startRecordVideo(callback: CompletionCallback?) {
        sendCmdData("AT+AZ -p0", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                callback?.onResult(null)
            }

            override fun onFailure(e: SkyException) {
                callback?.onResult(e)
            }
        })
    }

    fun stopRecordVideo(callback: CompletionCallback?) {
        sendCmdData("AT+AZ -p1", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                callback?.onResult(null)
            }

            override fun onFailure(e: SkyException) {
                callback?.onResult(e)
            }
        })
    }

    fun takePicture(callback: CompletionCallback?) {
        sendCmdData("AT+AZ -p2", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                callback?.onResult(null)
            }

            override fun onFailure(e: SkyException) {
                callback?.onResult(e)
            }
        })
    }

    /**
     * The millisecond timestamp is formatted with SimpleDateFormat as "yyyy-MM-dd HH:mm:ss". It
     * uses the JVM's default time zone, so the device receives local wall-clock time, and the
     * space inside the value is sent as is.
     */
    fun setTime(time: Long, callback: CompletionCallback?) {
        sendCmdData(
            "AT+DATE -s${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time)}",
            object : CompletionCallbackWith<String> {
                override fun onSuccess(result: String?) {
                    callback?.onResult(null)
                }

                override fun onFailure(e: SkyException) {
                    callback?.onResult(e)
                }
            }
        )
    }

    /**
     * Sends "AT+RSTNET -f1" and, like the other setters, reports only whether an accepted reply or
     * a timeout came back.
     */
    fun restart(callback: CompletionCallback?) {
        sendCmdData("AT+RSTNET -f1", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                callback?.onResult(null)
            }

            override fun onFailure(e: SkyException) {
                callback?.onResult(e)
            }
        })
    }

    /**
     * The subclass calls this for each incoming line. The line is logged when isDebug is true and
     * then handed to the queue, which checks it against pending requests' conditions.
     */
    fun receiveData(data: String) {
        printLog("接收数据:$data")
        asyncRequestHandler.handleResponse(data)
    }
}
