/*
 * SDK error with code 3; SkyAiCamClient fails commands with it when disconnected.
 */
package com.galbedex.rcsdk.common.error

class DisconnectException : SkyException(3, "disconnected")
