/*
 * Checks that String.asLinearRing rejects a closed three-point string and drops the repeated
 * closing point of a longer ring.
 */
package com.brasano.mapview

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MathTest {
	@Test
	fun aClosedGeometryOfThreePointsIsNoRingAndItsClosingPointIsDropped() {
		assertNull("0,0 4,0 0,0".asLinearRing())
		assertEquals(listOf(PointD(0.0, 0.0), PointD(4.0, 0.0), PointD(4.0, 3.0)), "0,0 4,0 4,3 0,0".asLinearRing()!!.points)
	}
}
