/*
 * Exercises BackendApiService against the local backend replacement, with Koin built from the app
 * configuration, backend, database and security modules. Each test calls the service inside onApp
 * and inspects the returned Resource: dataOrNull for successes, or the Failure subtype for errors.
 * The server is started when the test class is instantiated and stopped after each test, together
 * with Koin.
 */
package com.brasano.backendapi

import android.app.Application
import com.brasano.backendapi.dto.toModel
import com.brasano.construction.SERVER_URL_SETTING
import com.brasano.construction.appConfiguration
import com.brasano.core.model.SyncState
import com.brasano.core.model.project.ElementCounts
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssuePriority
import com.brasano.core.model.project.IssueState
import com.brasano.core.model.project.IssueType
import com.brasano.core.model.project.Module
import com.brasano.core.model.user.User
import com.brasano.db.dao.UserDao
import com.brasano.db.dbModule
import com.brasano.security.securityModule
import com.brasano.testing.logInSeedUser
import com.brasano.testing.onApp
import com.brasano.testing.startBackend
import com.brasano.testing.startData
import com.brasano.util.Resource
import com.brasano.util.dataOrNull
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.threeten.bp.LocalDateTime

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackendApiTest {
	/**
	 * Started during construction, so the backend is already listening when setUp builds Koin and
	 * the service.
	 */
	private val server = startBackend()
	private val app get() = RuntimeEnvironment.getApplication()
	/**
	 * Resolved on every access, so it always comes from the Koin context that setUp started for
	 * the current test.
	 */
	private val api get() = GlobalContext.get().get<BackendApiService>()

	@Before
	fun setUp() = startData(app, module { single { appConfiguration() } }, backendModule, dbModule, securityModule)

	@After
	fun tearDown() {
		// Stopping Koin lets the next test's setUp start a new global context instead of meeting
		// this one.
		stopKoin()
		server.stop()
	}

	@Test
	fun loginAnswersTheUserOr403() {
		assertEquals("7", onApp { api.login("demo", "demo") }.dataOrNull()!!.id)
		// A wrong password comes back as an HTTP failure carrying status 403, not as a network
		// failure.
		assertEquals(403, (onApp { api.login("demo", "nope") } as Resource.Failure.Server.Http).code)
	}

	@Test
	fun projectInfosAreReadAndMapped() {
		logInSeedUser()
		// toModel can yield null, so mapNotNull drops entries that do not map; the last assertion
		// expects exactly the ids 100 and 101, in that order.
		val infos = onApp { api.readQualityProjectInfos() }.dataOrNull()!!.mapNotNull { it.toModel(Module.Quality) }
		val first = infos.single { it.id == "100" }
		assertEquals("Wohnpark Nord", first.name)
		assertEquals(ElementCounts(5, 1, 1, 1, 1), first.elementCounts)
		assertEquals(listOf("100", "101"), infos.map { it.id })
	}

	@Test
	fun createdIssueIsReadBackWithItsNewIdAndNumber() {
		logInSeedUser()
		// The issue starts with the backend id tmp and state Created, so the server has to assign
		// the real id and number.
		val issue = Issue("tmp", IssueType.Defect, "", "2002", "A.00.02-W1", null, null, IssuePriority.Major, IssueState.Open, null,
			LocalDateTime.of(2024, 6, 1, 8, 30), "Riss", null, "30,7", "11", null, null, null, SyncState.Created)
		val created = onApp { api.createIssues("100", listOf(issue)) }.dataOrNull()!!.single()
		assertEquals("4", created.number)

		// The created issue is found again by the id the server assigned, not by the local tmp id.
		val read = onApp { api.readDefects("100") }.dataOrNull()!!.mapNotNull { it.toModel(IssueType.Defect) }.single { it.backendId == created.id }
		assertEquals(listOf("Riss", IssuePriority.Major, "30,7", "11", "Dana"), listOf(read.description, read.priority, read.coords, read.assignedCompanyId, read.creator?.firstName))
	}

	@Test
	fun imageIsUploadedOnceAndDownloaded() {
		logInSeedUser()
		val file = File(app.cacheDir, "9001.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
		assertEquals(SendImageResult.OK, onApp { api.createImage("100", IssueType.Defect, "9001", file) }.dataOrNull())
		// A second upload under the same image id is reported as AlreadyExists rather than as a
		// failure.
		assertEquals(SendImageResult.AlreadyExists, onApp { api.createImage("100", IssueType.Defect, "9001", file) }.dataOrNull())
		assertEquals(listOf<Byte>(1, 2, 3), onApp { api.readImage("100", IssueType.Defect, "9001").dataOrNull()!!.bytes().toList() })
		// The same id under another issue type yields no data.
		assertNull(onApp { api.readImage("100", IssueType.Info, "9001") }.dataOrNull())
	}

	@Test
	fun nothingListeningIsANetworkFailure() {
		// With the server stopped the login never connects, which must surface as
		// Resource.Failure.Network rather than an HTTP failure.
		server.stop()
		assertTrue(onApp { api.login("demo", "demo") } is Resource.Failure.Network)
	}
}
