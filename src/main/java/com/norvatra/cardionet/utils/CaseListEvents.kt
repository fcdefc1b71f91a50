/*
 * Analytics event names for accepting and rejecting cases, scrolling the case list and opening a
 * case row.
 */
package com.norvatra.cardionet.utils

enum class CaseListEvents(val value: String) {
    CASE_ACCEPTED("case_accepted_click"),
    CASE_REJECT_ON_REJECT_POP_UP("reject_case_popup_reject_click"),
    CASE_REJECT_ON_CANCEL_POP_UP("reject_case_popup_cancel_click"),
    CASE_LIST_SCROLL("case_page_scroll"),
    CASE_ROW_CLICK("cases_tab_case_click")
}
