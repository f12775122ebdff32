/*
 * Data record for one request: id, Link, RequestType and a Runnable.
 */
package com.galbedex.rcsdk.request

import com.galbedex.rcsdk.link2.Link

internal data class RequestKey(
    val keyId: String,
    val keyCall: Link,
    val requestType: RequestType,
    val exec: Runnable
)
