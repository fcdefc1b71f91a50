/*
 * Mutable holder for the currently applied filter choices; every field is nullable and defaults to
 * null.
 */
package com.norvatra.cardionet.ui.filter

import com.norvatra.cardionet.bean.DateTimeFilter

data class AppliedFilters(
    var dateTimeFilter: DateTimeFilter? = null,
    var patientId: String? = null,
    var severity: FilterOptionType? = null,
    var hubsId: List<Int>? = null,
    var patientName: String? = null,
    var unattendedCasesStatus: List<FilterOptionType>? = null,
    var tags: List<FilterOptionType>? = null
)
