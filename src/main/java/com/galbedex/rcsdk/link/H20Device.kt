package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.connection.PipelineStore
import com.galbedex.rcsdk.connection.RcPort
import com.galbedex.rcsdk.request.DefaultConfig

/**
 * H20: RC frames on /dev/ttyMSM1, AT text to the RC-side radio on /dev/ttyMSM2 (both at 115200)
 * and to the sky side over TCP.
 */
internal class H20Device : RadioLinkDevice(
    PipelineStore.createKey(DefaultConfig.msm1PortPathAlt, DefaultConfig.msm1BaudRateAlt),
    PipelineStore.createKey(DefaultConfig.msm2PortPathAlt, DefaultConfig.msm2BaudRateAlt),
    RcPort(DefaultConfig.h20AirRadioAddress, DefaultConfig.h20AirRadioPort, false)
)
