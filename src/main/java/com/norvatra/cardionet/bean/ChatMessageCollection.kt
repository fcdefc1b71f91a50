/*
 * Turns chat activity records into display text through Android string resources. getMessage and
 * extractMessage share one mapping. First, checkIfActionMessage swaps a few fixed English action
 * texts for localized ones. Then, if an event name is present, a known event replaces the text
 * with a template built from resource strings and user or team names, while an unknown event keeps
 * the translated text. getLastActivityMessage takes a LastActivity's message and passes it, with
 * event data given separately, to extractMessage.
 */
package com.norvatra.cardionet.bean

import android.content.Context
import com.norvatra.cardionet.R

object ChatMessageCollection {

    /**
     * Matched as a substring only in the CASE_SEVERITY_CHANGED branch, so the rest of the text is
     * kept: "Case severity has been changed from Low to High" becomes the localized prefix
     * followed by " Low to High".
     */
    private const val textSeverityChange = "Case severity has been changed from"
    /**
     * This and textAmbulanceDispatch both map to the same localized ambulance text.
     */
    private const val textAmbulanceDispatched = "Ambulance Dispatched"
    const val textAmbulanceDispatch = "Ambulance Dispatch"
    const val textCathLabReady = "Cath Lab Ready"
    const val textMedication = "Medication Given"

    /**
     * With no event name, the result is just the action-text translation of activity.message. A
     * null name in any template is interpolated as the literal text null.
     */
    fun getMessage(activity: Activity, context: Context): String {
        var message = checkIfActionMessage(context, activity.message ?: "")
        activity.eventName?.let {
           // Joined texts take the name from additionalData, and invited texts take the team name
           // from it. Left, rejected and case texts name activity.username. A removal names both
           // users, with the actor first.
           message = when(it) {
                "USER_JOINED" -> {
                        "${activity.additionalData?.username} ${context.getString(R.string.text_joined_group)}"
                    }
                "USER_LEFT" -> "${activity.username} ${context.getString(R.string.text_left_group)}"
                "USER_REMOVED" -> " ${activity.username} ${context.getString(R.string.text_removed)} ${activity.additionalData?.username}"
                "CASE_SEVERITY_CHANGED" -> message.replace(
                    textSeverityChange,
                    context.getString(
                        R.string.text_severity_change
                    )
                )
                "TEAM_INVITATION" -> "${activity.additionalData?.teamName} ${context.getString(R.string.text_is_invited)}"
                "USER_REJECTED" -> "${context.getString(R.string.text_invitation_declined)} ${activity.username}"
                "CASE_STARTED" -> "${context.getString(R.string.case_started_by)} ${activity.username}"
                "CASE_CLOSED" -> "${context.getString(R.string.case_closed_by)} ${activity.username}"
                "CASE_DETAIL_UPDATE" -> "${context.getString(R.string.case_details_update_by)} ${activity.username}"
                "CASE_ATTACHMENT" -> context.getString(R.string.text_shared_attachment)
                else -> {
                    message
                }
            }
        }
        return message
    }

    /**
     * Only a whole-string, case-sensitive match is translated. Null or empty input gives "", and
     * any other text, such as "Cath lab ready", is returned unchanged.
     */
    fun checkIfActionMessage(context: Context, message: String?) : String {
        if (message.isNullOrEmpty()) return ""
        return when (message) {
            textAmbulanceDispatched -> context.getString(R.string.text_ambulance_dispatched)
            textAmbulanceDispatch -> context.getString(R.string.text_ambulance_dispatched)
            textCathLabReady -> context.getString(R.string.text_cath_lab_ready)
            textMedication -> context.getString(R.string.text_medication_given)
            else -> message
        }
    }

    /**
     * A null activity gives an empty message, which still yields full text for events whose
     * template ignores the message, such as USER_LEFT.
     */
    fun getLastActivityMessage(activity: LastActivity?, context: Context, lastActivityEventName: String?, lastActivityUsername: String?, lastActivityAdditionalData: AdditionalChatData?) : String {
        val lastActivityMessage = activity?.message ?: ""
        return extractMessage(lastActivityMessage, context, lastActivityEventName, lastActivityUsername, lastActivityAdditionalData)
    }

    fun extractMessage(
        message: String,
        context: Context,
        lastActivityEventName: String?,
        lastActivityUsername: String?,
        lastActivityAdditionalData: AdditionalChatData?,
    ): String {
        // Same mapping as getMessage, with the event name, username and additional data passed in
        // instead of read from an Activity.
        var result = checkIfActionMessage(context, message)
        lastActivityEventName?.let {
            result = when(lastActivityEventName) {
                "USER_JOINED" -> {
                    "${lastActivityAdditionalData?.username} ${context.getString(R.string.text_joined_group)}"
                }
                "USER_LEFT" -> "$lastActivityUsername ${context.getString(R.string.text_left_group)}"
                "USER_REMOVED" -> " $lastActivityUsername ${context.getString(R.string.text_removed)} ${lastActivityAdditionalData?.username}"
                "CASE_SEVERITY_CHANGED" -> result.replace(
                    textSeverityChange,
                    context.getString(
                        R.string.text_severity_change
                    )
                )
                "TEAM_INVITATION" -> "${lastActivityAdditionalData?.teamName} ${context.getString(R.string.text_is_invited)}"
                "USER_REJECTED" -> "${context.getString(R.string.text_invitation_declined)} $lastActivityUsername"
                "CASE_STARTED" -> "${context.getString(R.string.case_started_by)} $lastActivityUsername"
                "CASE_CLOSED" -> "${context.getString(R.string.case_closed_by)} $lastActivityUsername"
                "CASE_DETAIL_UPDATE" -> "${context.getString(R.string.case_details_update_by)} $lastActivityUsername"
                "CASE_ATTACHMENT" -> context.getString(R.string.text_shared_attachment)
                else -> {
                    result
                }
            }
        }
        return result
    }
}
