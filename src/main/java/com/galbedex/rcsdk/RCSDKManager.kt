/*
 * Holds the SDK's global state and drives the remote-controller link. initSDK records the
 * application context, callback and detected device type, and must run before connectToRC.
 * connectToRC then builds the LinkController that matches the type, publishes it to
 * SdkRegistry.transport and connects it. disconnectRC shuts that controller down and releases the
 * shared pipeline, connection, sender and serial-port stores.
 */
package com.galbedex.rcsdk

import android.content.Context
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.connection.ConnectionStore
import com.galbedex.rcsdk.connection.PipelineStore
import com.galbedex.rcsdk.connection.RcSender
import com.galbedex.rcsdk.connection.UsbSerialPortChannel
import com.galbedex.rcsdk.link.H12Device
import com.galbedex.rcsdk.link.H12ProDevice
import com.galbedex.rcsdk.link.H20Device
import com.galbedex.rcsdk.link.ImageTransmitModule
import com.galbedex.rcsdk.link.LinkController
import com.galbedex.rcsdk.link.RemoteLinkManager
import com.galbedex.rcsdk.request.CallbackDispatcher
import com.galbedex.rcsdk.request.SdkRegistry
import com.galbedex.rcsdk.utils.RCSDKUtils

object RCSDKManager {
    /**
     * Stays null until initSDK runs; getDeviceType reports that as UNKNOWN.
     */
    private var deviceType: DeviceType? = null
    private var context: Context? = null
    private var product: LinkController? = null
    private var callback: SDKManagerCallBack? = null

    /**
     * 设置遥控器型号
     */
    private fun setDeviceType(deviceType: DeviceType?) {
        // The registry always gets a non-null type, while the field keeps null so that connectToRC
        // can tell an undetected type apart.
        SdkRegistry.deviceType = deviceType ?: DeviceType.UNKNOWN
        this.deviceType = deviceType
    }

    /**
     * SDK 初始化
     */
    fun initSDK(context: Context, callback: SDKManagerCallBack) {
        UsbSerialPortChannel.initialize(context.applicationContext)
        setDeviceType(RCSDKUtils.getDeviceType())
        SdkRegistry.connectionTag = context.packageName
        // Only the application context is kept, so this singleton does not hold on to an Activity.
        this.context = context.applicationContext
        this.callback = callback
    }

    /**
     * 开始连接遥控器
     */
    private fun startConnectToRC() {
        SdkRegistry.transport = product
        product?.connect()
    }

    /**
     * 连接到遥控器
     */
    fun connectToRC() {
        // A controller that is already connected is reused. Otherwise each call replaces product
        // with a new instance.
        if (product?.isConnect == true) {
            return
        }
        // If initSDK was never called, deviceType is null and falls to the else branch, so nothing
        // is connected and no callback fires.
        when (deviceType) {
            DeviceType.H12 -> {
                product = H12Device()
                // The callback is attached before connect() so that events raised during
                // connecting reach it.
                product?.callback = callback
                startConnectToRC()
            }

            DeviceType.H12Pro -> {
                product = H12ProDevice()
                product?.callback = callback
                startConnectToRC()
            }

            DeviceType.H30 -> {
                product = RemoteLinkManager()
                product?.callback = callback
                startConnectToRC()
            }

            DeviceType.H20 -> {
                product = H20Device()
                product?.callback = callback
                startConnectToRC()
            }
            DeviceType.H16 -> {
                // H16 needs a context. Without one, the failure is reported through the dispatcher
                // instead of connecting.
                context?.also {
                    product = ImageTransmitModule(it)
                    product?.callback = callback
                    startConnectToRC()
                } ?: run {
                    CallbackDispatcher.post {
                        callback?.onRcConnectFail(SkyException(0, "fail"))
                    }
                }
            }

            DeviceType.UNKNOWN -> {
                CallbackDispatcher.post {
                    callback?.onRcConnectFail(SkyException(0, "Not yet implemented"))
                }
            }

            else -> {}
        }
    }

    /**
     * 断开遥控器连接
     */
    fun disconnectRC() {
        // Teardown goes from the controller, through the registry and pipelines, to the stores.
        // product is not cleared, so a later connectToRC builds a fresh controller once isConnect
        // is false.
        product?.disconnect()
        SdkRegistry.transport = null
        PipelineManager.getPipelines().forEach { pipeline -> PipelineManager.disconnectPipeline(pipeline) }
        PipelineStore.release()
        ConnectionStore.release()
        RcSender.release()
        UsbSerialPortChannel.release()
    }

    /**
     * 获取遥控器型号
     */
    fun getDeviceType(): DeviceType {
        return deviceType ?: DeviceType.UNKNOWN
    }

    fun setMainThreadCallBack(mainThreadCallBack: Boolean) {
        // Only callbacks posted after this call use the new setting.
        CallbackDispatcher.mainThreadCallback = mainThreadCallBack
    }
}
