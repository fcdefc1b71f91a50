package com.lorverel.module.permissionmanager.model

/**
 * defines the text to be shown in an explanation dialog
 *
 * @property title dialog title
 * @property message dialog message
 */
data class PermissionRequestExplanation(
    val title: String = "Hint",
    val message: String
)
