/*
 * Forwards to android.util.Log at info and error level; @JvmStatic lets Java call Logger.i and
 * Logger.e directly.
 */
package com.norvatra.cardionet.utils

import android.util.Log

object Logger {
    @JvmStatic
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
