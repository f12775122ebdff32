/*
 * An IP address and gateway pair as plain strings, with no format check.
 */
package com.galbedex.rcsdk.command

data class CoreNetConfig(val ip: String, val gateway: String)
