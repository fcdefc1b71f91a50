/*
 * Carries a message and a numeric status, both nullable with null defaults.
 */
package com.norvatra.cardionet.bean

data class ApiResponse(
    var message: String? = null,
    var status: Int? = null
)
