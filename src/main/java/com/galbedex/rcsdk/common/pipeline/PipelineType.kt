package com.galbedex.rcsdk.common.pipeline

//管道类型
enum class PipelineType {
    /**
     * UNKNOWN is the only value that names no transport; each pipeline class returns exactly one
     * of the others.
     */
    UNKNOWN,
    SerialPort,//串口
    UDP, //udp
    TCP,  //tcp
    USBSerialPort, //USB虚拟串口
}
