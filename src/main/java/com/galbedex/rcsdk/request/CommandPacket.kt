/*
 * Holds one command string together with its array of string arguments.
 */
package com.galbedex.rcsdk.request

class CommandPacket(val command: String, val arguments: Array<String>)
