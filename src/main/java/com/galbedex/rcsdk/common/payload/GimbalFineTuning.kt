/*
 * Angle nudges: plus or minus on X, Y or Z, or CLEAR.
 */
package com.galbedex.rcsdk.common.payload

//云台角度微调
enum class GimbalFineTuning {
    X_ADD,
    X_SUBTRACT,
    Y_ADD,
    Y_SUBTRACT,
    Z_ADD,
    Z_SUBTRACT,
    CLEAR
}
