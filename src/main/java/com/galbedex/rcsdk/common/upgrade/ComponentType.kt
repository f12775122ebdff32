/*
 * Lists the two component kinds that an upgrade can target.
 */
package com.galbedex.rcsdk.common.upgrade

//升级组件类型
enum class ComponentType {
    T31,
    USB
}
