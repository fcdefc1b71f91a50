/*
 * One date and time pick for a filter, with a display formatter and a check that the date is not
 * placeholder text.
 */
package com.norvatra.cardionet.ui.filter

import com.norvatra.cardionet.utils.Utils

data class DateTimeData(
    var type: DateTimeType? = null,
    var date: String? = null,
    var time: String? = null
) {
    fun getFilterDate(): String? {
        return date?.let {
            // A yyyy-MM-dd string is reformatted to MMM dd, yyyy; text without a hyphen is
            // returned as is.
            if(it.contains("-")) {
                Utils.convertDateFormat("yyyy-MM-dd", "MMM dd, yyyy", it)
            } else {
                it
            }
        }
    }

    fun isValidDate(): Boolean {
        // False when no date is set or when it still holds either placeholder text.
        return date != null && date != DateTimeType.FROM.getDefaultText() && date != DateTimeType.TO.getDefaultText()
    }
}
