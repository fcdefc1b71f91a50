/*
 * Checks CoordinateTransformUtils against fixed coordinates: forward shifts from WGS-84 to GCJ-02
 * and between GCJ-02 and BD-09, round trips back to the start point, and a point outside China
 * that passes through unchanged.
 */
package com.norvatra.cardionet.location

import org.junit.Assert.assertEquals
import org.junit.Test

class CoordinateTransformUtilsTest {
    private fun same(expected: Point, actual: Point, delta: Double) {
        assertEquals(expected.lng, actual.lng, delta)
        assertEquals(expected.lat, actual.lat, delta)
    }

    @Test fun datumConversionsOffsetInsideChinaInvertEachOtherAndLeaveOtherPlaces() {
        same(Point(116.41024449916938, 39.91640428150164), CoordinateTransformUtils.wgs84ToGcj02(116.404, 39.915), 1e-9)
        same(Point(116.41036949371029, 39.92133699351021), CoordinateTransformUtils.gcj02ToBd09(116.404, 39.915), 1e-9)
        same(Point(116.39762729119315, 39.90865673957631), CoordinateTransformUtils.bd09ToGcj02(116.404, 39.915), 1e-9)
        val gcj = CoordinateTransformUtils.wgs84ToGcj02(116.404, 39.915)
        same(Point(116.404, 39.915), CoordinateTransformUtils.gcj02ToWgs84Exactly(gcj.lng, gcj.lat), 1e-8)
        val bd = CoordinateTransformUtils.wgs84ToBd09(121.47, 31.23)
        // The BD-09 round trip is held only to 1e-5, looser than the 1e-8 of the exact GCJ-02
        // inverse above.
        same(Point(121.47, 31.23), CoordinateTransformUtils.bd09ToWgs84(bd.lng, bd.lat), 1e-5)
        same(Point(-0.1276, 51.5072), CoordinateTransformUtils.wgs84ToGcj02(-0.1276, 51.5072), 0.0)
    }
}
