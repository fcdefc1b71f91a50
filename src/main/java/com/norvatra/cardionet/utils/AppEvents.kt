/*
 * Analytics event name sent when the app becomes active again.
 */
package com.norvatra.cardionet.utils

enum class AppEvents(val value: String) {
    APP_REOPEN("app_become_active")
}
