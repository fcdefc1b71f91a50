/*
 * Holds a single ECG-prioritization request event name in value.
 */
package com.norvatra.cardionet.utils

enum class EcgPrioritizeEvents(val value: String) {
  REQUEST_ECG_PRIORITIZATION(value = "ecg_prioritization_click"),
}
