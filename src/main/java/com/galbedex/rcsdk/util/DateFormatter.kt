/*
 * Turns epoch milliseconds into text, using a new SimpleDateFormat on each call.
 */
package com.galbedex.rcsdk.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {
    /**
     * Formats epoch milliseconds with the SimpleDateFormat [pattern], in the default time zone.
     */
    fun format(time: Long, pattern: String): String {
        // Locale.US keeps month and day names in English whatever the device locale.
        return SimpleDateFormat(pattern, Locale.US).format(Date(time))
    }
}
