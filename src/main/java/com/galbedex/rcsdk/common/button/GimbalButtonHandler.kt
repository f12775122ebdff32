/*
 * Maps gimbal ButtonActions to abstract callbacks that a subclass implements. GIMBAL_TOP,
 * GIMBAL_MID and GIMBAL_DOWN call onAkeyTop, onAkeyMid and onAkeyDown directly. The axis actions
 * go through controlPTZ, which turns the gap between the channel value and either the centre of
 * 1500 or the previous reading into a speed, according to the current GimbalMoveMode, and then
 * calls onControlYaw or onControlPitch. setMinSpeed and setSpeedMode change how later speeds are
 * computed.
 */
package com.galbedex.rcsdk.common.button

import com.galbedex.rcsdk.common.GimbalMoveMode
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.log.Logger
import com.galbedex.rcsdk.request.DefaultConfig
import kotlin.math.abs

abstract class GimbalButtonHandler : ButtonHandler {
    private val DEF_MIN_SPEED = 0.5f
    private val CENTER_VALUE = 1500

    private var minSpeed = DEF_MIN_SPEED    // 最小速度
    private var speedMode: GimbalMoveMode = GimbalMoveMode.UNIFORM_SPEED
    private var speedGearOrScale = speedMode.defaultValue

    /**
     * An xy of 0 selects yaw; any other value selects pitch.
     */
    private fun controlPTZ(xy: Int, minSpeed: Float, currChanValue: Int, contrastChanValue: Int, callback: CompletionCallback, isReverse: Boolean = false) {
        val deflection = currChanValue - contrastChanValue
        // Deflections from -1 to 1 produce no movement and no callback, so listeners get no result
        // for that frame.
        if (abs(deflection) >= 2) {
            var speed: Float
            if (speedMode.isUniformSpeedMode()) {
                // Uniform mode ignores magnitude. For example, 1600 against 1500 gives
                // +speedGearOrScale, and 1400 gives its negative.
                speed = if (currChanValue > contrastChanValue) speedGearOrScale
                else -speedGearOrScale
            }
            else {
                // Minimum speed magnitude. The default minSpeed of 0.5 gives a dead value of 5.
                val dead: Int = (10 * minSpeed).toInt()
                // Speed is proportional to deflection over 450: a deflection of 450 (1950 against
                // 1500) gives maxByte, and 225 gives half of it.
                speed = (deflection / (CENTER_VALUE - 1050f) * DefaultConfig.maxByte)
                if (speedMode.isScaleSpeedMode()) {
                    speed *= speedGearOrScale
                }
                // Small speeds are raised to plus or minus dead, following the sign of the
                // deflection. For example, 3 becomes 5 with the default minSpeed.
                if (abs(speed) < dead.toFloat()) {
                    speed = if (currChanValue > contrastChanValue) dead.toFloat()
                    else (-dead).toFloat()
                }
                // Accelerate mode limits the magnitude to speedGearOrScale. Other non-uniform
                // modes clamp to DefaultConfig's minByte..maxByte.
                speed = if (speedMode.isAccelerateSpeedMode()) {
                    speed.coerceAtMost(speedGearOrScale)
                        .coerceAtLeast(-speedGearOrScale)
                }
                else {
                    speed.coerceAtMost(DefaultConfig.maxByte.toFloat())
                        .coerceAtLeast(DefaultConfig.minByte.toFloat())
                }
            }

            // The value passed on is a tenth of the computed speed, with its sign flipped for the
            // reversed actions; for example, 5 becomes 0.5, or -0.5 when reversed.
            if (xy == 0) {
                // 水平速率
                onControlYaw(if (isReverse) -speed / 10f else speed/ 10f)
                callback.onResult(null)
            }
            else {
                // 垂直速率
                onControlPitch(if (isReverse) -speed / 10f else speed / 10f)
                callback.onResult(null)
            }
        }
    }

    override fun onHandleButton(
        action: ButtonAction,
        oldValue: Int,
        newValue: Int,
        buttonValues: IntArray,
        callback: CompletionCallback
    ) {
        when (action) {

            ButtonAction.GIMBAL_TOP -> {
                onAkeyTop()
                callback.onResult(null)
            }

            ButtonAction.GIMBAL_MID -> {
                onAkeyMid()
                callback.onResult(null)
            }

            ButtonAction.GIMBAL_DOWN -> {
                onAkeyDown()
                callback.onResult(null)
            }

            // 俯仰回中
            ButtonAction.GIMBAL_PITCH -> {
                controlPTZ(1, minSpeed, newValue, CENTER_VALUE, callback)
            }

            // 偏航回中
            ButtonAction.GIMBAL_YAW -> {
                controlPTZ(0, minSpeed, newValue,CENTER_VALUE, callback)
            }

            // 俯仰不回中
            ButtonAction.GIMBAL_PITCH_LOCK -> {
                // The lock variants compare against the previous reading, so they move only while
                // the value changes between frames. In ALWAYS mode the first frame passes old
                // equal to new, so it causes no movement.
                controlPTZ(
                    xy = 1, minSpeed = minSpeed, currChanValue = newValue,
                    contrastChanValue = oldValue, callback = callback
                )
            }

            // 偏航不回中
            ButtonAction.GIMBAL_YAW_LOCK -> {
                controlPTZ(
                    xy = 0, minSpeed = minSpeed, currChanValue = newValue,
                    contrastChanValue = oldValue, callback = callback
                )
            }

            // 俯仰回中，反方向
            ButtonAction.GIMBAL_PITCH_REVERSE -> {
                controlPTZ(1, minSpeed, newValue, CENTER_VALUE, callback, true)
            }

            // 偏航回中，反方向
            ButtonAction.GIMBAL_YAW_REVERSE -> {
                controlPTZ(0, minSpeed, newValue,CENTER_VALUE, callback, true)
            }

            else -> {
                // ignore
            }
        }
    }

    fun setMinSpeed(speed: Float) {
        this.minSpeed = speed
    }

    fun setSpeedMode(mode: GimbalMoveMode, gear: Float) {
        this.speedMode = mode
        // gear is clamped into the mode's minValue..maxValue before it is stored.
        this.speedGearOrScale = gear.coerceAtMost(mode.maxValue).coerceAtLeast(mode.minValue)
        Logger.getInstance().log("云台模式 MoveMode ${speedMode}  "+speedGearOrScale)
    }

    abstract fun onAkeyDown()
    abstract fun onAkeyMid()
    abstract fun onAkeyTop()
    abstract fun onControlPitch(speed: Float)
    abstract fun onControlYaw(speed: Float)
}
