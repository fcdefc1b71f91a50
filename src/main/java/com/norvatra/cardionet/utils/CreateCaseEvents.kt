/*
 * Holds four create-case event names, each kept as its value string; the trailing comma is valid
 * Kotlin.
 */
package com.norvatra.cardionet.utils

enum class CreateCaseEvents(val value: String) {
  CREATE_CASE_ICON_CLICK(value = "create_case_icon_click"),
  ATTACHMENT_CLICK(value = "create_case_attachment_click"),
  CREATE_CASE_WITH_ECG(value = "create_case_with_ecg_click"),
  CREATE_CASE_WITH_OUT_ECG(value = "create_case_with_out_ecg_click"),
}
