/*
 * Callbacks for filter option checks, selections and radio choices; several parameters have
 * defaults, so callers may omit them.
 */
package com.norvatra.cardionet.ui.filter

interface FilterOptionsActions {
    fun onFilterOptionChecked(filterOptionType: FilterOptionType?)
    fun onFilterOptionSelected(filterOptionData: FilterOptionsDataItem?, clearFilter: Boolean? = false)
    fun onRadioButtonOptionChecked(filterOptionType: FilterOptionType?=null, title: String?=null)
}
