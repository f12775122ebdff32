/*
 * Describes air-link and radio-link properties as KeyInfo descriptors held in one object, which
 * are created when the object is first used. Each descriptor ties a value type to a codec, a
 * target link class and optional params. Its builder flags say whether the key can be read,
 * written or listened to. Keys for the same hardware family often share a link class and differ
 * only in codec or params. Every keyName repeats the object and property name, and every key
 * passes checksumNA = true.
 */
package com.galbedex.rcsdk.key

import com.galbedex.rcsdk.command2.BandwidthCodec
import com.galbedex.rcsdk.command2.H20UartBaudRateCodec
import com.galbedex.rcsdk.command2.H30UartBaudRateCodec
import com.galbedex.rcsdk.command2.IntegerCodec
import com.galbedex.rcsdk.command2.IntegerTextCodec
import com.galbedex.rcsdk.command2.JsonUartBaudRateCodec
import com.galbedex.rcsdk.command2.LostSbusCodec
import com.galbedex.rcsdk.command2.ReceiverOptionsCodec
import com.galbedex.rcsdk.command2.StringCodec
import com.galbedex.rcsdk.command2.UartBaudRateCodec
import com.galbedex.rcsdk.common.airlink.Bandwidth
import com.galbedex.rcsdk.common.airlink.H20UartBaudRate
import com.galbedex.rcsdk.common.airlink.H30UartBaudRate
import com.galbedex.rcsdk.common.airlink.LostSBUSValues
import com.galbedex.rcsdk.common.airlink.ReceiverOptions
import com.galbedex.rcsdk.common.airlink.UartBaudRate
import com.galbedex.rcsdk.key.info.KeyInfo
import com.galbedex.rcsdk.link2.AtLink
import com.galbedex.rcsdk.link2.AtParamLink
import com.galbedex.rcsdk.link2.AtParamRcLink
import com.galbedex.rcsdk.link2.ControllerSignalLink
import com.galbedex.rcsdk.link2.H30UartLink
import com.galbedex.rcsdk.link2.Rc2SignalLink
import com.galbedex.rcsdk.link2.RcLinkSlow
import com.galbedex.rcsdk.link2.SignalQualityReceiver
import com.galbedex.rcsdk.link2.UartBaudrateLink

//航图传相关属性

object AirLinkKey {

    /**
     * Readable and writable through AtLink with param "1", the same link and param as
     * KeyLostSBUSValues, so the two keys differ only in codec and value type.
     */
    val KeyUart0BaudRate: KeyInfo<UartBaudRate> = KeyInfo.Builder<UartBaudRate>()
        .setSettable(true)
        .setGettable(true)
        .build(
            keyName = "AirLinkKey_KeyUart0BaudRate",
            codec = JsonUartBaudRateCodec(),
            target = AtLink::class.java,
            params = arrayOf("1"),
            checksumNA = true
        )

    /**
     * Shares AtLink and param "1" with KeyUart0BaudRate; LostSbusCodec is what handles the
     * LostSBUSValues type.
     */
    val KeyLostSBUSValues: KeyInfo<LostSBUSValues> = KeyInfo.Builder<LostSBUSValues>()
        .setSettable(true)
        .setGettable(true)
        .build(
            keyName = "AirLinkKey_KeyLostSBUSValues",
            codec = LostSbusCodec(),
            target = AtLink::class.java,
            params = arrayOf("1"),
            checksumNA = true
        )

    /**
     * Listen-only, with no params; both deprecated per-model signal keys below name this key as
     * their replacement, and IntegerTextCodec produces the Int value.
     */
    val KeySignalQuality: KeyInfo<Int> = KeyInfo.Builder<Int>()
        .setListenable(true)
        .build(
            keyName = "AirLinkKey_KeySignalQuality",
            codec = IntegerTextCodec(),
            target = SignalQualityReceiver::class.java,
            params = null,
            checksumNA = true
        )

    // H12信号质量
    val KeyH12SignalQuality: KeyInfo<Int> = KeyInfo.Builder<Int>()
        .setGettable(true)
        .build(
            keyName = "AirLinkKey_KeyH12SignalQuality",
            codec = IntegerCodec(),
            target = RcLinkSlow::class.java,
            params = null,
            checksumNA = true
        )

    /**
     * Uses RcLinkSlow, the same link as the read-only KeyH12SignalQuality, but this key can also
     * be written.
     */
    val KeyReceiverOptions: KeyInfo<ReceiverOptions> = KeyInfo.Builder<ReceiverOptions>()
        .setSettable(true)
        .setGettable(true)
        .build(
            keyName = "AirLinkKey_KeyReceiverOptions",
            codec = ReceiverOptionsCodec(),
            target = RcLinkSlow::class.java,
            params = null,
            checksumNA = true
        )

