/*
 * Holds two ECG-list event names: a scroll and a row click.
 */
package com.norvatra.cardionet.utils

enum class EcgListEvents(val value: String) {
  ECG_LIST_SCROLL(value = "ecg_page_scroll"),
  ECG_ROW_CLICK(value = "ecgs_tab_ecg_click"),
}
