/*
 * Receives an updated count of pending cases.
 */
package com.norvatra.cardionet.network

interface ReferredActionCallback {
    fun updatePendingCases(count: Int)
}
