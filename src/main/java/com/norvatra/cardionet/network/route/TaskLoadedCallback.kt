package com.norvatra.cardionet.network.route

/**
 * Receives the result of FetchURL on the main thread
 */
interface TaskLoadedCallback {
    /**
     * From FetchURL, values[0] is a PolylineOptions.
     */
    fun onTaskDone(vararg values: Any?)

    fun onLocationDetailsFound(distance: String, duration: String)
}
