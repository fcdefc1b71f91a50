/*
 * Fetches an image over HTTP on an AsyncTask worker thread and hands the decoded Bitmap, or null
 * on any failure, to a BitmapDownloadedCallback on the main thread. doInBackground calls getBitmap
 * with the URL given to the constructor, and onPostExecute delivers the result.
 */
package com.norvatra.cardionet.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask

import com.norvatra.cardionet.network.BitmapDownloadedCallback

import java.net.HttpURLConnection
import java.net.URL

class DownloadImage(private val bitmapDownloadedCallback: BitmapDownloadedCallback, private val url: String?) :
  AsyncTask<Void?, Void?, Bitmap?>() {

  override fun doInBackground(vararg params: Void?): Bitmap? {
    return getBitmap(url)
  }

  override fun onPostExecute(bitmap: Bitmap?) {
    bitmapDownloadedCallback.successDownloadImage(ecgImage = bitmap)
  }

  private fun getBitmap(imageUrl: String?): Bitmap? {
    return try {
      // A null or malformed URL throws here, and the catch below turns that into a null result.
      val url = URL(imageUrl)
      val connection = url.openConnection() as HttpURLConnection
      connection.doInput = true
      connection.connect()
      // The stream is closed and the connection released whether the read succeeds or fails.
      var bitmap = try {
        connection.inputStream.use { BitmapFactory.decodeStream(it) }
      } finally {
        connection.disconnect()
      }
      // Width and height are the bitmap's own, so the size stays the same; if decoding returned
      // null, reading width throws and the method returns null.
      bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width, bitmap.height, false)
      bitmap
    } catch (e: Exception) {
      Logger.e("BITMAP ERROR", "" + e.toString())
      null
    }
  }
}
