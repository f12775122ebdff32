/*
 * Holds fixed device settings as private constants and exposes each through a read-only getter:
 * serial device paths and baud rates, network ports, device IP addresses, credentials,
 * frame-prefix bytes, parser state codes and signal ranges. Device addresses pass through deviceIp
 * on every read, so a system property can redirect them at runtime; the loopback address and all
 * other values come straight from the constants. The byte-array getters return the same array
 * instances held by the object, so every caller shares them. FrameDecoder reads the state codes
 * and packetPrefix from here while it parses.
 */
package com.galbedex.rcsdk.request

object DefaultConfig {
    // -------------------------- 常量定义区 --------------------------
    // FrameDecoder 解析状态
    private const val STATE_FIND_PREFIX = 0

    // 串口设备路径与波特率
    private const val HS1_PORT_PATH = "/dev/ttyHS1"
    /**
     * HS1 runs at 921600 baud, eight times the 115200 of HS0.
     */
    private const val HS1_BAUD_RATE = 921600
    private const val HS0_PORT_PATH = "/dev/ttyHS0"
    private const val HS0_BAUD_RATE = 115200
    /**
     * The ALT pair repeats the HS1 path and rate, so hs1PortPathAlt and hs1PortPath return equal
     * values, as do the two baud getters.
     */
    private const val HS1_PORT_PATH_ALT = "/dev/ttyHS1"
    private const val HS1_BAUD_RATE_ALT = 921600
    /**
     * MSM1 runs at 57600 here but at 115200 in its ALT entry, which uses the same path.
     */
    private const val MSM1_PORT_PATH = "/dev/ttyMSM1"
    private const val MSM1_BAUD_RATE = 57600
    private const val MSM2_PORT_PATH = "/dev/ttyMSM2"
    private const val MSM2_BAUD_RATE = 115200
    private const val MSM1_PORT_PATH_ALT = "/dev/ttyMSM1"
    private const val MSM1_BAUD_RATE_ALT = 115200
    /**
     * The MSM2 ALT entry repeats the primary MSM2 path and rate.
     */
    private const val MSM2_PORT_PATH_ALT = "/dev/ttyMSM2"
    private const val MSM2_BAUD_RATE_ALT = 115200

    // 端口
    private const val H12PRO_UART_BIND_PORT = 14550
    /**
     * The H12PRO bind port and peer port are both 14550.
     */
    private const val H12PRO_UART_PORT = 14550
    /**
     * For H16 the bind and peer ports differ by one: 14551/14552 on UART0 and 13551/13552 on
     * UART1.
     */
    private const val H16_UART0_BIND_PORT = 14551
    private const val H16_UART0_PORT = 14552
    private const val H16_UART1_BIND_PORT = 13551
    private const val H16_UART1_PORT = 13552
    private const val H30_UART0_PORT = 14550
    private const val H30_UART1_PORT = 14551
    /**
     * The H20 bind ports equal its peer ports, and they are the same numbers H30 uses.
     */
    private const val H20_UART1_PORT = 14551
    private const val H20_UART0_PORT = 14550
    private const val H20_UART1_BIND_PORT = 14551
    private const val H20_UART0_BIND_PORT = 14550

    // 端口
    private const val H12PRO_AIR_RADIO_PORT = 12580
    /**
     * Four constants share 12580, and AT_PRIMARY_PORT and H20_AIR_RADIO_PORT share 5051; each has
     * its own getter, so changing one leaves the others as they are.
     */
    private const val TCP_PORT_B = 12580
    private const val AT_SECONDARY_PORT = 12580
    private const val T31_UPGRADE_PORT = 12580
    private const val AT_PRIMARY_PORT = 5051
    private const val H20_AIR_RADIO_PORT = 5051

    // IP地址
    private const val H12PRO_UART_ADDRESS = "192.168.144.10"
    private const val IP_ADDRESS_B = "192.168.144.11"
    private const val H12PRO_AIR_RADIO_ADDRESS = "192.168.144.10"
    private const val LOOPBACK_ADDRESS = "127.0.0.1" // 本地回环
    /**
     * Several names share one address: .66 for AT primary and H20 air radio, .101 for the H30 and
     * H20 UART and the H30 sky link, .10 for both H12PRO entries and AT secondary.
     */
    private const val AT_PRIMARY_ADDRESS = "192.168.144.66"
    private const val AT_SECONDARY_ADDRESS = "192.168.144.10"
    private const val H30_SKY_LINK_ADDRESS = "192.168.144.101"
    private const val H30_UART_ADDRESS = "192.168.144.101"
    private const val H20_AIR_RADIO_ADDRESS = "192.168.144.66"
    private const val H20_UART_ADDRESS = "192.168.144.101"

