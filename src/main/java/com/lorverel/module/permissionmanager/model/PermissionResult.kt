package com.lorverel.module.permissionmanager.model

import android.content.pm.PackageManager

/**
 * defines the result of a permission request
 *
 * @property result map of request permission and status
 * @property requestCode requestCode to match request
 */
data class PermissionResult(
    val result: Map<String, Int>,
    val requestCode: Int
) {
    /**
     * checks if all permissions are granted
     *
     * @return true if all permissions are granted, otherwise false
     */
    fun areAllGranted(): Boolean {
        // An empty result map counts as all granted, since all() is true on an empty collection.
        return result.values.all { it == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * checks if at least one permissions is granted
     *
     * @return true if one permission is granted, otherwise false
     */
    fun isOneGranted(): Boolean {
        // An empty result map yields false here, so areAllGranted and isOneGranted can disagree on
        // empty input.
        return result.values.any { it == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * returns all permission, which are granted by the user
     *
     * @return list of granted permissions
     */
    fun getGranted(): List<String> {
        return result.filter { it.value == PackageManager.PERMISSION_GRANTED }.map { it.key }
    }

    /**
     * returns all permission, which are denied by the user
     *
     * @return list of denied permissions
     */
    fun getDenied(): List<String> {
        // Only entries equal to PERMISSION_DENIED are listed; any other status value appears in
        // neither getGranted nor getDenied.
        return result.filter { it.value == PackageManager.PERMISSION_DENIED }.map { it.key }
    }
}
