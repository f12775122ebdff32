/*
 * Declares one key, InternalKeySerialNumber, that can be read and listened to. It carries a
 * String, is encoded with StringCodec and is bound to RcLink, and the builder also gets an array
 * of two package names.
 */
package com.galbedex.rcsdk.internal

import com.galbedex.rcsdk.rccodec.StringCodec
import com.galbedex.rcsdk.key.info.KeyInfo
import com.galbedex.rcsdk.link2.RcLink

/**
 * Internal KEY.
 */
object InternalKey {

    val keySerialNumber: KeyInfo<String> = KeyInfo.Builder<String>()
        .setGettable(true)
        .setListenable(true)
        .build(
            "InternalKey_KeySerialNumber",
            StringCodec(),
            RcLink::class.java,
            null,
            true,
            arrayOf("com.galbedex.rctool", "com.galbedex.rctool.debug")
        )
}
