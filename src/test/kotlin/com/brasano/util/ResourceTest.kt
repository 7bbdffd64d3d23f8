/*
 * Checks how Resource's map, flatMap, onEach and dataOrNull treat Success and each failure
 * variant, and how the string extension invertYCoordinate negates the y part.
 */
package com.brasano.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ResourceTest {
	@Test
	fun successIsMappedAndFailuresKeepTheirVariant() {
		val success: Resource<Int> = Resource.Success(2)
		assertEquals(Resource.Success("2"), success.map { it.toString() })
		assertEquals(Resource.Failure.Network<String>(), success.flatMap { Resource.Failure.Network<String>() })
		var seen = 0
		// onEach hands the data to its action, which sets seen to 2, and gives back a Resource
		// equal to the one it was called on.
		assertEquals(success, success.onEach { seen = it })
		assertEquals(2, seen)

		val cause = Exception("x")
		val http: Resource<Int> = Resource.Failure.Server.Http(403, "Forbidden", cause)
		// A failure passes through map and flatMap with its variant and fields intact, so Http
		// keeps 403, its message and its cause, and only the type parameter changes.
		assertEquals(Resource.Failure.Server.Http<String>(403, "Forbidden", cause), http.map { it.toString() })
		assertEquals(Resource.Failure.Server.UnexpectedResponse<String>("bad"),
			(Resource.Failure.Server.UnexpectedResponse<Int>("bad") as Resource<Int>).flatMap { Resource.Success("$it") })
		assertTrue((Resource.Failure.Cancelled<Int>() as Resource<Int>).map { it } is Resource.Failure.Cancelled)
		assertNull(http.dataOrNull())
		assertEquals(2, success.dataOrNull())
	}

	@Test
	fun yCoordinateIsNegated() {
		// Only the part after the comma changes sign, so "3,4" becomes "3,-4" and back again, a
		// zero gains no minus sign, and text with no comma gives null.
		assertEquals("3,-4", "3,4".invertYCoordinate())
		assertEquals("3,4", "3,-4".invertYCoordinate())
		assertEquals("3,0.0", "3,0.0".invertYCoordinate())
		assertNull("3".invertYCoordinate())
	}
}
