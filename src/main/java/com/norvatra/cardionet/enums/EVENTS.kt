package com.norvatra.cardionet.enums

/**
 * Socket.io event names shared with the stand-in server (stubs/server). The values of MESSAGE,
 * MEDICATION, ATTACHMENT and LOCATION are also feed activity types, sent as "type"; CHAT, EVENT and
 * ACTION are only such types (chat, event, action).
 */
enum class EVENTS(@JvmField val userActivityEventName: String) {
    CONNECTED("connect"),
    REGISTER("register"),
    JOIN_ROOM("join_room"),
    JOIN_ROOM_IF_NOT_EXIST("join_room_if_not_exist"),
    LEAVE_ALL_ROOM("leave_all_room"),
    /**
     * Values repeat: MESSAGE and CHAT are both "chat", and ACTION and MEDICATION are both
     * "action". A lookup by value cannot tell each pair apart.
     */
    MESSAGE("chat"),
    CHAT("chat"),
    EVENT("event"),
    ACTION("action"),
    MEDICATION("action"),
    ATTACHMENT("attachment"),
    LOCATION("location"),
    LIVE_LOCATION("live_location"),
    LAST_READ_ACTIVITY("last_read_activity"),
    ON_ERROR("on_error")
}
