/*
 * Two outcomes of a permission check: ALLOWED or DENIED.
 */
package com.norvatra.cardionet.enums

enum class PermissionState {
    ALLOWED,
    DENIED
}
