/*
 * Holds severity-filter event names in two matching groups, one for ECG lists and one for case
 * lists.
 */
package com.norvatra.cardionet.utils

enum class FilterCaseSeverityEvents(val value: String) {
  ECG_SELECTED_CRITICAL(value = "ecg_filter_by_critical"),
  ECG_SELECTED_NORMAL(value = "ecg_filter_by_severity_normal"),
  ECG_SELECTED_ABNORMAL(value = "ecg_filter_by_severity_abnormal"),
  ECG_SELECTED_STEMI_CRITICAL(value = "ecg_filter_by_semi_critical"),

  /**
   * Each CASE_ entry mirrors an ECG_ entry, with the prefix case_ in place of ecg_.
   */
  CASE_SELECTED_CRITICAL(value = "case_filter_by_critical"),
  CASE_SELECTED_NORMAL(value = "case_filter_by_severity_normal"),
  CASE_SELECTED_ABNORMAL(value = "case_filter_by_severity_abnormal"),
  CASE_SELECTED_STEMI_CRITICAL(value = "case_filter_by_semi_critical")
}
