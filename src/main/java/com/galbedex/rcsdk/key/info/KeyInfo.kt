/*
 * Describes one key: its id, value codec, the link class and string arguments used to send it,
 * checksumNA, allowed tags, and which of get, set, action and listen it supports. Instances come
 * only from Builder, which holds the four flags and takes everything else in build.
 */
package com.galbedex.rcsdk.key.info

import com.galbedex.rcsdk.codec.ParamCodec

/**
 * One key: its name, the codec for its value, and the Link class a request is sent through.
 * KeyManager builds a new link per request from keyCallClass, passing keyCallArgs as String
 * constructor arguments.
 */
class KeyInfo<T> private constructor(
    val keyId: String,
    val converter: ParamCodec<T>,
    val keyCallClass: Class<*>,
    val keyCallArgs: Array<String>?,
    val checksumNA: Boolean,
    /**
     * Null opens the key to every connection; an empty array to none.
     */
    val allowedTags: Array<String>?,
    val canGet: Boolean,
    val canSet: Boolean,
    val canAction: Boolean,
    val canListen: Boolean
) {

    /**
     * Every operation is off until its setter turns it on.
     */
    class Builder<T> {
        /**
         * build reads these fields each time it is called, so one Builder can produce several
         * KeyInfo objects that share the same flags.
         */
        private var settable = false
        private var gettable = false
        private var actionable = false
        private var listenable = false

        fun setSettable(settable: Boolean): Builder<T> {
            this.settable = settable
            return this
        }

        fun setGettable(gettable: Boolean): Builder<T> {
            this.gettable = gettable
            return this
        }

        fun setActionable(actionable: Boolean): Builder<T> {
            this.actionable = actionable
            return this
        }

        fun setListenable(listenable: Boolean): Builder<T> {
            this.listenable = listenable
            return this
        }

        // keyName becomes the keyId that requests and listeners are queued under
        fun build(
            keyName: String,
            codec: ParamCodec<T>,
            target: Class<*>,
            params: Array<String>?,
            checksumNA: Boolean,
            allowedTags: Array<String>? = null
        ): KeyInfo<T> {
            // The arguments are positional: gettable goes to canGet and settable to canSet, so
            // swapping them would swap the two permissions.
            return KeyInfo(
                keyName, codec, target, params, checksumNA, allowedTags,
                gettable, settable, actionable, listenable
            )
        }
    }
}
