/*
 * Analytics event names for actions on the case detail screen, such as viewing info or
 * attachments, editing or closing the case, and adding, calling or removing participants.
 */
package com.norvatra.cardionet.utils

enum class CaseDetailsEvents(val value: String) {
    CASE_INFO_CLICKED("case_info_click"),
    ATTACHMENT_PREVIEW_CLICKED("case_detail_view_attachment_click"),
    EDIT_CASE_ICON_CLICK("case_detail_edit_icon_click"),
    CONFIRM_CLOSE_CASE("case_detail_close_case_click"),
    ADD_PARTICIPANTS_CLICKED("case_detail_add_participants_click"),
    CALL_PARTICIPANT("case_detail_call_participant_click"),
    REMOVE_PARTICIPANT("case_detail_remove_participant_click"),
    UPDATE_CASE_DETAIL("case_details_update_click")
}
