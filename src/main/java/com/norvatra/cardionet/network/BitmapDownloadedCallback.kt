/*
 * Receives a downloaded bitmap, which may be null.
 */
package com.norvatra.cardionet.network

import android.graphics.Bitmap

interface BitmapDownloadedCallback {
    fun successDownloadImage(ecgImage: Bitmap?)
}
