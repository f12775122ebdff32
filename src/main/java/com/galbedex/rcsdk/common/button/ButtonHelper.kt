/*
 * Turns raw per-button channel values into actions on a background worker thread.
 * receiveButtonData copies each incoming frame into a shared array under buttonLock and bumps a
 * counter. HandleButtonThread waits on that lock, snapshots the latest frame and the config list,
 * and for each ButtonConfig passes the old and new values of its button to the ButtonHandler given
 * to setConfig. The handler reports completion through a callback, and the result reaches
 * listeners on the main looper. Nothing is handled until setConfig has supplied a handler and
 * start() has launched the worker; stop() blocks until the worker exits.
 */
package com.galbedex.rcsdk.common.button

import android.os.Handler
import android.os.Looper
import com.galbedex.rcsdk.RCSDKManager
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.error.SkyException
import java.util.Collections

class ButtonHelper {
    companion object {

        /**
         * 创建默认设备配置
         * */
        fun createDefaultConfig(): MutableList<ButtonConfig> {

            // Picks the default mapping by device type. Any other type gets an empty list, which
            // maps no buttons.
            return when (RCSDKManager.getDeviceType()) {
                DeviceType.H16 -> {
                    createH16DefaultConfig()
                }
                DeviceType.H20 -> createH20DefaultConfig()
                DeviceType.H30 -> createH30DefaultConfig()
                DeviceType.H12Pro -> { createH12ProDefaultConfigAtLeftPitch() }
                else -> mutableListOf()
            }
        }

        /**
         * 创建H12Pro 默认 左PTZ偏航 右PTZ俯仰 配置
         * */
        fun createH12ProDefaultConfigAtLeftYaw(): MutableList<ButtonConfig> {
            // Compared with createH12ProDefaultConfigAtLeftPitch, buttons 10 and 11 swap axes, and
            // the reversed axis is yaw here rather than pitch. createDefaultConfig uses the other
            // variant.
            return mutableListOf(
                ButtonConfig(11, ButtonAction.GIMBAL_YAW_REVERSE, HandleButtonMode.ALWAYS),      // 云台偏航, 反方向
                ButtonConfig(10, ButtonAction.GIMBAL_PITCH, HandleButtonMode.ALWAYS),                 // 云台俯仰
            )
        }

        /**
         * 创建H12Pro 默认 左PTZ俯仰 右PTZ偏航 配置
         * */
        fun createH12ProDefaultConfigAtLeftPitch(): MutableList<ButtonConfig> {
            return mutableListOf(
                ButtonConfig(10, ButtonAction.GIMBAL_YAW, HandleButtonMode.ALWAYS),      // 云台偏航
                ButtonConfig(11, ButtonAction.GIMBAL_PITCH_REVERSE, HandleButtonMode.ALWAYS),                 // 云台俯仰, 反方向
            )
        }

        /**
         * 创建H16 默认配置
         * */
        fun createH16DefaultConfig(): MutableList<ButtonConfig> {
            return mutableListOf(
                ButtonConfig(12, ButtonAction.GIMBAL_YAW, HandleButtonMode.ALWAYS),      // 云台偏航
                ButtonConfig(13, ButtonAction.GIMBAL_PITCH, HandleButtonMode.ALWAYS),                 // 云台俯仰
            )
        }

        /**
         * 创建H20 默认配置
         * */
        fun createH20DefaultConfig(): MutableList<ButtonConfig> {
            // Button 6 uses CHANGE, so a picture is taken only when its value changes and not on
            // every frame. Pitch on button 13 is driven on every handled frame.
            return mutableListOf(
                ButtonConfig(6, ButtonAction.CAMERA_TAKE_PICTURE, HandleButtonMode.CHANGE),  // 拍照
                ButtonConfig(13, ButtonAction.GIMBAL_PITCH, HandleButtonMode.ALWAYS),                    // 云台俯仰
            )
        }

        /**
         * 创建H30 默认配置
         * */
        fun createH30DefaultConfig(): MutableList<ButtonConfig> {
            return mutableListOf(
                ButtonConfig(12, ButtonAction.GIMBAL_YAW, HandleButtonMode.ALWAYS),                 // 云台偏航
                ButtonConfig(13, ButtonAction.GIMBAL_PITCH, HandleButtonMode.ALWAYS),                    // 云台俯仰
            )
        }
    }

    /**
     * Number of channel values kept per frame. Config button indexes outside 0 until 16 are
     * skipped by handleButton.
     */
    private val BUTTON_COUNT = 16
    private val configLock = Object()
    private val buttonLock = Object()
    /**
     * Bumped on every received frame and copied into buttonHandleIndex when the worker takes a
     * snapshot. The worker only compares the two for equality, so frames that arrive between
     * snapshots collapse into the latest one. The value wraps modulo 255.
     */
    private var buttonReceiveIndex = 0
    private var buttonHandleIndex = 0
    private val configs = mutableListOf<ButtonConfig>()
    private val buttonArray = IntArray(BUTTON_COUNT)
    private var buttonHandler: ButtonHandler? = null
    private val listeners = Collections.synchronizedList(mutableListOf<ButtonHandlerListener>())
    private val mainHandler = Handler(Looper.getMainLooper())
    private var handleButtonThread: HandleButtonThread? = null

    fun addListener(listener: ButtonHandlerListener) {
        listeners.add(listener)
    }

