/*
 * Holds a filter option type with optional start and end date strings.
 */
package com.norvatra.cardionet.bean

import com.norvatra.cardionet.ui.filter.FilterOptionType

class DateTimeFilter(
    var filterType: FilterOptionType?,
    val startDate: String?,
    val endDate: String?
){

}
