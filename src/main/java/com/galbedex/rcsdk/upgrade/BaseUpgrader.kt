/*
 * Base class for upgraders: it stores the progress listener and wraps each completion result and
 * each progress update in a lambda passed to CallbackDispatcher.post, instead of calling them
 * inline.
 */
package com.galbedex.rcsdk.upgrade

import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.upgrade.UpgradeInfo
import com.galbedex.rcsdk.common.upgrade.UpgradeInfoListener
import com.galbedex.rcsdk.request.CallbackDispatcher

/**
 * 固件升级基类，封装通用行为
 */
abstract class BaseUpgrader : Upgrader {

    override var listener: UpgradeInfoListener? = null

    fun postResult(callback: CompletionCallback, error: SkyException?) {
        CallbackDispatcher.post {
            callback.onResult(error)
        }
    }

    fun dispatchUpgradeInfo(upgradeInfo: UpgradeInfo) {
        // The listener is read once here, so the posted update goes to whichever listener was set
        // when this method ran, even if the field changes before the post runs.
        val listener = listener
        CallbackDispatcher.post {
            listener?.onUpdated(upgradeInfo)
        }

    }
}
