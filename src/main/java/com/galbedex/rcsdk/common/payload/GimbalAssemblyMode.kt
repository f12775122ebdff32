/*
 * Two ways the gimbal is mounted: hanging, or inverted.
 */
package com.galbedex.rcsdk.common.payload

//云台安装方式
enum class GimbalAssemblyMode {
    HOISTING,   // 吊装
    INVERSION   // 倒装
}
