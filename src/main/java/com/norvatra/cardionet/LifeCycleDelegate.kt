/*
 * Receives notifications when the whole app moves to foreground or background.
 */
package com.norvatra.cardionet

interface LifeCycleDelegate {
    fun onAppForegrounded()

    fun onAppBackgrounded()
}
