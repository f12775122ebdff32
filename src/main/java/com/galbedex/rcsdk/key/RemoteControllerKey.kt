/*
 * Declares remote-controller properties as KeyInfo descriptors whose codecs come from the rccodec
 * package. Most keys go through RcLink. KeyChannelSettings uses LegacyRcLink, live H16 channels
 * use Rc2Link, model and version use RcInfoLink, and the pairing request goes to LinkRouter.
 * Builder flags mark each key as readable, writable, listenable or, for pairing, an action. Every
 * key passes null params and checksumNA = true.
 */
package com.galbedex.rcsdk.key

import com.galbedex.rcsdk.common.EmptyMsg
import com.galbedex.rcsdk.common.remotecontroller.ChannelSettings
import com.galbedex.rcsdk.common.remotecontroller.CoachMode
import com.galbedex.rcsdk.common.remotecontroller.ControlMode
import com.galbedex.rcsdk.common.remotecontroller.H12ChannelSettings
import com.galbedex.rcsdk.key.info.KeyInfo
import com.galbedex.rcsdk.rccodec.ChannelSettingsCodec
import com.galbedex.rcsdk.rccodec.ChannelsDecoder
import com.galbedex.rcsdk.rccodec.CoachModeDecoder
import com.galbedex.rcsdk.rccodec.ControlModeDecoder
import com.galbedex.rcsdk.rccodec.CustomDataDecoder
import com.galbedex.rcsdk.rccodec.H12ChannelSettingsDecoder
import com.galbedex.rcsdk.rccodec.H16ChannelsDecoder
import com.galbedex.rcsdk.rccodec.ModelDecoder
import com.galbedex.rcsdk.rccodec.ResetCodec
import com.galbedex.rcsdk.rccodec.StringCodec
import com.galbedex.rcsdk.rccodec.VersionCodec
import com.galbedex.rcsdk.link2.LegacyRcLink
import com.galbedex.rcsdk.link2.LinkRouter
import com.galbedex.rcsdk.link2.RcLink
import com.galbedex.rcsdk.link2.Rc2Link
import com.galbedex.rcsdk.link2.RcInfoLink

// 遥控属性

object RemoteControllerKey {

    /**
     * Settable and gettable through RcLink, like KeyCoachMode and KeyCustomData, each with its own
     * rccodec codec.
     */
    val KeyControlMode: KeyInfo<ControlMode> = KeyInfo.Builder<ControlMode>()
        .setSettable(true)
        .setGettable(true)
        .build(
            keyName = "RemoteControllerKey_KeyControlMode",
            codec = ControlModeDecoder(),
            target = RcLink::class.java,
            params = null,
            checksumNA = true
        )

    /**
     * A separate H12ChannelSettings type and decoder, routed to RcLink rather than the
     * LegacyRcLink used by KeyChannelSettings; picking the wrong one of the two keys sends the
     * settings to a different link.
     */
    val KeyH12ChannelSettings: KeyInfo<H12ChannelSettings> = KeyInfo.Builder<H12ChannelSettings>()
        .setSettable(true)
        .setGettable(true)
        .build(
            keyName = "RemoteControllerKey_KeyH12ChannelSettings",
            codec = H12ChannelSettingsDecoder(),
            target = RcLink::class.java,
            params = null,
            checksumNA = true
        )

    /**
     * The only key on LegacyRcLink; ChannelSettingsCodec handles its ChannelSettings value in both
     * the get and set direction.
     */
    val KeyChannelSettings: KeyInfo<ChannelSettings> = KeyInfo.Builder<ChannelSettings>()
        .setSettable(true)
        .setGettable(true)
        .build(
            keyName = "RemoteControllerKey_KeyChannelSettings",
            codec = ChannelSettingsCodec(),
            target = LegacyRcLink::class.java,
            params = null,
            checksumNA = true
        )

    /**
     * An action, not a property: it is neither gettable nor settable, carries an EmptyMsg, and
     * goes to LinkRouter with ResetCodec as its codec.
     */
    val KeyRequestPairing: KeyInfo<EmptyMsg> = KeyInfo.Builder<EmptyMsg>()
        .setActionable(true)
        .build(
            keyName = "RemoteControllerKey_KeyRequestPairing",
            codec = ResetCodec(),
            target = LinkRouter::class.java,
            params = null,
            checksumNA = true
        )

    /**
     * This StringCodec comes from rccodec, not the command2 StringCodec used in AirLinkKey.
     */
    val KeySerialNumber: KeyInfo<String> = KeyInfo.Builder<String>()
        .setGettable(true)
        .build(
            keyName = "RemoteControllerKey_KeySerialNumber",
            codec = StringCodec(),
            target = RcLink::class.java,
            params = null,
            checksumNA = true
        )

    /**
     * Read with a get on RcLink, whereas KeyH16Channels delivers the same IntArray type only to
     * listeners on Rc2Link, using H16ChannelsDecoder.
     */
    val KeyChannels: KeyInfo<IntArray> = KeyInfo.Builder<IntArray>()
        .setGettable(true)
        .build(
            keyName = "RemoteControllerKey_KeyChannels",
            codec = ChannelsDecoder(),
            target = RcLink::class.java,
            params = null,
            checksumNA = true
        )

    //h16 遥控通道
    val KeyH16Channels: KeyInfo<IntArray> = KeyInfo.Builder<IntArray>()
        .setListenable(true)
        .build(
            keyName = "RemoteControllerKey_KeyH16Channels",
            codec = H16ChannelsDecoder(),
            target = Rc2Link::class.java,
            params = null,
            checksumNA = true
        )

    /**
     * Readable and writable through RcLink like KeyControlMode, with CoachModeDecoder as its
     * codec.
     */
    val KeyCoachMode: KeyInfo<CoachMode> = KeyInfo.Builder<CoachMode>()
        .setSettable(true)
        .setGettable(true)
        .build(
            keyName = "RemoteControllerKey_KeyCoachMode",
            codec = CoachModeDecoder(),
            target = RcLink::class.java,
            params = null,
            checksumNA = true
        )


    /**
     * Carries raw bytes in both directions through RcLink; CustomDataDecoder is the codec, and no
     * params or typed model give the payload a structure.
     */
    val KeyCustomData: KeyInfo<ByteArray> = KeyInfo.Builder<ByteArray>()
        .setGettable(true)
        .setSettable(true)
        .build(
            keyName = "RemoteControllerKey_KeyCustomData",
            codec = CustomDataDecoder(),
            target = RcLink::class.java,
            params = null,
            checksumNA = true
        )


    //相关型号
    val KeyModel: KeyInfo<String> = KeyInfo.Builder<String>()
        .setGettable(true)
        .build(
            keyName = "RemoteControllerKey_KeyModel",
            codec = ModelDecoder(),
            target = RcInfoLink::class.java,
            params = null,
            checksumNA = true
        )

    //遥控器版本号
    val KeyVersion: KeyInfo<String> = KeyInfo.Builder<String>()
        .setGettable(true)
        .build(
            keyName = "RemoteControllerKey_KeyVersion",
            codec = VersionCodec(),
            target = RcInfoLink::class.java,
            params = null,
            checksumNA = true
        )
}
