/*
 * Holds event names for incoming diagnoses and case invitations and for actions on notifications.
 */
package com.norvatra.cardionet.utils

enum class NotificationEvents(val value: String) {
  ECG_DIAGNOSIS_ARRIVED(value = "ecg_diagnosed_notification_arrived"),
  /**
   * Invitations are split into external and internal, each with its own name.
   */
  EXTERNAL_CASE_INVITE(value = "case_invitation_external_received"),
  CASE_INVITE(value = "case_invitation_internal_received"),

  // NOTIFICATION EVENTS:
  TAKE_ACTION_CLICK_FULLSCREEN(value = "take_action_from_full_screen_click"),

  //ON HEADS UP
  TAKE_ACTION_CLICK_DEFAULT(value = "heads_up_take_action_click"),

  //ON HEADS UP
  IGNORE_CLICK_DEFAULT(value = "heads_up_ignore_click"),

  //ON HEADS UP
  NOTIFICATION_DEFAULT_CLICK(value = "heads_up_notification_click"),
}
