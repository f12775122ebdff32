/*
 * SDK error with the fixed code 2 and the message not supported.
 */
package com.galbedex.rcsdk.common.error

class NotSupportedException : SkyException(2, "not supported")
