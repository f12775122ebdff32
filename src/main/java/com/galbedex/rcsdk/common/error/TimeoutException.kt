/*
 * Code 1 error; SkyAiCamClient reports it when no answer arrives within 3 s.
 */
package com.galbedex.rcsdk.common.error

class TimeoutException : SkyException(1, "timeout")
