/*
 * Runs the hotel flavour end to end. setUp sets the flavour system property, marks the device
 * online and logs in the seed user. Each test then launches project selection, follows it to the
 * map of Hotel Seeblick (project "200") and works on the housekeeping task list or a room
 * checklist. Results are checked on screen, in the local DAOs reached through Koin, and in what
 * BackendApiService reads back for project "200" and device "D1". tearDown stops Koin and the
 * backend and clears the property. Two tests start a second backend over an edited copy of the
 * seed, with the project's switches turned off.
 */
package com.brasano.project

import android.content.Intent
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.brasano.R
import com.brasano.backendapi.BackendApiService
import com.brasano.core.model.project.CleaningStatus
import com.brasano.core.model.project.IssuePriority
import com.brasano.db.dao.HousekeepingTaskDao
import com.brasano.db.dao.IssueDao
import com.brasano.testing.followFrom
import com.brasano.testing.screenTexts
import com.brasano.testing.shownText
import com.brasano.testing.tapMapPoint
import com.brasano.testing.tapText
import com.brasano.util.dataOrNull
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.robolectric.annotation.Config
import com.brasano.construction.FLAVOR_SETTING
import com.brasano.core.model.user.User
import com.brasano.db.dao.UserDao
import com.brasano.testing.deviceOnline
import com.brasano.testing.launch
import com.brasano.testing.logInSeedUser
import com.brasano.testing.onApp
import com.brasano.testing.startBackend
import com.brasano.testing.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The hotel flavour. RetrofitApiService keeps the flavour's project type for the whole process, so
 * these tests run in a Robolectric sandbox of their own (another graphics mode) from the
 * construction ones.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HotelTest {
	/**
	 * Started when the test instance is created, so before setUp; JUnit creates a new instance for
	 * each test.
	 */
	private val server = startBackend()
	private val app get() = RuntimeEnvironment.getApplication()
	private inline fun <reified T : Any> get(): T = GlobalContext.get().get()

	@Before
	fun setUp() {
		// Set before login and before any launch, so everything started afterwards runs as the
		// hotel flavour.
		System.setProperty(FLAVOR_SETTING, "hotel")
		deviceOnline(app)
		logInSeedUser()
	}

	@After
	fun tearDown() {
		stopKoin()
		server.stop()
		// Clearing the property after stopping Koin keeps the flavour from reaching the next test
		// in this sandbox.
		System.clearProperty(FLAVOR_SETTING)
	}

	@Test
	fun singleHotelProjectOpensByItself() {
		val screen: SelectModuleAndProjectActivity = launch(Intent("select-project").setPackage(app.packageName))
		var next: Intent? = null
		// nextStartedActivity removes the intent it returns, so it is captured the moment it
		// appears.
		waitUntil { shadowOf(screen).nextStartedActivity?.also { next = it } != null }
		// With only one hotel project, the selection screen is expected to skip straight to
		// housekeeping for project "200".
		assertEquals(listOf("housekeeping", "200", "Hotel Seeblick"), listOf(next!!.action, next!!.getStringExtra("projectId"), next!!.getStringExtra("projectName")))
		assertTrue(next!!.getBooleanExtra("featureToggleSanitization", false))
		// Opening the project by itself also stores Housekeeping as the user's latest module.
		assertEquals(com.brasano.db.entity.ModuleEntity.Housekeeping, get<UserDao>().getLatestModule())
	}

	/** The map of Hotel Seeblick as the app opens it: the single hotel project, Housekeeping module, or the one [choose] picks on the project selection. */
	private fun openMap(choose: () -> Unit = {}): com.brasano.map.MapActivity {
		// choose runs on the launched selection screen before followFrom moves on to the map it
		// starts.
		val map: com.brasano.map.MapActivity = followFrom(launch<SelectModuleAndProjectActivity>(Intent("select-project").setPackage(app.packageName)).also { choose() })
		waitUntil { "2 tasks left On this floor." in screenTexts() }
		// Room paths must be drawn before openChecklist taps the plan by coordinates.
		waitUntil { (map.fragmentMap.requireView() as com.brasano.mapview.internal.MapView).canvasState.paths.isNotEmpty() }
		return map
	}

	/** Taps the room at plan x [x] (101 at 5, 102 at 25) and waits for its checklist. */
	private fun openChecklist(map: com.brasano.map.MapActivity, x: Double) {
		// y is always 5.0, so only x decides which room is tapped.
		tapMapPoint(map, x, 5.0)
		// "Bett" is a checklist item, and its appearance shows that a checklist has opened.
		waitUntil { "Bett" in screenTexts() }
	}

	/**
	 * single fails unless device D1 has exactly one task for building element beid in project
	 * "200".
	 */
	private fun backendTask(beid: String) =
		onApp { get<BackendApiService>().readHousekeepingTasks("200", "D1") }.dataOrNull()!!.single { it.buildingElementId == beid }

	@Test
	@Config(qualifiers = TABLET)
	fun taskListShowsTheSeedTasksNotCleanedFirstAndTheDeviceId() {
		val map = openMap()
		// The task count comes first, then room 101's card, then room 102's card.
		assertEquals(listOf("2 tasks left On this floor.", "101", "102"), screenTexts().filter { "tasks left" in it || it in listOf("101", "102") })
		// The badge's first two TextViews are joined, for example "Device ID: " and "D1" give
		// "Device ID: D1".
		assertEquals("Device ID: D1", map.findViewById<ViewGroup>(R.id.device_id_container).let { badge -> (0..1).joinToString("") { (badge.getChildAt(it) as android.widget.TextView).text } })
	}

	/** The first view of [type] in the task list's panel. */
	private fun <V> com.brasano.map.MapActivity.taskList(type: Class<V>): V {
		// Depth-first search in child order; it returns the outermost, first-found view of the
		// requested type.
		fun android.view.View.find(): V? = if (type.isInstance(this)) type.cast(this)
			else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find() } }
		// !! fails the test if the left panel holds no view of that type.
		return findViewById<ViewGroup>(R.id.fragment_left).find()!!
	}

	/** Room 101's card in the task list. */
	private fun firstCard(map: com.brasano.map.MapActivity) = map.taskList(RecyclerView::class.java).getChildAt(1) as ViewGroup

	/** The info, lock and locator buttons of room 101's card. */
	private fun firstCardButtons(map: com.brasano.map.MapActivity) =
		(firstCard(map).getChildAt(0) as ViewGroup).let { row -> (0 until row.childCount).map(row::getChildAt).filterIsInstance<ImageButton>() }

	@Test
	@Config(qualifiers = TABLET)
	fun tappingACardOpensItsRoomsChecklist() {
		val map = openMap()
		firstCard(map).performClick()
		// Clicking the card opens the checklist for room group 101, room 101.
		waitUntil { "Group: 101, Room: 101" in screenTexts() }
	}

	@Test
	@Config(qualifiers = TABLET)
	fun pullToRefreshReadsTheTasksFromTheBackend() {
		val map = openMap()
		// Marks task 802 as cleaned in the backend only, without going through the app, so just a
		// refresh can bring the change to the list.
		onApp { get<BackendApiService>().updateHousekeepingTask("200", "802", CleaningStatus.Cleaned.WithoutIssues) }
		val pull = map.taskList(androidx.swiperefreshlayout.widget.SwipeRefreshLayout::class.java)
		// The private listener is called directly, as a completed pull would call it, and the
		// count should drop from 2 to 1.
		org.robolectric.util.ReflectionHelpers.getField<androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener>(pull, "mListener").onRefresh()
		waitUntil { "1 task left On this floor." in screenTexts() }
	}

	@Test
	@Config(qualifiers = TABLET)
	fun taskInfoOpensInADialogAndTheLocatorFindsTheRoomGroup() {
		val map = openMap()
		// Index 0 is the info button; its dialog shows the task's note and a title naming room
		// 101.
		firstCardButtons(map)[0].performClick()
		waitUntil { "Spätabreise" in screenTexts() }
		assertTrue("Info for room 101" in screenTexts())
		// Index 2 is the locator, which is expected to locate room group 801.
		firstCardButtons(map)[2].performClick()
		waitUntil { map.mapContextVm.viewState.value.locatedRoomGroup?.groupId == "801" }
	}

	@Test
	@Config(qualifiers = TABLET)
	fun doNotDisturbTogglesAndReachesTheBackend() {
		val map = openMap()
		// Index 1 is the lock button. It is expected to set Do Not Disturb locally for group 801
		// and then on the backend task of building element 3001.
		firstCardButtons(map)[1].performClick()
		waitUntil { onApp { get<HousekeepingTaskDao>().findForRoomGroup("801") }?.cleaningStatus == CleaningStatus.DoNotDisturb }
		waitUntil { backendTask("3001").cleaningStatus == CleaningStatus.DoNotDisturb.code }
	}

	@Test
	@Config(qualifiers = TABLET)
	fun saveStaysDisabledUntilAllIsChecked() {
		val map = openMap()
		openChecklist(map, 5.0)
		val save = shownText("Save")
		// Save stays disabled until " All checked" is ticked; the leading space is part of the
		// label.
		assertFalse(save.isEnabled)
		tapText(" All checked")
		assertTrue(save.isEnabled)
	}

	@Test
	@Config(qualifiers = TABLET)
	fun defectiveItemSavedCreatesAMajorDefectAndSendsTheCleaningStatus() {
		val map = openMap()
		openChecklist(map, 5.0)
		// Tapping "Bett" marks that item as defective.
		tapText("Bett")
		tapText(" All checked")
		tapText("Save")
		// Either count is accepted here; the exact outcome is checked below through the database
		// and the backend.
		waitUntil { "2 tasks left On this floor." in screenTexts() || "1 task left On this floor." in screenTexts() }

		val defect = onApp { get<IssueDao>().findAllForProject(null, "200").first() }.single()
		// A defective item becomes one major issue on room 101's element 3001, named after the
		// item's category.
		assertEquals(listOf(IssuePriority.Major, "3001", "Bett"), listOf(defect.priority, defect.buildingElementId, defect.inventoryCategoryName))
		assertEquals(CleaningStatus.Cleaned.WithIssues.code, backendTask("3001").cleaningStatus)
		// The backend's copy of the defect carries inventory category id "31".
		assertEquals("31", onApp { get<BackendApiService>().readDefects("200") }.dataOrNull()!!.single().inventoryCategoryId)
	}

	@Test
	@Config(qualifiers = TABLET)
	fun cancelGoesBackToTheTaskList() {
		val map = openMap()
		openChecklist(map, 25.0)
		tapText("Cancel")
		waitUntil { "2 tasks left On this floor." in screenTexts() && "Bett" !in screenTexts() }
		// After cancelling, task 802 must still be not cleaned.
		assertEquals(CleaningStatus.NotCleaned, onApp { get<HousekeepingTaskDao>().findForRoomGroup("802") }!!.cleaningStatus)
	}

	@Test
	@Config(qualifiers = TABLET)
	fun sanitizedConfirmationIsSentWithTheCleaning() {
		val map = openMap()
		openChecklist(map, 25.0)
		tapText(" Sanitized")
		tapText(" All checked")
		tapText("Save")
		waitUntil { backendTask("3003").cleaningStatus == CleaningStatus.Cleaned.WithoutIssues.code }
		// Only the sanitized confirmation was ticked, so only its time is sent and the ventilated
		// time stays null.
		assertTrue(backendTask("3003").sanitizedTime != null)
		assertNull(backendTask("3003").ventilatedTime)
	}

	/** Over a copy of the seed with the hotel's switches off and [projects] put first in its list, [open] shows room 102's checklist without either switch. */
	private fun confirmationWithBothSwitchesOff(projects: String = "", open: () -> com.brasano.map.MapActivity) {
		// Works on copies in a temporary folder, so the seed files under stubs/backend stay
		// unchanged.
		val folder = kotlin.io.path.createTempDirectory().toFile()
		java.io.File("stubs/backend/floorplan.pdf").copyTo(folder.resolve("floorplan.pdf"))
		val seed = folder.resolve("seed.json").apply {
			// Every "toggle_<name>": "1" becomes "toggle_<name>": "0", and the projects text is
			// inserted at the start of the seed's projects array.
			writeText(java.io.File("stubs/backend/seed.json").readText().replace(Regex("(\"toggle_\\w+\": )\"1\""), "$1\"0\"").replace("\"projects\": [", "\"projects\": [$projects"))
		}
		val switchedOff = startBackend(seed)
		// The finally block stops the second backend even when an assertion fails.
		try {
			openChecklist(open(), 25.0)
			assertTrue(" All checked" in screenTexts())
			// With both switches off, only " All checked" is offered, without " Sanitized" or "
			// Ventilated".
			assertFalse(" Sanitized" in screenTexts() || " Ventilated" in screenTexts())
		} finally {
			switchedOff.stop()
		}
	}

	@Test
	@Config(qualifiers = TABLET)
	fun projectWithBothSwitchesOffOffersNeitherOnTheConfirmation() = confirmationWithBothSwitchesOff { openMap() }

	@Test
	@Config(qualifiers = TABLET)
	fun projectOpenedFromTheListKeepsItsSwitches() = confirmationWithBothSwitchesOff("""{"ID": "201", "name": "Hotel Bergblick", "project_type": "2", "modules": ["1"], "customElements": false, "dataset": "2"},""") {
		openMap {
			waitUntil { "Housekeeping" in screenTexts() }
			tapText("Housekeeping")
			waitUntil { "Hotel Bergblick" in screenTexts() }
			// Hotel Bergblick appearing shows the project list has loaded; Hotel Seeblick is then
			// tapped.
			tapText("Hotel Seeblick")
		}
	}

	/** The map of a device with a camera, room 101's checklist open and its Bett marked defective. */
	private fun openDefectiveBett(): com.brasano.map.MapActivity {
		// The device must have a camera before the map opens.
		com.brasano.testing.deviceCamera(app)
		val map = openMap()
		openChecklist(map, 5.0)
		tapText("Bett")
		return map
	}

	/** The photo button of the checklist's Bett row. */
	private fun bettCamera() =
		(shownText("Bett").parent as ViewGroup).let { row -> (0 until row.childCount).map(row::getChildAt).filterIsInstance<ImageButton>().single() }

	@Test
	@Config(qualifiers = TABLET)
	fun photoOfADefectiveItemIsQueuedWithItsDefect() {
		val map = openDefectiveBett()
		bettCamera().performClick()
		// Returns a photo for the camera request started by the tap above.
		com.brasano.testing.answerCamera(map)
		tapText(" All checked")
		tapText("Save")
		waitUntil { onApp { get<IssueDao>().findAllForProject(null, "200").first() }.isNotEmpty() }
		assertEquals("Bett", onApp { get<IssueDao>().findAllForProject(null, "200").first() }.single().inventoryCategoryName)
		// Saving the checklist is expected to put the photo into project "200"'s upload queue.
		waitUntil { onApp { get<com.brasano.images.ImageRepo>().uploadQueue("200") }.isNotEmpty() }
	}

	@Test
	@Config(qualifiers = TABLET)
	fun photoOfADefectiveItemIsViewedThenDeleted() {
		val map = openDefectiveBett()
		// The camera button's tint shows whether the item has a photo: green_400 with a photo,
		// grey_500 without.
		fun cameraTint() = androidx.core.widget.ImageViewCompat.getImageTintList(bettCamera())!!.defaultColor
		bettCamera().performClick()
		com.brasano.testing.answerCamera(map)
		waitUntil { cameraTint() == app.getColor(com.brasano.map.R.color.green_400) }

		bettCamera().performClick()
		// With a photo present, tapping the camera offers a menu instead of starting the camera.
		waitUntil { "Take a new one" in screenTexts() }
		tapText("View")
		// peekNextStartedActivity leaves the intent in place, so the next line can still take it.
		waitUntil { shadowOf(map).peekNextStartedActivity()?.action == "view-image" }
		val photo = java.io.File(shadowOf(map).nextStartedActivity.getStringExtra("image-file-path")!!)
		assertTrue(photo.exists())

		bettCamera().performClick()
		waitUntil { "Delete" in screenTexts() }
		tapText("Delete")
		// Deleting removes the file and turns the tint back to grey.
		waitUntil { !photo.exists() && cameraTint() == app.getColor(com.brasano.map.R.color.grey_500) }
		bettCamera().performClick()
		// After the deletion, the camera can be used again for the same item.
		com.brasano.testing.answerCamera(map)
	}

	@Test
	@Config(qualifiers = TABLET)
	fun checklistOfACleanedTaskIsReadOnly() {
		val map = openMap()
		openChecklist(map, 25.0)
		// Rows are enabled while task 802 is not yet cleaned.
		assertTrue((shownText("Bett").parent as ViewGroup).isEnabled)
		tapText(" All checked")
		tapText("Save")
		waitUntil { "1 task left On this floor." in screenTexts() }
		openChecklist(map, 25.0)
		// Once the task is saved as cleaned, its checklist opens read-only.
		assertFalse((shownText("Bett").parent as ViewGroup).isEnabled)
	}

	private companion object {
		/**
		 * The same tablet landscape qualifiers as MapScreenTest uses.
		 */
		const val TABLET = "w1280dp-h800dp-land"
	}
}
