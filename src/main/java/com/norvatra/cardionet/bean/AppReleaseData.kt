/*
 * Describes an app release by version number, release time and update type.
 */
package com.norvatra.cardionet.bean

data class AppReleaseData(
    val versionNumber: Long? = null,
    val releasedOn: String? = null,
    val updateType: String? = null
)
