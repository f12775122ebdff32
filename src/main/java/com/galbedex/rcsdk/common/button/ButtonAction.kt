/*
 * Enumerates the actions a button can be mapped to, each carrying an integer code: codes 1–17 are
 * built-in gimbal, camera and LED actions, and 100–115 are left for the application layer.
 */
package com.galbedex.rcsdk.common.button

enum class ButtonAction(val value: Int) {
    GIMBAL_YAW(1),
    GIMBAL_PITCH(2),
    GIMBAL_YAW_LOCK(3),                 // 偏航不回中
    GIMBAL_PITCH_LOCK(4),
    GIMBAL_ROLL(5),                     // 横滚
    GIMBAL_TOP(6),
    GIMBAL_MID(7),
    GIMBAL_DOWN(8),
    CAMERA_TAKE_PICTURE(9),
    CAMERA_RECORDVIDEO(10),             // 摄像头录像
    CAMERA_START_RECORDVIDEO(11),       // 开始录像
    CAMERA_STOP_RECORDVIDEO(12),        // 停止录像
    LED_ON(13),                         // LED开灯
    LED_OFF(14),                        // LED关灯
    LED_ON_OR_OFF(15),                  // LED亮/灭切换
    GIMBAL_YAW_REVERSE(16),             // 偏航回中, 反方向
    GIMBAL_PITCH_REVERSE(17),           // 俯仰回中, 反方向

    CUSTOM_0(100),                      // CUSTOM_0 ~ CUSTOM_15 用于给应用层自定义
    CUSTOM_1(101),
    CUSTOM_2(102),
    CUSTOM_3(103),
    CUSTOM_4(104),
    CUSTOM_5(105),
    CUSTOM_6(106),
    CUSTOM_7(107),
    CUSTOM_8(108),
    CUSTOM_9(109),
    CUSTOM_10(110),
    CUSTOM_11(111),
    CUSTOM_12(112),
    CUSTOM_13(113),
    CUSTOM_14(114),
    CUSTOM_15(115);

    companion object {
        /**
         * Scans every entry for a matching code. It returns null for any code that is not listed,
         * such as 0 or anything from 18 to 99.
         */
        fun find(value: Int) : ButtonAction? {
            values().forEach {
                if (it.value == value) {
                    return it
                }
            }
            return null
        }
    }
}
