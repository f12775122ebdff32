/*
 * Defines the string keys that name remote controller and air link parameters. Each value is a
 * category prefix (InternalKey_, RemoteControllerKey_ or AirLinkKey_), an underscore, then a name
 * starting with Key. Being const vals, they can be used in when branches and annotations. The
 * model-specific variants carry H12, H16, H20 or H30 inside the string, so they never equal the
 * generic key.
 */
package com.galbedex.rcsdk.keys

/**
 * Lookup keys for remote controller and air link parameters.
 */
object Keys {
    /**
     * The InternalKey_ prefix keeps this distinct from RC_SERIAL_NUMBER, even though both end in
     * KeySerialNumber.
     */
    const val INTERNAL_SERIAL_NUMBER = "InternalKey_KeySerialNumber"

    // RemoteController Configuration
    const val RC_CONTROL_MODE = "RemoteControllerKey_KeyControlMode"
    const val RC_CHANNEL_SETTINGS = "RemoteControllerKey_KeyChannelSettings"
    const val RC_H12_CHANNEL_SETTINGS = "RemoteControllerKey_KeyH12ChannelSettings"
    const val RC_REQUEST_PAIRING = "RemoteControllerKey_KeyRequestPairing"
    const val RC_SERIAL_NUMBER = "RemoteControllerKey_KeySerialNumber"
    const val RC_CHANNELS = "RemoteControllerKey_KeyChannels"
    const val RC_H16_CHANNELS = "RemoteControllerKey_KeyH16Channels"
    const val RC_COACH_MODE = "RemoteControllerKey_KeyCoachMode"
    const val RC_CUSTOM_DATA = "RemoteControllerKey_KeyCustomData"
    const val RC_MODEL = "RemoteControllerKey_KeyModel"
    const val RC_VERSION = "RemoteControllerKey_KeyVersion"

    // AirLink SignalQuality\Parameter
    const val AIR_LINK_UART0_BAUD_RATE = "AirLinkKey_KeyUart0BaudRate"
    const val AIR_LINK_LOST_SBUS_VALUES = "AirLinkKey_KeyLostSBUSValues"
    const val AIR_LINK_SIGNAL_QUALITY = "AirLinkKey_KeySignalQuality"
    const val AIR_LINK_H12_SIGNAL_QUALITY = "AirLinkKey_KeyH12SignalQuality"
    const val AIR_LINK_H16_SIGNAL_QUALITY = "AirLinkKey_KeyH16SignalQuality"
    const val AIR_LINK_H16_RAW_SIGNAL_QUALITY = "AirLinkKey_KeyH16RawSignalQuality"
    const val AIR_LINK_H30_SIGNAL_QUALITY = "AirLinkKey_KeyH30SignalQuality"
    const val AIR_LINK_RECEIVER_OPTIONS = "AirLinkKey_KeyReceiverOptions"
    const val AIR_LINK_H16_UART0_BAUD_RATE = "AirLinkKey_KeyH16Uart0BaudRate"
    const val AIR_LINK_H16_UART1_BAUD_RATE = "AirLinkKey_KeyH16Uart1BaudRate"
    const val AIR_LINK_H30_UART_BAUD_RATE = "AirLinkKey_KeyH30UartBaudRate"
    const val AIR_LINK_H20_UART0_BAUD_RATE = "AirLinkKey_KeyH20Uart0BaudRate"
    const val AIR_LINK_H20_UART1_BAUD_RATE = "AirLinkKey_KeyH20Uart1BaudRate"
    const val AIR_LINK_H20_BANDWIDTH = "AirLinkKey_KeyH20Bandwidth"
}
