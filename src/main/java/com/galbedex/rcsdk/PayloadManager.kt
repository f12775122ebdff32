/*
 * Creates and caches one payload object per device type and link, each with its own pipeline, and
 * attaches that pipeline to the transport store that feeds it or detaches it. A get method builds
 * a connect id from the payload type, the link kind and the address. It returns the cached payload
 * for that id if there is one, and otherwise stores a new pipeline and payload under that id in
 * two shared maps. connectPayload later finds the pipeline by the payload's id and registers it
 * with PipelineStore, ConnectionStore or RcSender according to its type, and the disconnect
 * methods unregister it and drop both map entries. Every public method is @Synchronized on this
 * object, so the check-then-insert steps in the get methods cannot interleave.
 */
package com.galbedex.rcsdk

import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.payload.C10
import com.galbedex.rcsdk.common.payload.C10Pro
import com.galbedex.rcsdk.common.payload.C10ProCamera
import com.galbedex.rcsdk.common.payload.C10ProGimbal
import com.galbedex.rcsdk.common.payload.C12
import com.galbedex.rcsdk.common.payload.C12AI
import com.galbedex.rcsdk.common.payload.C20Camera
import com.galbedex.rcsdk.common.payload.C20Gimbal
import com.galbedex.rcsdk.common.payload.DualAxisGimbalCamera
import com.galbedex.rcsdk.common.payload.IPayload
import com.galbedex.rcsdk.common.payload.PayloadType
import com.galbedex.rcsdk.common.payload.ThreeBodyCamera
import com.galbedex.rcsdk.common.payload.ThreeBodyCamera2
import com.galbedex.rcsdk.common.pipeline.Pipeline
import com.galbedex.rcsdk.common.pipeline.PipelineType
import com.galbedex.rcsdk.common.pipeline.SerialPortPipeline
import com.galbedex.rcsdk.common.pipeline.TCPPipeline
import com.galbedex.rcsdk.common.pipeline.UDPPipeline
import com.galbedex.rcsdk.connection.ConnectionStore
import com.galbedex.rcsdk.connection.PipelineStore
import com.galbedex.rcsdk.connection.RcSender

import java.util.concurrent.ConcurrentHashMap

object PayloadManager {
    /**
     * Pipelines keyed by connect id; an entry lives from its creation in a get method until
     * internalDisconnect removes it, and connectPayload does nothing for an id that is missing
     * here.
     */
    private val pipelineMap = ConcurrentHashMap<String, Pipeline>()
    /**
     * Payloads keyed by the same ids as pipelineMap; the get methods return the entry found here
     * instead of building a second payload for the same address.
     */
    private val payloadMap = ConcurrentHashMap<String, IPayload>()

    /**
     * Joins the two enum names and the address text with underscores, e.g. THREE_BODY_CAMERA,
     * SerialPort and "/dev/ttyS1:115200" give "THREE_BODY_CAMERA_SerialPort_/dev/ttyS1:115200".
     * Because the link kind is part of the id, C20_GIMBAL reached over TCP and over UDP gets two
     * separate entries.
     */
    private fun getConnectId(payloadType: PayloadType, payloadIndexType: PayloadIndexType, id: String): String {
        return "${payloadType.name}_${payloadIndexType.name}_${id}"
    }

    /**
     * Called only from the synchronized public methods. Removes the pipeline, unregisters it from
     * the store that matches its type under the key it was registered with, then drops the
     * payload; an unknown id leaves both maps unchanged.
     */
    private fun internalDisconnect(id: String) {
        val pipeline = pipelineMap.remove(id)
        pipeline?.let {
            when (it.pipelineType) {
                PipelineType.SerialPort -> {
                    it as SerialPortPipeline
                    PipelineStore.removeListener(it.serialPortKey, it)
                }

                PipelineType.UDP -> {
                    it as UDPPipeline
                    ConnectionStore.removeListener(it.UDPKey, it)

                }

                PipelineType.TCP -> {
                    it as TCPPipeline
                    RcSender.removeListener(it.TCPKey, it)
                }

                else -> {}
            }
        }
        payloadMap.remove(id)
    }

