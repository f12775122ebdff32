package com.galbedex.rcsdk.link2

/**
 * The H30's UART baud rates are read (0xB1) and set (0xB2) with RC frames on the sky side of the
 * air link, which is what AirlinkSkyLink does.
 */
typealias H30UartLink = AirlinkSkyLink
