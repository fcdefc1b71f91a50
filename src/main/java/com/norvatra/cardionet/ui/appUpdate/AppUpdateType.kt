/*
 * Two update kinds whose value strings are matched case-insensitively against release data.
 */
package com.norvatra.cardionet.ui.appUpdate

enum class AppUpdateType(val value: String) {
    IMMEDIATE(value = "Immediate"),
    FLEXIBLE(value = "Flexible")
}