    /**
     * Requires that the payload came from one of the get methods and has not been disconnected
     * since; otherwise no pipeline is found and the call returns without effect. A second call
     * runs addListener again with the same key.
     */
    @Synchronized
    fun connectPayload(payload: IPayload) {
        //判断负载原来是否有通道
        val pipeline = pipelineMap[payload.getConnectId()] ?: return
        // Each branch uses the key field of that pipeline class, which is the same key
        // internalDisconnect removes it with.
        when (pipeline.pipelineType) {
            PipelineType.SerialPort -> {
                pipeline as SerialPortPipeline
                PipelineStore.addListener(pipeline.serialPortKey, pipeline)
            }

            PipelineType.UDP -> {
                pipeline as UDPPipeline
                ConnectionStore.addListener(pipeline.UDPKey, pipeline)

            }

            PipelineType.TCP -> {
                pipeline as TCPPipeline
                RcSender.addListener(pipeline.TCPKey, pipeline)

            }

            else -> {}
        }
    }

    /**
     * Iterating a ConcurrentHashMap's keys while internalDisconnect removes entries does not
     * throw, and the lock held here stops the get methods from adding entries during the loop.
     */
    @Synchronized
    fun disconnectAllPayload(){
        for(key in payloadMap.keys){
            internalDisconnect(key)
        }
    }

    /**
     * After this call, the next get call with the same arguments builds a fresh pipeline and
     * payload instead of returning this one.
     */
    @Synchronized
    fun disconnectPayload(payload: IPayload) {
        internalDisconnect(payload.getConnectId())
    }

    /**
     * Only THREE_BODY_CAMERA and DUAL_AXIS_GIMBAL_CAMERA are served over a serial port; any other
     * type returns null.
     */
    @Synchronized
    fun getSerialPortPayload(payloadType: PayloadType, devPath: String, baudrate: Int): IPayload?{
        val payloadIndexType= PayloadIndexType.SerialPort
        when(payloadType){
            PayloadType.THREE_BODY_CAMERA -> {
                // Leading or trailing spaces in devPath do not change the id, e.g. " /dev/ttyS1"
                // at 9600 gives the suffix "/dev/ttyS1:9600".
                val connectId=getConnectId(payloadType,payloadIndexType,"${devPath.trim()}:${baudrate}")
                // A cached payload is returned as it is, whether or not it is currently connected.
                payloadMap[connectId]?.let { return it }
                // The pipeline is only constructed here; it is not registered with any store until
                // connectPayload runs.
                val pipeline=SerialPortPipeline(devPath,baudrate)
                val payload=ThreeBodyCamera(payloadIndexType,pipeline,connectId)
                pipelineMap[connectId]=pipeline
                payloadMap[connectId]=payload
                return payload
            }
            PayloadType.DUAL_AXIS_GIMBAL_CAMERA -> {
                val connectId=getConnectId(payloadType,payloadIndexType,"${devPath.trim()}:${baudrate}")
                payloadMap[connectId]?.let { return it }
                val pipeline=SerialPortPipeline(devPath,baudrate)
                val payload=DualAxisGimbalCamera(payloadIndexType,pipeline,connectId)
                pipelineMap[connectId]=pipeline
                payloadMap[connectId]=payload
                return payload
            }
            else -> return null
        }
    }

    /**
     * Serves THREE_BODY_CAMERA2, C10, C20_CAMERA and C20_GIMBAL over TCP and returns null for any
     * other type; the id suffix is the trimmed server IP and the port joined by a colon.
     */
    @Synchronized
    fun getTCPPayload(payloadType: PayloadType, serverIp: String, serverPort: Int): IPayload?{
        val payloadIndexType= PayloadIndexType.TCP
        when(payloadType){
            PayloadType.THREE_BODY_CAMERA2 -> {
                val connectId=getConnectId(payloadType,payloadIndexType,"${serverIp.trim()}:${serverPort}")
                payloadMap[connectId]?.let { return it }
                // The third argument is true for every TCP payload, while
                // PipelineManager.createTCPPipeline, which names it ping, defaults it to false.
                val pipeline=TCPPipeline(serverIp,serverPort, true)
                val payload= ThreeBodyCamera2(payloadIndexType,pipeline,connectId)
                pipelineMap[connectId]=pipeline
                payloadMap[connectId]=payload
                return payload
            }

            PayloadType.C10 -> {
                val connectId=getConnectId(payloadType,payloadIndexType,"${serverIp.trim()}:${serverPort}")
                payloadMap[connectId]?.let { return it }
                val pipeline=TCPPipeline(serverIp,serverPort, true)
                val payload= C10(payloadIndexType,pipeline,connectId)
                pipelineMap[connectId]=pipeline
                payloadMap[connectId]=payload
                return payload
            }

            PayloadType.C20_CAMERA -> {
                val connectId=getConnectId(payloadType,payloadIndexType,"${serverIp.trim()}:${serverPort}")
                payloadMap[connectId]?.let { return it }
                val pipeline=TCPPipeline(serverIp,serverPort, true)
                val payload=C20Camera(payloadIndexType,pipeline,connectId)
                pipelineMap[connectId]=pipeline
                payloadMap[connectId]=payload
                return payload
            }

            PayloadType.C20_GIMBAL -> {
                val connectId=getConnectId(payloadType,payloadIndexType,"${serverIp.trim()}:${serverPort}")
                payloadMap[connectId]?.let { return it }
                val pipeline=TCPPipeline(serverIp,serverPort, true)
                val payload=C20Gimbal(payloadIndexType,pipeline,connectId)
                pipelineMap[connectId]=pipeline
                payloadMap[connectId]=payload
                return payload
            }

            else -> return null
        }
    }

