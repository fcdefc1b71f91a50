/*
 * Holds one event name for showing only unattended cases.
 */
package com.norvatra.cardionet.utils

enum class FilterUnattendedCasesEvents(val value: String) {
  SHOW_UNATTENDED_CASES_SELECTED(value = "case_filter_by_unattended_cases")
}
