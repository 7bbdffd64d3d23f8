/*
 * UI tests of the ElementCreator module on the map screen, using the map activity held by
 * MapScreenTest. setUp waits for the first screen's content, switches module and waits for the
 * floor's element list; createDoor places and saves a new door through the editor, openDetail taps
 * an element's icon on the map, and elements reads the stored elements of project 100 from
 * ProjectDao. Most steps poll screen texts or the store with waitUntil, because both change
 * asynchronously after each action.
 */
package com.brasano.map

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.brasano.R
import com.brasano.core.model.SyncState
import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.Module
import com.brasano.db.dao.IssueDao
import com.brasano.db.dao.ProjectDao
import com.brasano.testing.idle
import com.brasano.testing.onApp
import com.brasano.testing.screenTexts
import com.brasano.testing.selectModule
import com.brasano.testing.tapMapIcon
import com.brasano.testing.tapMapPoint
import com.brasano.testing.tapText
import com.brasano.testing.waitUntil
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import kotlinx.coroutines.flow.first
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** The ElementCreator module on the map of Wohnpark Nord, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class BuildingElementsTest : MapScreenTest() {
	@Before
	fun setUp() {
		// Waits for the initial content before switching module, then for the element list of this
		// floor.
		waitUntil { "Fuge offen" in screenTexts() }
		selectModule(map, Module.ElementCreator)
		waitUntil { "4 elements On this floor." in screenTexts() }
	}

	/**
	 * Each finds the single fragment of its type; single throws if none or several are attached,
	 * so call them only while that panel is open.
	 */
	private fun edit(): View = map.supportFragmentManager.fragments.filterIsInstance<com.brasano.map.buildingelements.EditBuildingElementFragment>().single().requireView()
	private fun detail(): View = map.supportFragmentManager.fragments.filterIsInstance<com.brasano.map.buildingelements.BuildingElementDetailFragment>().single().requireView()
	/**
	 * Read from the store rather than from the screen, so assertions see what was actually saved.
	 */
	private fun elements() = GlobalContext.get().get<ProjectDao>().find("100")!!.buildingElements

	/** Places a door described [description] at (5, 20) in the bathroom A.00.03 and saves it. */
	private fun createDoor(description: String): BuildingElement {
		// Tapping a point in the room brings up the New element choice.
		tapMapPoint(map, 4.0, 25.0)
		waitUntil { "New element" in screenTexts() }
		tapText("New element")
		waitUntil { "Monitoring point" in screenTexts() }
		assertTrue("Tap the map to place the Element" in screenTexts())
		// Position 1 of the type spinner gives a door, as the type assertion in the sync test
		// shows.
		edit().findViewById<Spinner>(R.id.spinner_type).setSelection(1)
		edit().findViewById<EditText>(R.id.description).setText(description)
		idle()
		// Save stays disabled until the element has a position on the map.
		assertFalse(edit().findViewById<View>(R.id.button_save).isEnabled)
		tapMapPoint(map, 5.0, 20.0)
		waitUntil { edit().findViewById<View>(R.id.button_save).isEnabled }
		tapText("Save")
		// The saved element is found by its description because its id is not known beforehand.
		waitUntil { elements().any { it.description == description } }
		return elements().single { it.description == description }
	}

	/** Taps [element]'s icon on the map and waits for [shown]: its detail by default. */
	private fun openDetail(element: BuildingElement, shown: String? = element.description) {
		// invalidate makes the map state rebuild; the wait then checks the canvas holds an icon
		// with the element's id before tapping it.
		map.mapContextVm.invalidate()
		waitUntil { (map.fragmentMap.requireView() as com.brasano.mapview.internal.MapView).canvasState.icons.any { it.id == element.id } }
		tapMapIcon(map, element.id)
		// When shown is something other than the description, the detail panel does not have to be
		// visible.
		waitUntil { shown in screenTexts() && (shown != element.description || detail().isShown) }
	}

	@Test
	fun listShowsTheElementsOfTheFloor() {
		val described = listOf("Eingangstür", "Wanddurchbruch Küche", "Deckendurchbruch Bad", "Messpunkt Flur")
		// The four described elements appear on screen in exactly this order.
		assertEquals(described, screenTexts().filter { it in described })
	}

	@Test
	fun listIsShownAgainWhenItsViewIsRecreated() {
		val list = map.supportFragmentManager.fragments.filterIsInstance<com.brasano.map.buildingelements.BuildingElementsFragment>().single()
		// Detaching and attaching again recreates the fragment's view, after which the list must
		// be filled again.
		map.supportFragmentManager.beginTransaction().detach(list).commitNow()
		map.supportFragmentManager.beginTransaction().attach(list).commitNow()
		waitUntil { "4 elements On this floor." in screenTexts() && "Eingangstür" in screenTexts() }
	}

	@Test
	fun newDoorPlacedOnTheMapIsStoredAndCarriesTheBackendsIdAfterSync() {
		val door = createDoor("Tür Bad")
		// The new door is stored in state Created with room 1003 as its parent.
		assertEquals(listOf(BuildingElement.Type.Door, "1003", SyncState.Created), listOf(door.type, door.parentId, door.syncState))
		// geometry holds x and y as comma-separated text; the tap at 5, 20 is checked within 0.01.
		val (x, y) = door.geometry.split(",").map(String::toDouble)
		assertEquals(5.0, x, 0.01)
		assertEquals(20.0, y, 0.01)

		map.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_sync, 0)
		waitUntil { "Data synchronised" in screenTexts() }
		val synced = elements().single { it.description == "Tür Bad" }
		// After sync the element's id is all digits and its state Unchanged, so the local id has
		// been replaced by the backend's.
		assertTrue(synced.id.all(Char::isDigit))
		assertEquals(SyncState.Unchanged, synced.syncState)
	}

	@Test
	fun detailOfALocalElementOffersEditAndDeleteAndDeleteRemovesIt() {
		val door = createDoor("Tür Bad")
		openDetail(door)
		assertTrue(screenTexts().containsAll(listOf("Door", "Tür Bad", "Bad", "Edit", "Delete")))
		tapText("Delete")
		waitUntil { elements().none { it.id == door.id } }
		// Once the door is deleted the detail closes, the room lists its remaining element, and
		// the selection falls back to room 1003.
		waitUntil { !detail().isShown && "1 element in this room." in screenTexts() }
		assertEquals("1003", map.mapContextVm.viewState.value.buildingElement?.id)
	}

	@Test
	fun editingALocalElementChangesItsDescription() {
		val door = createDoor("Tür Bad")
		openDetail(door)
		tapText("Edit")
		waitUntil { edit().isShown && edit().findViewById<EditText>(R.id.description).text.toString() == "Tür Bad" }
		// The editor shows the number of the room the door belongs to.
		assertEquals("A.00.03", edit().findViewById<android.widget.TextView>(R.id.room_description).text.toString())
		edit().findViewById<EditText>(R.id.description).setText("Schiebetür Bad")
		tapText("Save")
		waitUntil { elements().single { it.id == door.id }.description == "Schiebetür Bad" }
	}

	@Test
	fun syncOfANewIssueOnANewElementListsItWithTheElementsBackendId() {
		val door = createDoor("Schiebetür Bad")
		// Switching to Quality; opening the door then shows its option to add an issue instead of
		// the element detail.
		selectModule(map, Module.Quality)
		openDetail(door, "New issue")
		tapText("New issue")
		waitUntil { "Nothing selected" in screenTexts() }
		map.supportFragmentManager.fragments.filterIsInstance<com.brasano.map.issues.EditIssueFragment>().single().requireView()
			.findViewById<EditText>(R.id.issue_description).setText("Laufschiene schleift")
		tapText("Save")
		waitUntil { "1 issue for this door." in screenTexts() }
		tapText("On this floor")
		// The floor count includes the issue just created.
		waitUntil { "4 issues On this floor." in screenTexts() }

		map.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_sync, 0)
		waitUntil { "Data synchronised" in screenTexts() && "Laufschiene schleift" in screenTexts() }
		val synced = elements().single { it.description == "Schiebetür Bad" }
		val issue = onApp { GlobalContext.get().get<IssueDao>().findAllForProject(null, "100").first() }.single { it.description == "Laufschiene schleift" }
		// After sync the issue refers to the element's new backend id, not to the local id it was
		// created with.
		assertEquals(listOf(true, synced.id), listOf(synced.id.all(Char::isDigit), issue.buildingElementId))
	}
}
