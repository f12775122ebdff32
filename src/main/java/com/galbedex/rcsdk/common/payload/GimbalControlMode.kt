/*
 * Three gimbal control modes: follow, head lock and a follow toggle.
 */
package com.galbedex.rcsdk.common.payload

//云台控制模式
enum class GimbalControlMode {
    FOLLOW,         // 跟随
    LOCK_HEAD,      // 锁头
    FOLLOW_SWITCH   // 跟随切换
}
