package com.norvatra.cardionet.bean

/**
 * One entry of a case's activity feed; type is one of chat, event, action, attachment, location
 * (or "time" for a date row).
 */
class Activity {
    var activityid: Int? = null
    var caseid: Int? = null
    var type: String? = null
    var userid: Int? = null
    var username: String? = null
    var message: String? = null
    var eventName: String? = null
    var timestamp: String? = null
    /**
     * These stay null unless the entry carries them, and readers must check for that.
     */
    var additionalData: AdditionalChatData? = null
    var attachment: Attachment? = null
    var location: Location? = null
    /**
     * Anything that came from the server was delivered; only entries still being sent are false.
     */
    var deliverystatus: Boolean = true
}