    /**
     * Serves C20_GIMBAL, C10PRO_CAMERA, C10PRO_GIMBAL, C10PRO, C12 and C12AI over UDP and returns
     * null otherwise. The id suffix is bindPort:remoteIp:remotePort with remoteIp untrimmed, so
     * two calls that differ only in the local bind port get separate pipelines and payloads.
     */
    @Synchronized
    fun getUDPPayload(payloadType: PayloadType, bindPort: Int, remoteIp: String, remotePort: Int): IPayload?{
        val payloadIndexType= PayloadIndexType.UDP
        when(payloadType){
            PayloadType.C20_GIMBAL -> {
                val connectId=getConnectId(payloadType,payloadIndexType,"${bindPort}:${remoteIp}:${remotePort}")
                payloadMap[connectId]?.let { return it }
                // Uses the three-argument UDPPipeline constructor, whereas PipelineManager always
                // passes both filter flags explicitly.
                val pipeline=UDPPipeline(bindPort, remoteIp, remotePort)
                val payload=C20Gimbal(payloadIndexType,pipeline,connectId)
                pipelineMap[connectId]=pipeline
                payloadMap[connectId]=payload
                return payload
            }
            PayloadType.C10PRO_CAMERA -> {
                val connectId=getConnectId(payloadType,payloadIndexType,"${bindPort}:${remoteIp}:${remotePort}")
                payloadMap[connectId]?.let { return it }
                val pipeline=UDPPipeline(bindPort, remoteIp, remotePort)
                val payload=C10ProCamera(payloadIndexType,pipeline,connectId)
                pipelineMap[connectId]=pipeline
                payloadMap[connectId]=payload
                return payload
            }
            PayloadType.C10PRO_GIMBAL -> {
                val connectId=getConnectId(payloadType,payloadIndexType,"${bindPort}:${remoteIp}:${remotePort}")
                payloadMap[connectId]?.let { return it }
                val pipeline=UDPPipeline(bindPort, remoteIp, remotePort)
                val payload=C10ProGimbal(payloadIndexType,pipeline,connectId)
                pipelineMap[connectId]=pipeline
                payloadMap[connectId]=payload
                return payload
            }
            PayloadType.C10PRO -> {
                val connectId=getConnectId(payloadType,payloadIndexType,"${bindPort}:${remoteIp}:${remotePort}")
                payloadMap[connectId]?.let { return it }
                val pipeline=UDPPipeline(bindPort, remoteIp, remotePort)
                val payload=C10Pro(payloadIndexType,pipeline,connectId)
                pipelineMap[connectId]=pipeline
                payloadMap[connectId]=payload
                return payload
            }
            PayloadType.C12 -> {
                val connectId=getConnectId(payloadType,payloadIndexType,"${bindPort}:${remoteIp}:${remotePort}")
                payloadMap[connectId]?.let { return it }
                val pipeline=UDPPipeline(bindPort, remoteIp, remotePort)
                val payload=C12(payloadIndexType,pipeline,connectId)
                pipelineMap[connectId]=pipeline
                payloadMap[connectId]=payload
                return payload
            }
            PayloadType.C12AI -> {
                val connectId=getConnectId(payloadType,payloadIndexType,"${bindPort}:${remoteIp}:${remotePort}")
                payloadMap[connectId]?.let { return it }
                val pipeline=UDPPipeline(bindPort, remoteIp, remotePort)
                val payload=C12AI(payloadIndexType,pipeline,connectId)
                pipelineMap[connectId]=pipeline
                payloadMap[connectId]=payload
                return payload
            }
            else -> return null
        }
    }
}
