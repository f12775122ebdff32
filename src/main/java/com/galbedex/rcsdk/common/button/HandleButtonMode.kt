/*
 * Decides whether a channel's action fires on every report or only on change.
 */
package com.galbedex.rcsdk.common.button

enum class HandleButtonMode {
    ALWAYS,     // 每次收到按钮数据都处理
    CHANGE      // 按钮值变化时处理
}
