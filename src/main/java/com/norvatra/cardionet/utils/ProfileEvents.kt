package com.norvatra.cardionet.utils

/**
 * The values are the analytics event names for the profile screen.
 */
enum class ProfileEvents(val value: String) {
  /**
   * Analytics records the strings, so renaming a constant keeps the logged event name.
   */
  OPEN_PROFILE(value = "profile_icon_click"),
  LOGOUT_CLICK(value = "profile_logout_click")
}
