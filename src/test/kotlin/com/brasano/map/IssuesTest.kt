/*
 * Drives the map screen's issue list, issue detail and edit form under Robolectric. It works on
 * the MapActivity that MapScreenTest has already opened for the logged-in seed user against the
 * started backend. Each test starts once the seed issues are listed, acts through taps and direct
 * view calls, and checks the result in three places: the visible texts, the IssueDao rows reached
 * through Koin's `get`, and what BackendApiService returns for project "100" after a drawer sync.
 * Helpers look up the single attached EditIssueFragment or IssueDetailFragment view, switch
 * modules and open the new-issue form on door icon 2001. Most checks are polled through waitUntil
 * rather than asserted once.
 */
package com.brasano.map

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.brasano.R
import com.brasano.backendapi.BackendApiService
import com.brasano.core.model.SyncState
import com.brasano.core.model.project.IssuePriority
import com.brasano.core.model.project.IssueState
import com.brasano.core.model.project.Module
import com.brasano.db.dao.IssueDao
import com.brasano.images.ViewImageActivity
import com.brasano.map.issues.EditIssueFragment
import com.brasano.testing.idle
import com.brasano.testing.launch
import com.brasano.testing.onApp
import com.brasano.testing.screenTexts
import com.brasano.testing.selectModule
import com.brasano.testing.tapMapIcon
import com.brasano.testing.tapText
import com.brasano.testing.waitUntil
import com.brasano.util.dataOrNull
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Issues in the map's left panel of the seed project Wohnpark Nord, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class IssuesTest : MapScreenTest() {
	/**
	 * Descriptions of the seed issues in the order the floor's list shows them; the first test
	 * compares this order, so it must match the list exactly.
	 */
	private val seedIssues = listOf("Steckdose fehlt", "Türblatt verkratzt", "Fuge offen")

	@Before
	fun setUp() {
		// Waiting for the last entry of seedIssues keeps every test from acting on a list that is
		// still filling.
		waitUntil { "Fuge offen" in screenTexts() }
	}

	/**
	 * single() fails the test if no EditIssueFragment is attached, or more than one, so call this
	 * only after the edit form has been opened.
	 */
	private fun edit(): View = map.supportFragmentManager.fragments.filterIsInstance<EditIssueFragment>().single().requireView()
	/**
	 * This is a getter, so each read looks up the button again and every assertion sees the
	 * button's current enabled state.
	 */
	private val saveEnabled get() = edit().findViewById<View>(R.id.button_save).isEnabled
	/**
	 * Takes only the first emission of the flow for building element 2001 in project "100", a
	 * snapshot of the door's issues at the moment of the call.
	 */
	private fun issuesOfTheDoor() = onApp { get<IssueDao>().findAllForBuildingElement(null, "100", "2001").first() }

	private fun switchModule(module: Module) {
		selectModule(map, module)
		// Without this wait, the next step could act on the previous module's panel.
		waitUntil { map.mapContextVm.latestModule == module }
	}

	private fun openNewIssueOnTheDoor() {
		// Icons must be on the canvas before tapping, because tapMapIcon needs the drawn icon for
		// 2001.
		waitUntil { (map.fragmentMap.requireView() as com.brasano.mapview.internal.MapView).canvasState.icons.isNotEmpty() }
		tapMapIcon(map, "2001")
		waitUntil { "New issue" in screenTexts() }
		tapText("New issue")
		// "Nothing selected" is the sign that the edit form is up; the form's fields are only
		// searched after this.
		waitUntil { "Nothing selected" in screenTexts() }
	}

	private fun detail(): View = map.supportFragmentManager.fragments.filterIsInstance<com.brasano.map.issues.IssueDetailFragment>().single().requireView()

	private fun openDetail(description: String) {
		tapText(description)
		// Matching the description as well keeps a detail still showing another issue from passing
		// the wait.
		waitUntil { detail().isShown && detail().findViewById<android.widget.TextView>(R.id.issue_description).text.toString() == description }
	}

	private fun confirmDialog() {
		(ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
		idle()
	}

	@Test
	fun listShowsTheSeedIssuesOfTheFloorAndBackLeavesADetail() {
		// Filtering the screen texts down to the seed descriptions keeps their on-screen order, so
		// this checks both which issues are shown and in what order.
		assertEquals(seedIssues, screenTexts().filter { it in seedIssues })
		openDetail("Türblatt verkratzt")
		map.onBackPressed()
		// After back, the panel is expected to list the issues of the door the closed issue
		// belongs to, not the whole floor.
		waitUntil { "1 issue for this door." in screenTexts() }
	}

	@Test
	fun detailShowsTheIssueAndItsCommentCanBeSaved() {
		switchModule(Module.Todo)
		waitUntil { "Türblatt verkratzt" in screenTexts() }
		openDetail("Türblatt verkratzt")
		val texts = screenTexts()
		// The expected timestamp string follows the sandbox's default locale and time zone, so it
		// changes if either changes.
		assertTrue(texts.containsAll(listOf("1", "A.00.01-T1", "Mar 1, 2024, 9:00:00 AM", "Türblatt verkratzt", "Rohbau Meier")))

		tapText("Comment")
		// The leading and trailing spaces are intentional. The next wait expects "  Zarge prüfen "
		// to be stored as "Zarge prüfen", which checks that the comment is trimmed before saving.
		ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.textfield_comment).setText("  Zarge prüfen ")
		confirmDialog()
		waitUntil { get<IssueDao>().findFirst("Defect_9001")?.comment == "Zarge prüfen" }
		waitUntil { "Zarge prüfen" in screenTexts() }
	}

	@Test
	fun markAsDoneReleasesTheDefect() {
		switchModule(Module.Todo)
		waitUntil { "Türblatt verkratzt" in screenTexts() }
		openDetail("Türblatt verkratzt")
		tapText("Mark as done")
		// Marking as done should move the issue to Released, and the row should then carry
		// SyncState.Updated until it has been synced.
		waitUntil { get<IssueDao>().findFirst("Defect_9001")?.state == IssueState.Released }
		assertEquals(SyncState.Updated, get<IssueDao>().findFirst("Defect_9001")!!.syncState)
		waitUntil { !detail().isShown && "0 tasks left for this door." in screenTexts() }
	}

	@Test
	fun goToTheRoomClosesTheDetailAndListsTheRoomsIssues() {
		openDetail("Steckdose fehlt")
		tapText("Room")
		// The Room button is expected to close the detail and switch the panel to the issue's
		// room, which here is room 1002.
		waitUntil { !detail().isShown && "1 issue in this room." in screenTexts() }
		assertEquals("1002", map.mapContextVm.viewState.value.buildingElement?.id)
	}

	@Test
	fun newDefectIsStoredAndReachesTheBackendAfterSync() {
		openNewIssueOnTheDoor()
		edit().findViewById<EditText>(R.id.issue_description).setText("Kratzer an der Zarge")
		// Clicking button_major sets the priority; the stored row is checked for
		// IssuePriority.Major below.
		edit().findViewById<View>(R.id.button_major).performClick()
		// Spinner position 2 is expected to store company "10". In the edit test, position 1
		// stores "11".
		edit().findViewById<Spinner>(R.id.spinner_responsible).setSelection(2)
		idle()
		tapText("Save")
		waitUntil { "2 issues for this door." in screenTexts() }
		// single fails unless exactly one of the door's issues is locally created and not yet
		// synced.
		val created = issuesOfTheDoor().single { it.syncState == SyncState.Created }
		assertEquals(listOf("Kratzer an der Zarge", IssuePriority.Major, "10"), listOf(created.description, created.priority, created.assignedCompanyId))

		// Triggers the drawer's sync entry as if it had been tapped.
		map.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_sync, 0)
		waitUntil { "Data synchronised" in screenTexts() }
		// The backend copy is found by description, because the locally created issue's backend id
		// is not known to the test.
		val sent = onApp { get<BackendApiService>().readDefects("100") }.dataOrNull()!!.single { it.description == "Kratzer an der Zarge" }
		assertEquals(listOf("2001", "10"), listOf(sent.buildingElementId, sent.assignedCompanyId))
		// After a successful sync the local row should be back to Unchanged.
		assertEquals(SyncState.Unchanged, issuesOfTheDoor().single { it.description == "Kratzer an der Zarge" }.syncState)
	}

	@Test
	fun blankDescriptionKeepsSaveDisabledWhenCreating() {
		openNewIssueOnTheDoor()
		// A new issue starts with an empty description, so Save must start disabled.
		assertFalse(saveEnabled)
		edit().findViewById<EditText>(R.id.issue_description).setText("Kante")
		// No idle is needed before this check, but the whitespace case below idles first. "Kante"
		// enables Save, and "   " disables it again, so the description is trimmed before the
		// empty check.
		assertTrue(saveEnabled)
		edit().findViewById<EditText>(R.id.issue_description).setText("   ")
		idle()
		assertFalse(saveEnabled)
	}

	@Test
	fun editingChangesTheResponsibleCompanyAndPriority() {
		openDetail("Türblatt verkratzt")
		tapText("Edit")
		// Waiting for saveEnabled too makes sure the form has been filled from the existing issue
		// before it is changed.
		waitUntil { "Responsible:" in screenTexts() && saveEnabled }
		edit().findViewById<View>(R.id.button_major).performClick()
		edit().findViewById<Spinner>(R.id.spinner_responsible).setSelection(1)
		idle()
		tapText("Save")
		// An edit of a synced issue is expected to mark it Updated.
		waitUntil { get<IssueDao>().findFirst("Defect_9001")!!.syncState == SyncState.Updated }
		val issue = get<IssueDao>().findFirst("Defect_9001")!!
		// Priority and company change while the description stays as it was.
		assertEquals(listOf(IssuePriority.Major, "11", "Türblatt verkratzt"), listOf(issue.priority, issue.assignedCompanyId, issue.description))
	}

	@Test
	fun deletingAnUnsyncedIssueRemovesIt() {
		openNewIssueOnTheDoor()
		edit().findViewById<EditText>(R.id.issue_description).setText("Doppelt erfasst")
		tapText("Save")
		waitUntil { "2 issues for this door." in screenTexts() }
		openDetail("Doppelt erfasst")
		tapText("Delete")
		// none() checks that the row is gone completely, not just marked for deletion.
		waitUntil { issuesOfTheDoor().none { it.description == "Doppelt erfasst" } }
		waitUntil { "1 issue for this door." in screenTexts() }
	}

	@Test
	fun tappingThePhotoOpensTheImageViewWithItsPath() {
		// Places a one-byte file where the detail is expected to find Defect_9001's cached photo.
		// The parent directories are created first because writeBytes does not create them.
		val photo = app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)!!.resolve("projects/100/issues/cache/Defect_9001.jpg")
			.apply { parentFile!!.mkdirs() }.apply { writeBytes(byteArrayOf(1)) }
		openDetail("Türblatt verkratzt")
		detail().findViewById<ImageView>(R.id.issue_image).performClick()
		var next: Intent? = null
		// nextStartedActivity removes the intent it returns, so it is captured into `next` the
		// moment it appears.
		waitUntil { shadowOf(map).nextStartedActivity?.also { next = it } != null }
		assertEquals(listOf("view-image", photo.absolutePath), listOf(next!!.action, next!!.getStringExtra("image-file-path")))
		// Launching ViewImageActivity with the captured intent checks that the path it carries
		// leads to a shown image.
		assertTrue(launch<ViewImageActivity>(next!!).imageView.isShown)
	}
}
