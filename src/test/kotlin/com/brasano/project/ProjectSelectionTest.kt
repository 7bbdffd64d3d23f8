/*
 * Drives the project selection screen under Robolectric against the backend replacement, with the
 * device online and the seed user logged in before every test. Each test opens the screen through
 * its implicit intent and waits until the list shows the expected rows in order. It then acts
 * through views, menus or dialogs. It checks the screen, the next started activity, or what the
 * DAOs and ImageRepo hold afterwards. Rows are addressed by position, and the second visible row
 * is the project with id "100" in every test that touches a row.
 */
package com.brasano.project

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasano.R
import com.brasano.backendapi.BackendApiService
import com.brasano.core.model.SyncState
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssuePriority
import com.brasano.core.model.project.IssueState
import com.brasano.core.model.project.IssueType
import com.brasano.core.model.user.User
import com.brasano.db.dao.ProjectDao
import com.brasano.db.dao.UserDao
import com.brasano.images.ImageRepo
import com.brasano.testing.deviceOnline
import com.brasano.testing.launch
import com.brasano.testing.idle
import com.brasano.testing.logInSeedUser
import com.brasano.testing.onApp
import com.brasano.testing.screenTexts
import com.brasano.testing.startBackend
import com.brasano.testing.tapText
import com.brasano.testing.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.threeten.bp.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class ProjectSelectionTest {
	/**
	 * JUnit creates a new instance for each test method, so each test gets its own backend,
	 * freshly built from the seed file.
	 */
	private val server = startBackend()
	private val app get() = RuntimeEnvironment.getApplication()
	private inline fun <reified T : Any> get(): T = GlobalContext.get().get()

	@Before
	fun setUp() {
		// The network is reported before the login so that callbacks registered so far see an
		// online device. Logging in goes through Koin, so Koin must already be running here.
		deviceOnline(app)
		logInSeedUser()
	}

	@After
	fun tearDown() {
		// Koin is stopped before the server so that the next test's data layer starts without this
		// test's singletons.
		stopKoin()
		server.stop()
	}

	/**
	 * Resolves the activity through the package manager, as the app's own "select-project" intent
	 * would be resolved.
	 */
	private fun open(): SelectModuleAndProjectActivity = launch(Intent("select-project").setPackage(app.packageName))

	private fun SelectModuleAndProjectActivity.projects(): List<String> {
		// Reads only the rows the RecyclerView has laid out as children, not the adapter's whole
		// list. A missing list yields an empty list, so waitUntil keeps polling instead of
		// throwing.
		val list = findViewById<RecyclerView>(R.id.recyclerview_projects) ?: return emptyList()
		return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textview_title).text.toString() }
	}

	/**
	 * Compares as an ordered list: the rows must match [names] exactly and in the same order, and
	 * an extra row fails the match.
	 */
	private fun SelectModuleAndProjectActivity.waitForProjects(vararg names: String) = waitUntil { projects() == names.toList() }

	@Test
	fun qualityListShowsTheProjectsAndModulesSwitchIt() {
		val screen = open()
		screen.waitForProjects("Bürohaus Süd", "Wohnpark Nord")
		// The quality module is expected to be the selected module when nothing else was chosen,
		// and the housekeeping module must not be shown at all.
		waitUntil { screen.findViewById<View>(R.id.module_quality_container).isSelected }
		assertFalse(screen.findViewById<View>(R.id.module_housekeeping_container).isShown)

		screen.findViewById<View>(R.id.module_info_container).performClick()
		screen.waitForProjects("Wohnpark Nord")
		// Switching modules must also persist the choice, so the next start can restore it.
		assertEquals(com.brasano.db.entity.ModuleEntity.Info, get<UserDao>().getLatestModule())
	}

	@Test
	fun modulesSwitchAgainWhenTheirViewIsRecreated() {
		val screen = open()
		screen.waitForProjects("Bürohaus Süd", "Wohnpark Nord")
		val modules = screen.supportFragmentManager.fragments.filterIsInstance<SelectModuleFragment>().single()
		// Detaching and reattaching with commitNow runs synchronously and destroys and rebuilds
		// the fragment's view. The click below then proves that the listeners are bound again on
		// the new view.
		screen.supportFragmentManager.beginTransaction().detach(modules).commitNow()
		screen.supportFragmentManager.beginTransaction().attach(modules).commitNow()
		waitUntil { screen.findViewById<View>(R.id.module_quality_container).isSelected }
		screen.findViewById<View>(R.id.module_info_container).performClick()
		screen.waitForProjects("Wohnpark Nord")
	}

	@Test
	fun refreshPicksUpChangesOnTheBackend() {
		val screen = open()
		screen.waitForProjects("Bürohaus Süd", "Wohnpark Nord")
		// Row 1 is the second project shown. Its minor-issue count is read from the row's own text
		// view, so it only changes once the list is rebound.
		fun minorOfWohnpark() = (screen.findViewById<RecyclerView>(R.id.recyclerview_projects).getChildAt(1)
			.findViewById<TextView>(R.id.textview_issuecount_minor)).text.toString()
		assertEquals("1", minorOfWohnpark())
		val issue = Issue("x", IssueType.Defect, "", "2004", "A.00.04-M1", null, null, IssuePriority.Minor, IssueState.Open, null,
			LocalDateTime.of(2024, 7, 1, 10, 0), "Neu", null, null, null, null, null, null, SyncState.Created)
		// The issue is created on the backend for project "100" only, so the local count stays at
		// 1 until a refresh fetches it.
		onApp { get<BackendApiService>().createIssues("100", listOf(issue)) }

		val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
		// Invokes the listener the layout holds, which is the callback a pull-to-refresh gesture
		// would trigger. A count of "2" then proves the refresh reloaded from the backend.
		org.robolectric.util.ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
		waitUntil { minorOfWohnpark() == "2" }
	}

	@Test
	fun openingAProjectStartsTheMapWithItsId() {
		val screen = open()
		screen.waitForProjects("Bürohaus Süd", "Wohnpark Nord")
		screen.findViewById<RecyclerView>(R.id.recyclerview_projects).getChildAt(1).performClick()
		var next: Intent? = null
		// The intent is captured once it appears, because reading nextStartedActivity consumes it.
		waitUntil { shadowOf(screen).nextStartedActivity?.also { next = it } != null }
		assertEquals("view-map", next!!.action)
		assertEquals("100", next!!.getStringExtra("projectId"))
		assertEquals("Wohnpark Nord", get<ProjectDao>().find("100")!!.name)
	}

	@Test
	fun deletingAProjectRemovesItAndItsImages() {
		val screen = open()
		screen.waitForProjects("Bürohaus Süd", "Wohnpark Nord")
		onApp { GlobalContext.get().get<com.brasano.sync.SyncService>().syncFromBackend("100") }
		val issue = get<com.brasano.db.dao.IssueDao>().findFirst("Defect_9001")!!
		// Places a one-byte file where the image repo looks for the issue's cached picture, so
		// there is a local image to delete.
		app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)!!.resolve("projects/100/issues/cache/Defect_9001.jpg").apply { parentFile!!.mkdirs() }.writeBytes(byteArrayOf(1))
		assertTrue(onApp { get<ImageRepo>().findLocally("100", issue) } != null)

		// The row's overflow button opens the menu that holds the delete entry tapped next.
		screen.findViewById<RecyclerView>(R.id.recyclerview_projects).getChildAt(1).findViewById<View>(R.id.button_more).performClick()
		tapText("Delete project")

		waitUntil { "Project deleted" in screenTexts() }
		assertNull(get<ProjectDao>().find("100"))
		assertNull(onApp { get<ImageRepo>().findLocally("100", issue) })
	}

	@Test
	fun downBackendAsksToRetry() {
		// The backend is stopped before the screen opens, so the first load fails and the retry
		// dialog is expected.
		server.stop()
		open()
		waitUntil { "Couldn't find any projects. Try again?" in screenTexts() }
		assertTrue(ShadowDialog.getLatestDialog().isShowing)
	}

	@Test
	fun logoutFromTheMenuAsksFirst() {
		val screen = open()
		screen.waitForProjects("Bürohaus Süd", "Wohnpark Nord")
		shadowOf(screen).clickMenuItem(R.id.menu_item_logout)
		val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
		assertTrue("Do you really want to log out?" in screenTexts())
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
		// Lets the main looper run the work posted by the positive button before the user is
		// checked.
		idle()
		assertNull(get<UserDao>().currentUser())
	}
}
