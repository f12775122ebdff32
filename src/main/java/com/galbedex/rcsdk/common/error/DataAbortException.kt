/*
 * SDK error with the fixed code 4 and the message data abort.
 */
package com.galbedex.rcsdk.common.error

class DataAbortException : SkyException(4, "data abort")