    /**
     * 接收按钮数据
     * */
    fun receiveButtonData(buttonArray: IntArray) {
        // A frame of 16 or more values is cut to its first 16. A shorter frame overwrites only its
        // leading entries and keeps the later ones from the previous frame.
        if (buttonArray.size >= BUTTON_COUNT) {
            synchronized(buttonLock) {
                System.arraycopy(buttonArray, 0, this.buttonArray, 0, BUTTON_COUNT)
                buttonReceiveIndex = (++buttonReceiveIndex) % 255
                // Wakes the worker if it is blocked in wait for a new frame.
                buttonLock.notify()
            }
        }
        else {
            synchronized(buttonLock) {
                System.arraycopy(buttonArray, 0, this.buttonArray, 0, buttonArray.size)
                buttonReceiveIndex = (++buttonReceiveIndex) % 255
                buttonLock.notify()
            }
        }
    }

    fun removeListener(listener: ButtonHandlerListener) {
        listeners.remove(listener)
    }

    /**
     * 设置配置和拦截器
     * */
    fun setConfig(configs: MutableList<ButtonConfig>, buttonHandler: ButtonHandler) {
        synchronized(configLock) {
            // Replaces the list contents under configLock. The worker copies the list on every
            // pass, so a change takes effect on its next pass.
            this.configs.clear()
            this.configs.addAll(configs)
            this.buttonHandler = buttonHandler
        }
    }

    @Synchronized
    fun start() {
        // Any running worker is closed and joined before a new one is created, so start and stop
        // on one helper leave at most one worker.
        handleButtonThread?.syncClose()
        handleButtonThread = HandleButtonThread()
        handleButtonThread!!.start()
    }

    @Synchronized
    fun stop() {
        handleButtonThread?.syncClose()
        handleButtonThread = null
    }

    inner class HandleButtonThread : Thread() {
        /**
         * Set true in start() before the thread launches, and cleared by interrupt or syncClose.
         * run leaves its loop once this is false.
         */
        private var isRun = false
        /**
         * Last value seen for each button index, kept across frames by this thread only. A thread
         * created by a later start() begins empty, so the first frame it handles gives CHANGE
         * configs no event.
         */
        private val oldButtonValue = HashMap<Int, Int>()

        override fun interrupt() {
            isRun = false
            super.interrupt()
        }

        override fun run() {
            super.run()
            // Local copies let handling run outside both locks. configs is refilled under
            // configLock on every pass.
            val configs = mutableListOf<ButtonConfig>()
            val gpios = IntArray(BUTTON_COUNT)
            while (isRun) {
                configs.clear()
                synchronized(configLock) {
                    configs.addAll(this@ButtonHelper.configs)
                }
                var hasWait = false
                synchronized(buttonLock) {
                    // After waking, the loop starts over instead of handling data, so it rechecks
                    // isRun and the index. A wake from syncClose therefore ends the thread, and a
                    // syncClose that came before this lock was taken is seen here and not waited on.
                    if (buttonReceiveIndex == buttonHandleIndex) {
                        if (isRun) buttonLock.wait()
                        hasWait = true
                    }
                    else {
                        // Copies all 16 entries and marks this receive index as handled, so the
                        // same frame is not processed twice.
                        System.arraycopy(buttonArray, 0, gpios, 0, BUTTON_COUNT)
                        buttonHandleIndex = buttonReceiveIndex
                    }
                }
                if (hasWait) {
                    continue
                }
                // With no handler set, the frame is consumed and dropped.
                buttonHandler?.let {
                    handleButton(gpios, configs, it)
                }

            }
        }

        override fun start() {
            // isRun must be true before super.start(); otherwise run could read false and exit at
            // once.
            isRun = true
            super.start()
        }

        /**
         * 同步等待线程关闭
         * */
        fun syncClose() {
            // Cleared first so that the woken loop's recheck ends the thread. notifyAll under
            // buttonLock wakes a worker that is blocked in wait.
            isRun = false
            try {
                synchronized(buttonLock) {
                    buttonLock.notifyAll()
                }
                // Blocks the caller until run returns. If join throws, the thread is interrupted
                // instead of being waited on.
                join()
            }
            catch (e: Exception) {
                runCatching {
                    interrupt()
                }
            }
        }

        /**
         * For each config, oldValue is the last value stored for that button index. The map is
         * updated before the handler runs.
         */
        private fun handleButton(gpios: IntArray, configs: MutableList<ButtonConfig>, handler: ButtonHandler) {
            configs.forEach { cfg ->
                if (cfg.button in 0 until BUTTON_COUNT) {
                    val gpioValue = gpios[cfg.button]
                    val oldValue = oldButtonValue[cfg.button]
                    oldButtonValue[cfg.button] = gpioValue

                    when (cfg.handleButtonMode) {
                        HandleButtonMode.ALWAYS -> {
                            // ALWAYS fires on every handled frame. On the first frame for a button
                            // there is no stored value, so the new value is passed as both old and
                            // new; for example, 1600 becomes (1600, 1600).
                            handler.onHandleButton(cfg.action, oldValue ?: gpioValue, gpioValue, gpios) { e ->
                                mainHandler.post {
                                    listeners.forEach { l ->
                                        try {
                                            l.onButtonActionResult(cfg.action, e == null)
                                        }
                                        catch (e1: Exception) {
                                        }
                                    }
                                }
                            }
                        }
                        HandleButtonMode.CHANGE -> {
                            // CHANGE calls the handler only when a stored value exists and differs
                            // from the new one. Readings of 1000, 1000, 2000 give no call, no
                            // call, then (1000, 2000).
                            if (
                                oldValue == null ||
                                (gpioValue != oldValue)
                            ) {
                                if (oldValue != null) {
                                    handler.onHandleButton(cfg.action, oldValue, gpioValue, gpios) { e ->
                                        mainHandler.post {
                                            listeners.forEach { l ->
                                                try {
                                                    l.onButtonActionResult(cfg.action, e == null)
                                                }
                                                catch (e1: Exception) {
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
