/*
 * Reuses C10 unchanged, including the AT client, button handling and local recording flag, and
 * reports only a different PayloadType.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.pipeline.Pipeline

/**
 * [com.galbedex.rcsdk.common.payload.PayloadType.C20_CAMERA], C20相机 over TCP, partner of
 * C20Gimbal: a T31 camera speaking the AT+ commands, the same camera as C10.
 */
class C20Camera(
    payloadIndexType: PayloadIndexType, pipeline: Pipeline, connectId: String
) : C10(payloadIndexType, pipeline, connectId) {

    /**
     * The only behaviour that differs from C10.
     */
    override fun getPayloadType(): PayloadType {
        return PayloadType.C20_CAMERA
    }
}
