/*
 * A single-method interface, so a Kotlin lambda can receive each UpgradeInfo.
 */
package com.galbedex.rcsdk.common.upgrade

//升级进度监听
fun interface UpgradeInfoListener {
    fun onUpdated(upgradeInfo: UpgradeInfo)
}
