/*
 * Checks the map screen as a whole on the MapActivity opened by MapScreenTest: plan drawing, floor
 * switching, selection, the issue filter, drawer sync, module switching, the offline message and
 * logout. The plan's content is read from MapView.canvasState, where paths carry room ids, icons
 * carry building element ids and circles carry issue ids. The left panel is read through screen
 * texts, and header() picks out its count line. Some tests drive MapView directly with synthetic
 * touch events, reflection and updateState to check its gesture handling and redraws.
 */
package com.brasano.map

import android.view.MotionEvent
import android.view.View
import android.widget.Spinner
import com.brasano.R
import com.brasano.backendapi.BackendApiService
import com.brasano.core.model.project.Module
import com.brasano.db.dao.IssueDao
import com.brasano.mapview.MapState
import com.brasano.mapview.RectD
import com.brasano.mapview.internal.MapView
import com.brasano.testing.idle
import com.brasano.testing.onApp
import com.brasano.testing.screenTexts
import com.brasano.testing.selectModule
import com.brasano.testing.tapMapIcon
import com.brasano.testing.tapText
import com.brasano.testing.waitUntil
import com.brasano.util.dataOrNull
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** The map screen of the seed project Wohnpark Nord (Quality) on a tablet, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class MapTest : MapScreenTest() {
	/**
	 * Assumes that the root view of fragmentMap is the MapView itself; the cast fails otherwise.
	 */
	private val mapView get() = map.fragmentMap.requireView() as MapView
	/**
	 * Ids are returned in drawing order, and the assertions compare whole lists, so order matters.
	 */
	private fun rooms() = mapView.canvasState.paths.map { it.id }
	private fun icons() = mapView.canvasState.icons.map { it.id }
	private fun circles() = mapView.canvasState.circles.map { it.id }
	/**
	 * Returns null while neither count line is shown, so equality waits on it keep polling until
	 * the panel has loaded.
	 */
	private fun header() = screenTexts().firstOrNull { "On this floor." in it || "In this project." in it }

	@Test
	fun floorPlanShowsTheGroundFloorsRoomsElementsAndIssueCircles() {
		waitUntil { rooms().isNotEmpty() && icons().isNotEmpty() && mapView.canvasState.images.isNotEmpty() }
		assertEquals(listOf("1001", "1002", "1003", "1004"), rooms())
		assertEquals(listOf("2001", "2002", "2003", "2004"), icons())
		// Only Defect_9002 has a circle, even though the header below counts three issues on this
		// floor.
		assertEquals(listOf("Defect_9002"), circles())
		waitUntil { header() == "3 issues On this floor." }
	}

	@Test
	fun switchingFloorChangesThePlanAndItsCounts() {
		waitUntil { rooms().isNotEmpty() }
		// Position 0 of the floor spinner is the upper floor, with rooms 1005 and 1006 and the
		// single element 2005.
		map.findViewById<Spinner>(R.id.spinner_floor).setSelection(0)
		waitUntil { rooms() == listOf("1005", "1006") && icons() == listOf("2005") }
		assertEquals(emptyList<String>(), circles())
		waitUntil { header() == "0 issues On this floor." }
		// The last three texts are expected to be the floor's name followed by two zero counts.
		assertEquals(listOf("01 Obergeschoss", "0", "0"), screenTexts().takeLast(3))
	}

	@Test
	fun tappingAnElementsIconSelectsIt() {
		waitUntil { icons().isNotEmpty() }
		tapMapIcon(map, "2001")
		waitUntil { map.mapContextVm.viewState.value.buildingElement?.id == "2001" }
		waitUntil { "1 issue for this door." in screenTexts() }
	}

	@Test
	fun planViewTakesNoPinchForATapRedrawsWhenPannedAndRendersEachNewState() {
		waitUntil { icons().isNotEmpty() && mapView.canvasState.images.isNotEmpty() }
		val icon = mapView.canvasState.icons.single { it.id == "2001" }
		// Plan y is negated before the canvas matrix maps the point to view pixels, which gives
		// the touch position of icon 2001.
		val (x, y) = floatArrayOf(icon.point.x.toFloat(), -icon.point.y.toFloat()).also { mapView.canvasState.matrix.mapPoints(it) }
		// Builds one event with one finger pointer for each x value, all at the icon's y. Pointer
		// ids run 0, 1 and so on.
		fun touch(action: Int, vararg xs: Float) = MotionEvent.obtain(0, 0, action, xs.size,
			Array(xs.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } },
			Array(xs.size) { i -> MotionEvent.PointerCoords().apply { this.x = xs[i]; this.y = y } }, 0, 0, 1f, 1f, 0, 0, 0, 0)
		// Encodes pointer index 1 into the action bits, so the POINTER_DOWN and POINTER_UP events
		// below refer to the second finger.
		val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
		// First finger down on the icon, second finger down 300 px to the right, then both up.
		// This is a two-finger gesture that starts on the icon.
		listOf(touch(MotionEvent.ACTION_DOWN, x), touch(MotionEvent.ACTION_POINTER_DOWN or second, x, x + 300), touch(MotionEvent.ACTION_POINTER_UP or second, x, x + 300),
			touch(MotionEvent.ACTION_UP, x)).forEach { mapView.dispatchTouchEvent(it) }
		idle()
		// Idling on both sides of the pause lets any tap that is handled after a delay run before
		// the check.
		Thread.sleep(300)
		idle()
		// The two-finger gesture must not have selected element 2001.
		assertNull(map.mapContextVm.viewState.value.buildingElement)

		// The invalidation flag is cleared first, so the assertion below only sees the
		// invalidation caused by the pan.
		shadowOf(mapView).clearWasInvalidated()
		map.fragmentMap.panToMarker("2001")
		assertTrue(shadowOf(mapView).wasInvalidated())

		// A new plan's bounds give a new pretransform, with which the unchanged icons are drawn again.
		val state = ReflectionHelpers.getField<MapState>(mapView, "state")
		val pdf = state.pdf!!
		// Moves the plan's left edge 50 units left and its top edge 50 units up, which changes the
		// bounds and with them the pretransform.
		onApp { mapView.updateState(state.copy(pdf = pdf.copy(bounds = RectD(pdf.bounds.left - 50, pdf.bounds.top + 50, pdf.bounds.right, pdf.bounds.bottom)))) }
		val pretransform = mapView.canvasState.pretransform
		val marker = state.markers.single { it.id == "2001" }
		// The icon's drawn x must equal (marker x + translateX) × scale under the new
		// pretransform, to within 1e-6.
		assertEquals((marker.point.x + pretransform.translateX) * pretransform.scale, mapView.canvasState.icons.single { it.id == "2001" }.point.x, 1e-6)

		onApp { mapView.updateState(state.copy(spaces = emptyList(), markers = emptyList(), pdf = null)) }
		// A state with no spaces, no markers and no pdf must clear the rooms, icons and images
		// from the canvas.
		assertEquals(listOf(0, 0, 0), listOf(rooms().size, icons().size, mapView.canvasState.images.size))
	}

	@Test
	fun filterHidesTheMatchingIssuesAndResetBringsThemBack() {
		waitUntil { "Türblatt verkratzt" in screenTexts() }
		val menu = map.findViewById<NavigationView>(R.id.nav_view).menu
		// Switching the minor-defects filter hides two of the three issues, leaving only
		// "Steckdose fehlt" and a "1 filter active" note.
		SwitchMenuItem.fromMenuId(menu, R.id.menuitem_filter_defects_minor).switch.performClick()
		waitUntil { header() == "1 issue On this floor." }
		assertTrue("1 filter active" in screenTexts())
		assertEquals(listOf("Steckdose fehlt"), screenTexts().filter { it in listOf("Steckdose fehlt", "Türblatt verkratzt", "Fuge offen") })

		// The reset button lives inside the menu item's action view, not in the item itself.
		menu.findItem(R.id.menuitem_filter_reset).actionView!!.findViewById<android.view.View>(R.id.button).performClick()
		waitUntil { header() == "3 issues On this floor." }
	}

	@Test
	fun drawerSyncSendsALocallyChangedIssue() {
		// Changes the comment only in the local database. The sync below must then push it, and
		// the backend returns the issue under id "9002".
		onApp { get<IssueDao>().saveComment("Defect_9002", "Steckdose gesetzt") }
		map.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_sync, 0)
		waitUntil { "Data synchronised" in screenTexts() }
		val backendIssue = onApp { get<BackendApiService>().readDefects("100") }.dataOrNull()!!.single { it.id == "9002" }
		assertEquals("Steckdose gesetzt", backendIssue.comment)
	}

	@Test
	fun moduleSwitchSwapsTheListPanel() {
		waitUntil { "Steckdose fehlt" in screenTexts() }
		selectModule(map, Module.Info)
		// "Estrich trocknet bis Freitag" is the Info module's seed entry, so its appearance shows
		// the panel has switched.
		waitUntil { "Estrich trocknet bis Freitag" in screenTexts() }
		assertEquals(Module.Info, map.mapContextVm.latestModule)
		assertFalse("Steckdose fehlt" in screenTexts())
	}

	@Test
	fun moduleSwitchFromADetailUnselectsAndShowsTheFloorsList() {
		waitUntil { "Steckdose fehlt" in screenTexts() }
		tapText("Steckdose fehlt")
		waitUntil { "Room" in screenTexts() }
		selectModule(map, Module.Info)
		waitUntil { header() == "1 info On this floor." }
		// Switching modules from an open detail is expected to clear the selected building
		// element.
		assertNull(map.mapContextVm.viewState.value.buildingElement)
		selectModule(map, Module.Todo)
		waitUntil { header() == "1 task left On this floor." }
		assertTrue("1 filter active" in screenTexts())
	}

	@Test
	fun moduleSwitchAfterGoingToTheRoomShowsTheFloorsList() {
		waitUntil { "Steckdose fehlt" in screenTexts() }
		tapText("Steckdose fehlt")
		waitUntil { "Room" in screenTexts() }
		tapText("Room")
		waitUntil { "1 issue in this room." in screenTexts() }
		selectModule(map, Module.Info)
		waitUntil { header() == "1 info On this floor." }
		// No lookup of the room's list answers for the new module afterwards.
		repeat(100) { idle(); Thread.sleep(10) }
		// The header is read again after the settling loop, so a late answer from the room's
		// lookup would make this fail.
		assertEquals("1 info On this floor.", header())
		assertTrue("Estrich trocknet bis Freitag" in screenTexts())
		selectModule(map, Module.Quality)
		waitUntil { header() == "3 issues On this floor." }
		repeat(100) { idle(); Thread.sleep(10) }
		assertEquals("3 issues On this floor.", header())
	}

	@Test
	fun offlineMessageStaysUntilTheDeviceIsOnlineAgain() {
		waitUntil { "Steckdose fehlt" in screenTexts() }
		val connectivity = app.getSystemService(android.net.ConnectivityManager::class.java)
		// Simulates losing the network by calling onLost on every registered callback.
		// activeNetwork must still be non-null at this point.
		shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
		waitUntil { "The device is offline" in screenTexts() }
		// Moves the main looper 10 seconds ahead to check that the message does not go away on a
		// timer.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10))
		assertTrue("The device is offline" in screenTexts())
		com.brasano.testing.deviceOnline(app)
		waitUntil { "The device is offline" !in screenTexts() }
	}

	@Test
	fun optionsMenuLogoutAsksFirstAndTheLeftPanelCollapses() {
		waitUntil { "Steckdose fehlt" in screenTexts() }
		map.findViewById<View>(R.id.todo_button_collapse).performClick()
		// Collapsing hides the whole left panel, fragment_left, not just its list.
		waitUntil { !map.findViewById<View>(R.id.fragment_left).isShown }
		map.findViewById<View>(R.id.todo_button_expand).performClick()
		waitUntil { "Steckdose fehlt" in screenTexts() }

		shadowOf(map).clickMenuItem(R.id.menu_item_logout)
		// The logout menu item must open a confirmation dialog before anything is logged out.
		assertTrue("Do you really want to log out?" in screenTexts())
		(ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
		idle()
		// Confirming the dialog clears the current user.
		assertNull(get<com.brasano.db.dao.UserDao>().currentUser())
	}
}
