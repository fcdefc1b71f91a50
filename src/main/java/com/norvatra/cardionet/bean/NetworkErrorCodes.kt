/*
 * Lists two login error kinds and maps each to a fixed English message.
 */
package com.norvatra.cardionet.bean

enum class NetworkErrorCodes {

    INVALID_PASSWORD,
    ACCOUNT_BLOCKED;

    fun getMessage(): String {
        return when(this) {
            INVALID_PASSWORD -> "Invalid credentials"
            ACCOUNT_BLOCKED -> "Account Blocked"
        }
    }

}
