/*
 * Inherits everything from ThreeBodyCamera, both cores and all button handling, and differs only
 * in the PayloadType it reports.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.pipeline.Pipeline

/**
 * [com.galbedex.rcsdk.common.payload.PayloadType.THREE_BODY_CAMERA2]: the three-body camera
 * reached over TCP; same camera and gimbal as ThreeBodyCamera.
 */
class ThreeBodyCamera2(
    payloadIndexType: PayloadIndexType, pipeline: Pipeline, connectId: String
) : ThreeBodyCamera(payloadIndexType, pipeline, connectId) {

    override fun getPayloadType(): PayloadType {
        return PayloadType.THREE_BODY_CAMERA2
    }
}
