package com.galbedex.rcsdkdemo

import android.os.Looper
import com.galbedex.rcsdk.request.DefaultConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import rcdevice.RcDevice

/**
 * Does Unity's part for the plug-in, on an H12 whose RC board is the stand-in on /dev/ttyHS1,
 * and prints what comes back (the plug-in's log and each UnitySendMessage). Not part of the test
 * run; start it with `mvn -B test -Dtest=UnityPluginExample`.
 */
@RunWith(RobolectricTestRunner::class)
class UnityPluginExample {
    @Test
    fun run() {
        RcDevice(DefaultConfig.hs1PortPath).use {
            ShadowBuild.setModel("H12")
            ShadowLog.stream = System.out
            val plugin = UnityPlugin.getInstance()
            plugin.startListening(RuntimeEnvironment.getApplication())
            pause()
            plugin.pairRC()
            pause()
            plugin.setControlMode("MODE1")
            plugin.getControlMode()
            plugin.getChannels()
            pause()
            println("GetJoystickValues: " + plugin.GetJoystickValues())
            plugin.getSignalQuality()
            pause()
            plugin.stopListening()
            pause()
        }
    }

    /** Unity's frames go on while the plug-in works: the main looper keeps running. */
    private fun pause() {
        repeat(20) {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
