@file:JvmName("InAppUpdateManagerKt")

package com.norvatra.cardionet.utils

/**
 * These request codes tell the two update flows apart in onActivityResult, so they must not
 * collide with other request codes in the same Activity.
 */
const val IMMEDIATE_APP_UPDATE_REQUEST_CODE = 1001
const val FLEXIBLE_APP_UPDATE_REQUEST_CODE = 1002
