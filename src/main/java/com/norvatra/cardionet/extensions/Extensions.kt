/*
 * Small Kotlin extensions for the keyboard, dialog width, view visibility and date formatting.
 * Plain-function forms serve callers that pass the context or date as an argument, and each one
 * delegates to the matching extension.
 */
package com.norvatra.cardionet.extensions

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hides the soft keyboard for the window holding view.
 */
fun Context.hideKeyboard(view: View) {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
}

fun Context.showKeyboard(view: View) {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

// Same JVM signature as the extensions above, hence the other JVM names.
@JvmName("hideKeyboardOf")
fun hideKeyboard(context: Context, view: View) = context.hideKeyboard(view)

@JvmName("showKeyboardOf")
fun showKeyboard(context: Context, view: View) = context.showKeyboard(view)

/**
 * Same as hideKeyboardOf, with the arguments in the opposite order.
 */
fun hideKeyPad(view: View, context: Context) = context.hideKeyboard(view)

/**
 * Width as a fraction of the screen width, e.g. 0.9f.
 */
fun Dialog.setWidth(fraction: Float) {
    // Height wraps the content; a 1080-pixel-wide screen with 0.9f gives 972 pixels. Nothing
    // happens while the dialog has no window.
    window?.setLayout((context.resources.displayMetrics.widthPixels * fraction).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
}

/**
 * gone(false) makes the view visible again rather than leaving it hidden.
 */
fun View.gone(hide: Boolean = true) {
    visibility = if (hide) View.GONE else View.VISIBLE
}

fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * Formats any date, not only today's, in the device's default locale.
 */
fun Date.formatTodayDate(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(this)

@JvmName("formatDate")
fun formatTodayDate(date: Date, pattern: String) = date.formatTodayDate(pattern)
