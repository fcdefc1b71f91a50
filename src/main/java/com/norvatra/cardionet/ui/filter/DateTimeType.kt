/*
 * Start and end of a date range, each supplying the placeholder text that isValidDate rejects.
 */
package com.norvatra.cardionet.ui.filter

enum class DateTimeType {
    FROM {
        override fun getDefaultText(): String {
            return "Tap to select start date"
        }
    },
    TO {
        override fun getDefaultText(): String {
            return "Tap to select end date"
        }
    };

    abstract fun getDefaultText(): String
}
