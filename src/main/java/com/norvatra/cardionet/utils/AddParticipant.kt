/*
 * Analytics event names for adding internal or external participants.
 */
package com.norvatra.cardionet.utils

enum class AddParticipant(val value: String) {
    ADD_INTERNAL_MEMBER("add_internal_participant_click"),
    ADD_EXTERNAL_MEMBER("add_external_participant_click")
}