    // 端口号
    private const val H30_SKY_LINK_PORT = 1901

    // 密钥/密码
    private const val DEFAULT_LINK_KEY = "YOUR_SECRET_KEY"
    private const val ADMIN_PASSWORD = "YOUR_ADMIN_PASSWORD"
    /**
     * Holds the same text as ADMIN_PASSWORD; each has its own getter.
     */
    private const val ADMIN_PASSWORD_COPY = "YOUR_ADMIN_PASSWORD"

    // 消息前缀/编码相关
    private const val VENDOR_PREFIX = "examplevendor:" // 字符串前缀
    private val VENDOR_PREFIX_BYTES = VENDOR_PREFIX.toByteArray() // UTF-8编码字节
    /**
     * Like VENDOR_PREFIX_BYTES, this is encoded once when the object initializes, and its getter
     * hands out that one array.
     */
    private val BRAND_PREFIX_BYTES = "EXAMPLEBRAND:".toByteArray()
    /**
     * FrameDecoder's prefix search compares incoming bytes with these entries one position at a
     * time and needs all 15 in a row before it reads a command byte.
     */
    private val VENDOR_PREFIX_CODES = byteArrayOf(
        102, 101, 110, 103, 121, 105, 110, 103, 100, 105, 97, 110, 122, 105, 58
    )
    /**
     * FrameDecoder uses 0, 10 and 20 as parser states. 0 searches for the prefix, 10 expects the
     * command byte and 20 expects the payload length, so the three values must stay distinct.
     */
    private const val STATE_READ_COMMAND = 10
    private const val STATE_READ_LENGTH = 20
    /**
     * 21 is the standard FTP control port.
     */
    private const val FTP_PORT = 21

    // 系统/文件相关
    private const val ROOT_USER = "root"
    private const val FTP_PASSWORD = "YOUR_FTP_PASSWORD"
    private const val UPGRADE_FILE_NAME = "upgrade.pkg" // 升级文件

    // 应用/终端名称
    private const val UART0_APP_NAME = "uart0app"
    private const val UART3_APP_NAME = "uart3app"
    private const val UART3_ENDPOINT_NAME = "uart3endpoint"

    // 信号范围
    private const val H16_SIGNAL_RANGE_END = 135
    private const val H16_SIGNAL_RANGE_START = 105
    private const val H20_SIGNAL_RANGE_END = 130
    private const val H20_SIGNAL_RANGE_START = 96

    // 字节范围
    private const val MAX_BYTE = 127
    /**
     * The pair is symmetric around zero, -127..127.
     */
    private const val MIN_BYTE = -127

    // -------------------------- 公共访问属性区 --------------------------
    // 按常量所属类型排序，便于快速定位

    // 1. FrameDecoder 解析状态
    val stateFindPrefix: Int get() = STATE_FIND_PREFIX

    // 2. 串口设备
    val hs1PortPath: String get() = HS1_PORT_PATH
    val hs1BaudRate: Int get() = HS1_BAUD_RATE
    val hs0PortPath: String get() = HS0_PORT_PATH
    val hs0BaudRate: Int get() = HS0_BAUD_RATE
    val hs1PortPathAlt: String get() = HS1_PORT_PATH_ALT
    val hs1BaudRateAlt: Int get() = HS1_BAUD_RATE_ALT
    val msm1PortPath: String get() = MSM1_PORT_PATH
    val msm1BaudRate: Int get() = MSM1_BAUD_RATE
    val msm2PortPath: String get() = MSM2_PORT_PATH
    val msm2BaudRate: Int get() = MSM2_BAUD_RATE
    val msm1PortPathAlt: String get() = MSM1_PORT_PATH_ALT
    val msm1BaudRateAlt: Int get() = MSM1_BAUD_RATE_ALT
    val msm2PortPathAlt: String get() = MSM2_PORT_PATH_ALT
    val msm2BaudRateAlt: Int get() = MSM2_BAUD_RATE_ALT

    // 3. 端口
    val h12ProUartBindPort: Int get() = H12PRO_UART_BIND_PORT
    val h12ProUartPort: Int get() = H12PRO_UART_PORT
    val h16Uart0BindPort: Int get() = H16_UART0_BIND_PORT
    val h16Uart0Port: Int get() = H16_UART0_PORT
    val h16Uart1BindPort: Int get() = H16_UART1_BIND_PORT
    val h16Uart1Port: Int get() = H16_UART1_PORT
    val h30Uart0Port: Int get() = H30_UART0_PORT
    val h30Uart1Port: Int get() = H30_UART1_PORT
    val h20Uart1Port: Int get() = H20_UART1_PORT
    val h20Uart0Port: Int get() = H20_UART0_PORT
    val h20Uart1BindPort: Int get() = H20_UART1_BIND_PORT
    val h20Uart0BindPort: Int get() = H20_UART0_BIND_PORT

