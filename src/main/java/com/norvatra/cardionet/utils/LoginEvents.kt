/*
 * Holds login and forgot-password event names, each kept in value.
 */
package com.norvatra.cardionet.utils

enum class LoginEvents(val value: String) {
  LOGIN_CLICK("login_button_click"),
  LOGIN_SUCCESS("login_success"),

  FORGOT_PASSWORD_BUTTON_CLICK("forgot_password_button_click"),
  FORGOT_PASSWORD_SUBMIT_BUTTON_CLICK("forgot_password_submit_button_click"),
}
