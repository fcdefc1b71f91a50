package com.norvatra.cardionet.bean

/**
 * Coordinates come as text, e.g. "12.97".
 */
class CenterLocation {
    /**
     * Both values are strings and may be null, so parse them before use.
     */
    var latitude: String? = null
    var longitude: String? = null
}
