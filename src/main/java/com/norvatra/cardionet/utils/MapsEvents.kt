/*
 * Holds event names for stopping live location sharing and for map zoom.
 */
package com.norvatra.cardionet.utils

enum class MapsEvents(val value: String) {
  STOP_SHARING_LIVE_LOCATION(value = "stop_sharing_live_location_click"),
  ZOOM_IN(value = "maps_zoom_in_click"),
  ZOOM_OUT(value = "maps_zoom_out_click")
}
