/*
 * Holds three ECG-detail screen event names, each kept in value.
 */
package com.norvatra.cardionet.utils

enum class EcgDetailsEvents(val value: String) {
  EXPAND_ECG(value = "expand_ecg_click"),
  MEASUREMENT_ICON_CLICK(value = "measurements_info_click"),
  START_CASE(value = "start_case_click"),
}
