package com.norvatra.cardionet.network.route

import android.content.Context
import android.graphics.Color
import android.os.AsyncTask

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.norvatra.cardionet.utils.Logger

import org.json.JSONObject

import java.net.URL

/**
 * Downloads the directions JSON of params[0] in the background; the first route's polyline goes to
 * onTaskDone and its first leg's distance and duration texts to onLocationDetailsFound. The context
 * must be a TaskLoadedCallback. On any failure nothing is reported.
 */
class FetchURL(private val context: Context) : AsyncTask<String?, Void?, Array<Any>?>() {

    override fun doInBackground(vararg params: String?): Array<Any>? {
        return try {
            // Only the first route and its first leg are read. A missing key or empty array throws
            // and ends in the null result.
            val route = JSONObject(URL(params[0]).readText()).getJSONArray("routes").getJSONObject(0)
            val leg = route.getJSONArray("legs").getJSONObject(0)
            val points = decodePolyline(route.getJSONObject("overview_polyline").getString("points"))
            arrayOf<Any>(
                PolylineOptions().addAll(points).width(10f).color(Color.BLUE),
                leg.getJSONObject("distance").getString("text"),
                leg.getJSONObject("duration").getString("text")
            )
        } catch (e: Exception) {
            Logger.e("FetchURL", "" + e.toString())
            null
        }
    }

    override fun onPostExecute(result: Array<Any>?) {
        val callback = context as TaskLoadedCallback
        result?.let {
            // The PolylineOptions is passed as the single vararg value.
            callback.onTaskDone(it[0])
            callback.onLocationDetailsFound(it[1] as String, it[2] as String)
        }
    }

    /**
     * Decodes an encoded polyline (5 decimal places, zig-zag signed, 5-bit chunks offset by 63)
     */
    private fun decodePolyline(encoded: String): List<LatLng> {
        val points = ArrayList<LatLng>()
        var index = 0
        var lat = 0
        var lng = 0
        // Points come as a latitude delta then a longitude delta, accumulated from 0. Truncated
        // input throws inside doInBackground's try and yields no result.
        while (index < encoded.length) {
            val deltas = IntArray(2)
            for (i in 0..1) {
                var shift = 0
                var value = 0
                var chunk: Int
                do {
                    chunk = encoded[index++].code - 63
                    value = value or ((chunk and 0x1f) shl shift)
                    shift += 5
                } while (chunk >= 0x20)
                // Zig-zag: value 3 gives -2 and value 2 gives 1.
                deltas[i] = if (value and 1 != 0) (value shr 1).inv() else value shr 1
            }
            lat += deltas[0]
            lng += deltas[1]
            // Scaled by 1e5, so 3850000 becomes 38.5.
            points.add(LatLng(lat / 1e5, lng / 1e5))
        }
        return points
    }
}
