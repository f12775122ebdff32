/*
 * The three request kinds a RequestKey can carry.
 */
package com.galbedex.rcsdk.request

internal enum class RequestType {
    GET,
    SET,
    ACTION
}