    /**
     * The codec's uart argument is one more than the index in the key name: Uart0 passes uart = 1
     * and Uart1 passes uart = 2, both on UartBaudrateLink with no params. The H20 pair below
     * passes 0 and 1 instead.
     */
    val KeyH16Uart0BaudRate: KeyInfo<UartBaudRate> = KeyInfo.Builder<UartBaudRate>()
        .setSettable(true)
        .setGettable(true)
        .build(
            keyName = "AirLinkKey_KeyH16Uart0BaudRate",
            codec = UartBaudRateCodec(uart = 1),
            target = UartBaudrateLink::class.java,
            params = null,
            checksumNA = true
        )

    /**
     * Only the codec's uart value of 2 sets this key apart from KeyH16Uart0BaudRate.
     */
    val KeyH16Uart1BaudRate: KeyInfo<UartBaudRate> = KeyInfo.Builder<UartBaudRate>()
        .setSettable(true)
        .setGettable(true)
        .build(
            keyName = "AirLinkKey_KeyH16Uart1BaudRate",
            codec = UartBaudRateCodec(uart = 2),
            target = UartBaudrateLink::class.java,
            params = null,
            checksumNA = true
        )

    /**
     * Shares ControllerSignalLink with KeyH16RawSignalQuality. The two differ in params ("0" here,
     * "1" there) and in codec, since this one parses an Int with IntegerTextCodec.
     */
    @Deprecated(message = "使用KeySignalQuality代替")
    val KeyH16SignalQuality: KeyInfo<Int> = KeyInfo.Builder<Int>()
        .setListenable(true)
        .build(
            keyName = "AirLinkKey_KeyH16SignalQuality",
            codec = IntegerTextCodec(),
            target = ControllerSignalLink::class.java,
            params = arrayOf("0"),
            checksumNA = true
        )

    /**
     * Uses param "1" where the deprecated key uses "0"; StringCodec keeps the value as a String
     * instead of parsing it to an Int.
     */
    val KeyH16RawSignalQuality: KeyInfo<String> = KeyInfo.Builder<String>()
        .setListenable(true)
        .build(
            keyName = "AirLinkKey_KeyH16RawSignalQuality",
            codec = StringCodec(),
            target = ControllerSignalLink::class.java,
            params = arrayOf("1"),
            checksumNA = true
        )


    // H30 属性

    /**
     * Listens through Rc2SignalLink, which scores the radio's RC2 signal reports. AirlinkSkyLink
     * passes on whole RC frames, which IntegerTextCodec can only read as 0.
     */
    @Deprecated(message = "使用KeySignalQuality代替")
    val KeyH30SignalQuality: KeyInfo<Int> = KeyInfo.Builder<Int>()
        .setListenable(true)
        .build(
            keyName = "AirLinkKey_KeyH30SignalQuality",
            codec = IntegerTextCodec(),
            target = Rc2SignalLink::class.java,
            params = null,
            checksumNA = true
        )


    /**
     * The only key on H30UartLink; it carries a single H30UartBaudRate with no uart index, unlike
     * the H16 and H20 pairs.
     */
    val KeyH30UartBaudRate: KeyInfo<H30UartBaudRate> = KeyInfo.Builder<H30UartBaudRate>()
        .setSettable(true)
        .setGettable(true)
        .build(
            keyName = "AirLinkKey_KeyH30UartBaudRate",
            codec = H30UartBaudRateCodec(),
            target = H30UartLink::class.java,
            params = null,
            checksumNA = true
        )


    // H20 属性


    // H20 Uart0波特率
    val KeyH20Uart0BaudRate: KeyInfo<H20UartBaudRate> = KeyInfo.Builder<H20UartBaudRate>()
        .setSettable(true)
        .setGettable(true)
        .build(
            keyName = "AirLinkKey_KeyH20Uart0BaudRate",
            codec = H20UartBaudRateCodec(uart = 0),
            target = AtParamLink::class.java,
            params = null,
            checksumNA = true
        )


    // H20 Uart1波特率
    val KeyH20Uart1BaudRate: KeyInfo<H20UartBaudRate> = KeyInfo.Builder<H20UartBaudRate>()
        .setSettable(true)
        .setGettable(true)
        .build(
            keyName = "AirLinkKey_KeyH20Uart1BaudRate",
            codec = H20UartBaudRateCodec(uart = 1),
            target = AtParamLink::class.java,
            params = null,
            checksumNA = true
        )

    // H20 带宽设置
    val KeyH20Bandwidth: KeyInfo<Bandwidth> = KeyInfo.Builder<Bandwidth>()
        .setSettable(true)
        .setGettable(true)
        .build(
            keyName = "AirLinkKey_KeyH20Bandwidth",
            codec = BandwidthCodec(),
            target = AtParamRcLink::class.java,
            params = null,
            checksumNA = true
        )

}
