/*
 * Holds date-range filter event names in two matching groups, for ECGs and for cases.
 */
package com.norvatra.cardionet.utils

enum class FilterDateTimeEvents(val value: String) {
  ECG_SELECTED_7_DAYS(value = "ecg_filter_by_date_7_days"),
  ECG_SELECTED_15_DAYS(value = "ecg_filter_by_date_15_days"),
  /**
   * The one-month choice is sent as 30_days, and the same holds for CASE_SELECTED_1_MONTH.
   */
  ECG_SELECTED_1_MONTH(value = "ecg_filter_by_date_30_days"),
  ECG_SELECTED_CUSTOM(value = "ecg_filter_by_custom_date"),

  CASE_SELECTED_7_DAYS(value = "case_filter_by_date_7_days"),
  CASE_SELECTED_15_DAYS(value = "case_filter_by_date_15_days"),
  CASE_SELECTED_1_MONTH(value = "case_filter_by_date_30_days"),
  CASE_SELECTED_CUSTOM(value = "case_filter_by_custom_date")
}
