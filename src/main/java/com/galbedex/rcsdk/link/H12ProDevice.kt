package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.connection.PipelineStore
import com.galbedex.rcsdk.connection.RcPort
import com.galbedex.rcsdk.request.DefaultConfig

/**
 * H12Pro: RC frames on /dev/ttyHS1, AT text to the RC-side radio on /dev/ttyHS0 and to the sky
 * side over TCP.
 */
internal class H12ProDevice : RadioLinkDevice(
    PipelineStore.createKey(DefaultConfig.hs1PortPathAlt, DefaultConfig.hs1BaudRateAlt),
    PipelineStore.createKey(DefaultConfig.hs0PortPath, DefaultConfig.hs0BaudRate),
    RcPort(DefaultConfig.h12ProAirRadioAddress, DefaultConfig.h12ProAirRadioPort, false)
)
