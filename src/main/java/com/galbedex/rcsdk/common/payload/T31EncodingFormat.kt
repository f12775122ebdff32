/*
 * The codec of T31VideoConfig; it mirrors VideoEncoding's constants one for one.
 */
package com.galbedex.rcsdk.common.payload

enum class T31EncodingFormat {
    UNKNOWN,
    H264,
    H265
}
