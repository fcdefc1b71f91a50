/*
 * Maps each chat-screen interaction to a fixed lowercase event name kept in value. The enum has no
 * other state or logic. Renaming a constant leaves its value unchanged.
 */
package com.norvatra.cardionet.utils

enum class ChatEvents(val value: String) {
  LIVE_LOCATION_BANNER_CLICK(value = "live_location_bar_click"),
  VIDEO_CALL_CLICKED(value = "video_call_icon_click"),
  MEDICATION_GIVEN(value = "chat_medication_given_click"),
  AMBULANCE_DISPATCH(value = "chat_ambulance_dispatch_click"),
  CATH_LAB_READY(value = "chat_cath_lab_ready_click"),
  SEND_LOCATION(value = "chat_send_location_click"),
  SEND_LOCATION_CONFIRMATION(value = "chat_send_location_confirm_click"),
  SHARED_LIVE_LOCATION(value = "chat_share_live_location_click"),
  ADD_ATTACHMENT_CLICK(value = "chat_add_attachment_click"),
  ATTACHMENT_OPTION_CAMERA_CLICK(value = "chat_camera_attachment_click"),
  ATTACHMENT_OPTION_GALLERY_CLICK(value = "chat_gallery_attachment_click"),
  /**
   * Unlike the entries above, the two attachment-sent names drop the _click suffix.
   */
  ATTACHMENT_SENT_ON_CHAT_VIA_CAMERA(value = "chat_camera_attachment"),
  ATTACHMENT_SENT_ON_CHAT_VIA_GALLERY(value = "chat_gallery_attachment"),
  ATTACHMENT_CLICKED_ON_CHAT(value = "chat_view_attachment_click"),
  LOCATION_CLICKED_ON_CHAT(value = "chat_view_location_click")
}
