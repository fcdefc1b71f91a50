/*
 * Turns a failure record into text for the user. getLocalizedMessage reads errorCode and, for each
 * code it knows, returns a string resource resolved through the given Context. Any other code,
 * including null, keeps the raw message instead. All four fields are mutable and start null, so
 * callers fill them in before asking for text. statusCode is held but never read by this class.
 */
package com.norvatra.cardionet.bean

import android.content.Context
import com.norvatra.cardionet.R

class NetworkFailureMessage {
    /**
     * Raw text returned when errorCode matches none of the branches below.
     */
    var message: String? = null
    var errorCode: String? = null
    /**
     * Read only for INVALID_CREDENTIALS, where its toString becomes the whole returned text: 2
     * yields "2", and a null count yields the text "null".
     */
    var remainingAttempts: Int? = null
    var statusCode: Int? = null

    /**
     * The Context is used only to look up string resources, and no field is changed.
     */
    fun getLocalizedMessage(context: Context): String {
        // A null message becomes a single space, so the result is never null or empty. For
        // example, message null with errorCode "X" returns " ".
        var errorMessage: String = message ?: " "

        // Each branch is an exact, case-sensitive match on errorCode, and a null or unlisted code
        // matches none of them. Some codes share a resource: UNAUTHORIZED and FORBIDDEN both give
        // error_unauthorized_access, and MISSING_CASE_ID and MISSING_CASEID both give
        // error_missing_caseid.
        when(errorCode){
            "MISSING_CURRENT_PASSWORD" -> errorMessage = context.getString(R.string.error_missing_current_password)
            "MISSING_REASON" -> errorMessage = context.getString(R.string.error_no_reason)
            "FORBIDDEN_USER_NOT_CASE_OWNER" -> errorMessage = context.getString(R.string.error_unauthorized_case_updation)
            "FORBIDDEN_USER_CASE_OWNER" -> errorMessage = context.getString(R.string.error_owner_self_removal)
            "MISSING_EMAIL" -> errorMessage = context.getString(R.string.error_missing_email)
            "UNAUTHORIZED" ->  errorMessage = context.getString(R.string.error_unauthorized_access)
            "INVALID_REQUEST_BOTH_TEAMID_USERID" -> errorMessage =  context.getString(R.string.error_teamid_userid_present)
            "FORBIDDEN_USER_CASE" -> errorMessage =  context.getString(R.string.error_unauthorized_case_access)
            "FORBIDDEN_USER_REMOVE_PARTICIPANT" -> errorMessage =  context.getString(R.string.error_owner_removal)
            "INVALID_EMAIL" ->  errorMessage = context.getString(R.string.error_invalid_email)
            "INVALID_CREDENTIALS" -> errorMessage = remainingAttempts.toString()
            "INVALID_PASSWORD_AS_SAME_OLD" ->  errorMessage = context.getString(R.string.error_same_new_password)
            "MISSING_USERID_TEAMID" -> errorMessage =  context.getString(R.string.error_userid_or_teamid_missing)
            "INVALID_EMAIL_PASSWORD" -> errorMessage =  context.getString(R.string.error_invalid_email_password)
            "DUPLICATE_CASE_PARTICIPANTS" -> errorMessage = context.getString(R.string.error_already_present)
            "INVALID_PASSWORD_LENGTH" -> errorMessage =  context.getString(R.string.error_password_length)
            "ACCOUNT_BLOCKED" -> errorMessage =  context.getString(R.string.error_account_blocked)
            "FORBIDDEN" ->  errorMessage = context.getString(R.string.error_unauthorized_access)
            "MISSING_NEW_PASSWORD" -> errorMessage =  context.getString(R.string.error_missing_new_password)
            "MISSING_NOTIFICATIONID_OS" -> errorMessage =  context.getString(R.string.error_notification_id_os_missing)
            "MISSING_CASE_ID" -> errorMessage = context.getString(R.string.error_missing_caseid)
            "INVALID_CURRENT_PASSWORD" -> errorMessage =  context.getString(R.string.error_invalid_current_password)
            "MISSING_AGE_GENDER" -> errorMessage =  context.getString(R.string.error_missing_age_or_gender)
            "MISSING_ADDED_CENTERID" -> errorMessage = context.getString(R.string.error_missing_added_centerid)
            "INVALID_TEAM_ID" -> errorMessage =  context.getString(R.string.error_invalid_team_id)
            "TOKEN_MISSING" -> errorMessage = context.getString(R.string.error_token_missing)
            "MISSING_CASE_ID_CENTER_ID" -> errorMessage =  context.getString(R.string.error_missing_centerid_or_caseid)
            "MISSING_FILE" -> errorMessage = context.getString(R.string.error_no_file)
            "INVALID_URL" -> errorMessage =  context.getString(R.string.error_invalid_url)
            "INVALID_URL_AS_EXPIRED" -> errorMessage =  context.getString(R.string.error_used_password_link)
            "FORBIDDEN_USER_PARTICIPANT_NOT_BELONG_TO_HIS_CENTER" -> errorMessage =  context.getString(R.string.error_self_center_remove_users)
            "MISSING_CENTERID" -> errorMessage =  context.getString(R.string.error_missing_centerid)
            "FORBIDDEN_USER_NOT_COORIDINATOR" -> errorMessage =  context.getString(R.string.error_no_coordinator)
            "INVALID_PARTICIPANT_ID" -> errorMessage =  context.getString(R.string.error_unauthorized_participant_removal)
            "MISSING_EMAIL_PASSWORD" -> errorMessage =  context.getString(R.string.error_missing_email_and_password)
            "MISSING_CASEID" -> errorMessage =  context.getString(R.string.error_missing_caseid)
            "MISSING_PARTICIPANT_USERID" -> errorMessage =  context.getString(R.string.error_no_participant_usedid)
            "DUPLICATE_CASE" -> errorMessage =  context.getString(R.string.error_case_exists)

        }

        // This is either the mapped resource text or the fallback set above, with no format
        // arguments applied.
        return errorMessage
    }
}
