package com.galbedex.rcsdk.request

/**
 * Constants are private and reached only through getters, so each value has one source. Several
 * names share a value, such as the _ALT serial entries, and changing one constant leaves the
 * others unchanged.
 */
object DefaultConfig {
    // -------------------------- 常量定义区 --------------------------
    // FrameDecoder 解析状态
    private const val STATE_FIND_PREFIX = 0

    // 串口设备路径与波特率
    private const val HS1_PORT_PATH = "/dev/ttyHS1"
    private const val HS1_BAUD_RATE = 921600
    private const val HS0_PORT_PATH = "/dev/ttyHS0"
    private const val HS0_BAUD_RATE = 115200
    private const val HS1_PORT_PATH_ALT = "/dev/ttyHS1"
    private const val HS1_BAUD_RATE_ALT = 921600
    private const val MSM1_PORT_PATH = "/dev/ttyMSM1"
    private const val MSM1_BAUD_RATE = 57600
    private const val MSM2_PORT_PATH = "/dev/ttyMSM2"
    private const val MSM2_BAUD_RATE = 115200
    private const val MSM1_PORT_PATH_ALT = "/dev/ttyMSM1"
    private const val MSM1_BAUD_RATE_ALT = 115200
    private const val MSM2_PORT_PATH_ALT = "/dev/ttyMSM2"
    private const val MSM2_BAUD_RATE_ALT = 115200

    // 端口
    private const val UDP_PORT_A = 14550
    private const val UDP_PORT_B = 14550
    private const val UDP_PORT_C = 14551
    private const val UDP_PORT_D = 14552
    private const val UDP_PORT_E = 13551
    private const val UDP_PORT_F = 13552
    private const val UDP_PORT_G = 14550
    private const val UDP_PORT_H = 14551
    private const val UDP_PORT_I = 14551
    private const val UDP_PORT_J = 14550
    private const val UDP_PORT_K = 14551
    private const val UDP_PORT_L = 14550

    // 端口
    private const val TCP_PORT_A = 12580
    private const val TCP_PORT_B = 12580
    private const val TCP_PORT_C = 12580
    private const val T31_UPGRADE_PORT = 12580
    private const val TCP_PORT_D = 5051
    private const val TCP_PORT_E = 5051

    // IP地址
    private const val IP_ADDRESS_A = "192.168.144.10"
    private const val IP_ADDRESS_B = "192.168.144.11"
    private const val IP_ADDRESS_C = "192.168.144.10"
    private const val LOOPBACK_ADDRESS = "127.0.0.1" // 本地回环
    private const val IP_ADDRESS_D = "192.168.144.66"
    private const val IP_ADDRESS_E = "192.168.144.10"
    private const val H30_SKY_LINK_ADDRESS = "192.168.144.101"
    private const val IP_ADDRESS_G = "192.168.144.101"
    private const val IP_ADDRESS_H = "192.168.144.66"
    private const val IP_ADDRESS_I = "192.168.144.101"

    // 端口号
    private const val H30_SKY_LINK_PORT = 1901

    // 密钥/密码
    private const val DEFAULT_LINK_KEY = "YOUR_SECRET_KEY"
    private const val ADMIN_PASSWORD = "YOUR_ADMIN_PASSWORD"
    private const val ADMIN_PASSWORD_COPY = "YOUR_ADMIN_PASSWORD"

    // 消息前缀/编码相关
    private const val VENDOR_PREFIX = "examplevendor:" // 字符串前缀
    /**
     * toByteArray() encodes the prefix as UTF-8.
     */
    private val VENDOR_PREFIX_BYTES = VENDOR_PREFIX.toByteArray() // UTF-8编码字节
    private val BRAND_PREFIX_BYTES = "EXAMPLEBRAND:".toByteArray()
    /**
     * FrameDecoder matches incoming bytes against this table to find where a frame starts. Its
     * length, 15, also sizes the match window, so adding or removing a byte changes how many bytes
     * must match.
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
    val udpPortA: Int get() = UDP_PORT_A
    val udpPortB: Int get() = UDP_PORT_B
    val udpPortC: Int get() = UDP_PORT_C
    val udpPortD: Int get() = UDP_PORT_D
    val udpPortE: Int get() = UDP_PORT_E
    val udpPortF: Int get() = UDP_PORT_F
    val udpPortG: Int get() = UDP_PORT_G
    val udpPortH: Int get() = UDP_PORT_H
    val udpPortI: Int get() = UDP_PORT_I
    val udpPortJ: Int get() = UDP_PORT_J
    val udpPortK: Int get() = UDP_PORT_K
    val udpPortL: Int get() = UDP_PORT_L

    // 4. 端口
    val tcpPortA: Int get() = TCP_PORT_A
    val tcpPortB: Int get() = TCP_PORT_B
    val tcpPortC: Int get() = TCP_PORT_C
    val t31UpgradePort: Int get() = T31_UPGRADE_PORT
    val tcpPortD: Int get() = TCP_PORT_D
    val tcpPortE: Int get() = TCP_PORT_E

    // 5. IP地址
    /**
     * The Java system property rcsdk.deviceHost, when set, replaces every device address below,
     * e.g. 127.0.0.2 to reach device stand-ins on this machine. The loopback address stays.
     */
    const val DEVICE_HOST_PROPERTY = "rcsdk.deviceHost"
    private fun deviceIp(ip: String): String = System.getProperty(DEVICE_HOST_PROPERTY) ?: ip

    val ipAddressA: String get() = deviceIp(IP_ADDRESS_A)
    val ipAddressB: String get() = deviceIp(IP_ADDRESS_B)
    val ipAddressC: String get() = deviceIp(IP_ADDRESS_C)
    val loopbackAddress: String get() = LOOPBACK_ADDRESS
    val ipAddressD: String get() = deviceIp(IP_ADDRESS_D)
    val ipAddressE: String get() = deviceIp(IP_ADDRESS_E)
    val ipAddressG: String get() = deviceIp(IP_ADDRESS_G)
    val ipAddressH: String get() = deviceIp(IP_ADDRESS_H)
    val ipAddressI: String get() = deviceIp(IP_ADDRESS_I)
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
     * Every call returns the same array instance, not a copy, so a caller writing into it changes
     * the prefix for every later reader.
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
