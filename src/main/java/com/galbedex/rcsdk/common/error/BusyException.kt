/*
 * SDK error with the fixed code 7 and the fixed message busy.
 */
package com.galbedex.rcsdk.common.error

class BusyException : SkyException(7, "busy")
