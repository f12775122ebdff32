/*
 * Tells the app when the RC link comes up, fails with an error, or drops.
 */
package com.galbedex.rcsdk

import com.galbedex.rcsdk.common.error.SkyException

interface SDKManagerCallBack {
    fun onRcConnected()

    fun onRcConnectFail(error: SkyException)

    fun onRcDisconnect()
}
