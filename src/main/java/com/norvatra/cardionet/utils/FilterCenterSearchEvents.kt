/*
 * Holds a single event name for filtering ECGs by centre.
 */
package com.norvatra.cardionet.utils

enum class FilterCenterSearchEvents(val value: String) {
  SELECTED_HUB(value = "ecg_filter_by_centre")
}