    // 4. 端口
    val h12ProAirRadioPort: Int get() = H12PRO_AIR_RADIO_PORT
    val tcpPortB: Int get() = TCP_PORT_B
    val atSecondaryPort: Int get() = AT_SECONDARY_PORT
    val t31UpgradePort: Int get() = T31_UPGRADE_PORT
    val atPrimaryPort: Int get() = AT_PRIMARY_PORT
    val h20AirRadioPort: Int get() = H20_AIR_RADIO_PORT

    // 5. IP地址
    /**
     * The Java system property rcsdk.deviceHost, when set, replaces every device address below,
     * e.g. 127.0.0.2 to reach device stand-ins on this machine. The loopback address stays.
     */
    const val DEVICE_HOST_PROPERTY = "rcsdk.deviceHost"
    /**
     * The property is read on every call, so setting or clearing it at runtime affects the next
     * getter access; only a null result falls back to ip.
     */
    private fun deviceIp(ip: String): String = System.getProperty(DEVICE_HOST_PROPERTY) ?: ip

    val h12ProUartAddress: String get() = deviceIp(H12PRO_UART_ADDRESS)
    val ipAddressB: String get() = deviceIp(IP_ADDRESS_B)
    val h12ProAirRadioAddress: String get() = deviceIp(H12PRO_AIR_RADIO_ADDRESS)
    val loopbackAddress: String get() = LOOPBACK_ADDRESS
    val atPrimaryAddress: String get() = deviceIp(AT_PRIMARY_ADDRESS)
    val atSecondaryAddress: String get() = deviceIp(AT_SECONDARY_ADDRESS)
    val h30UartAddress: String get() = deviceIp(H30_UART_ADDRESS)
    val h20AirRadioAddress: String get() = deviceIp(H20_AIR_RADIO_ADDRESS)
    val h20UartAddress: String get() = deviceIp(H20_UART_ADDRESS)
    /** Address of the sky side's UDP link (H30). */
    val h30SkyLinkAddress: String get() = deviceIp(H30_SKY_LINK_ADDRESS)

    // 6. 端口号
    val h30SkyLinkPort: Int get() = H30_SKY_LINK_PORT

    // 7. 密钥/密码
    val defaultLinkKey: String get() = DEFAULT_LINK_KEY
    val adminPassword: String get() = ADMIN_PASSWORD
    val adminPasswordCopy: String get() = ADMIN_PASSWORD_COPY

    // 8. 消息前缀/编码
    val vendorPrefix: String get() = VENDOR_PREFIX
    /**
     * Returns the array built at initialization, not a copy; writes through it change it for every
     * caller.
     */
    val vendorPrefixBytes: ByteArray get() = VENDOR_PREFIX_BYTES
    val brandPrefixBytes: ByteArray get() = BRAND_PREFIX_BYTES
    /**
     * The frame prefix that FrameDecoder matches. Replies are indexed at [size], so this is the
     * 15-byte table, not vendorPrefixBytes. This array is shared and mutable, so writing into it
     * changes what FrameDecoder accepts as a frame prefix.
     */
    val packetPrefix: ByteArray get() = VENDOR_PREFIX_CODES
    val stateReadCommand: Int get() = STATE_READ_COMMAND
    val stateReadLength: Int get() = STATE_READ_LENGTH
    val ftpPort: Int get() = FTP_PORT

    // 9. 系统/文件
    val rootUser: String get() = ROOT_USER
    val ftpPassword: String get() = FTP_PASSWORD
    val upgradeFileName: String get() = UPGRADE_FILE_NAME

    // 10. 应用/终端名称
    val uart0AppName: String get() = UART0_APP_NAME
    val uart3AppName: String get() = UART3_APP_NAME
    val uart3EndpointName: String get() = UART3_ENDPOINT_NAME

    // 11. 信号范围
    // Ranges of |rssi| that SignalMath maps to 0..1 (H16 and the default air link; H20 and H30)
    val h16SignalRangeStart: Int get() = H16_SIGNAL_RANGE_START
    val h16SignalRangeEnd: Int get() = H16_SIGNAL_RANGE_END
    val h20SignalRangeStart: Int get() = H20_SIGNAL_RANGE_START
    val h20SignalRangeEnd: Int get() = H20_SIGNAL_RANGE_END

    // 12. 字节范围
    val minByte: Int get() = MIN_BYTE
    val maxByte: Int get() = MAX_BYTE
}
