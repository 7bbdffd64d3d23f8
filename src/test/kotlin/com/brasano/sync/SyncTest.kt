/*
 * Exercises the sync layer under Robolectric against the backend replacement. It covers pulling
 * project data, pushing local creates and changes, uploading and downloading images, caching
 * documents, reporting connectivity, camera capture and the hotel flavor. Tests that need a
 * network and a user call online() themselves, so the camera test runs without them. Sync calls go
 * through onApp, which runs them on the IO dispatcher while the main looper keeps serving what
 * they post. Image work is checked by starting SyncImageService by hand, because Robolectric
 * records a started service but does not run it.
 */
package com.brasano.sync

import android.content.Intent
import android.net.NetworkCapabilities
import com.brasano.backendapi.ConnectivityService
import com.brasano.core.model.Connectivity
import com.brasano.documents.DefaultDocumentRepo
import com.brasano.images.DefaultImageRepo
import com.brasano.images.DefaultLegacyImageRepo
import com.brasano.util.Resource
import java.io.IOException
import okhttp3.ResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import com.brasano.backendapi.BackendApiService
import com.brasano.construction.FLAVOR_SETTING
import com.brasano.core.model.SyncState
import com.brasano.core.model.hotel.HousekeepingTask
import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.CleaningStatus
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssuePriority
import com.brasano.core.model.project.IssueState
import com.brasano.core.model.project.IssueType
import com.brasano.core.model.user.User
import com.brasano.db.dao.BuildingElementDao
import com.brasano.db.dao.HousekeepingTaskDao
import com.brasano.db.dao.ImageUploadJobDao
import com.brasano.db.dao.IssueDao
import com.brasano.db.dao.ProjectDao
import com.brasano.db.dao.UserDao
import com.brasano.documents.DocumentRepo
import com.brasano.documents.FootprintRepo
import com.brasano.images.ImageRepo
import com.brasano.testing.firstOnApp
import com.brasano.testing.answerCamera
import com.brasano.testing.deviceCamera
import com.brasano.testing.deviceOnline
import kotlinx.coroutines.async
import com.brasano.testing.idle
import com.brasano.testing.logInSeedUser
import com.brasano.testing.onApp
import com.brasano.testing.startBackend
import com.brasano.testing.waitUntil
import com.brasano.util.dataOrNull
import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDateTime

@RunWith(RobolectricTestRunner::class)
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class SyncTest {
	private val server = startBackend()
	private val app get() = RuntimeEnvironment.getApplication()
	private inline fun <reified T : Any> get(): T = GlobalContext.get().get()
	private val sync get() = get<SyncService>()

	@After
	fun tearDown() {
		stopKoin()
		server.stop()
		// System properties live for the whole JVM, so the flavor set by the hotel test would
		// otherwise leak into later tests.
		System.clearProperty(FLAVOR_SETTING)
	}

	private fun online() {
		deviceOnline(app)
		logInSeedUser()
	}

	/**
	 * Pulls the general infos, the info-project infos and then the project itself. The three
	 * SyncResults are joined with SyncResult's plus operator, so callers compare the joined value.
	 */
	private fun syncProject(id: String = "100") = onApp {
		sync.syncAllInfosFromBackend(true) + sync.syncInfoProjectInfosFromBackend(true) + sync.syncFromBackend(id)
	}

	private fun runImageService() {
		// Runs the service's start command with start id 1 and waits until it stops itself, which
		// the test takes as the end of its image work.
		val service = Robolectric.buildService(SyncImageService::class.java).create().startCommand(0, 1).get()
		waitUntil { shadowOf(service).isStoppedBySelf }
	}

	@Test
	fun syncFromTheBackendFillsTheDatabase() {
		online()
		assertEquals(SyncResult.Synced, syncProject())
		val project = get<ProjectDao>().find("100")!!
		assertEquals(listOf("11"), project.buildingParts.map { it.id })
		assertEquals(11, project.buildingElements.size)
		assertEquals(listOf("Elektro Schulz", "Rohbau Meier"), project.companies.map { it.name }.sorted())
		assertEquals(setOf("Defect_9001", "Defect_9002", "Defect_9003", "Info_9501"), get<IssueDao>().findAllForProject(null, "100").firstOnApp().map { it.id }.toSet())
		assertEquals("500", get<FootprintRepo>().find("100", "11", "111").firstOnApp().single().fileId)
	}

	@Test
	fun createdElementAndIssueReachTheBackendAndComeBackReKeyed() {
		online()
		syncProject()
		val project = get<ProjectDao>().find("100")!!
		val room = project.buildingElementsMap.getValue("1003")
		// Builds a local child of room 1003 with a random UUID id and the Created state, as a
		// freshly drawn wall break would be.
		val local = room.copy(id = UUID.randomUUID().toString(), parentId = "1003", isRoom = false, typeStr = BuildingElement.Type.WallBreak.code(),
			description = "Neuer Durchbruch", geometry = "5,20", syncState = SyncState.Created)
		onApp { get<BuildingElementDao>().create(project, local) }
		val issueId = UUID.randomUUID().toString()
		onApp {
			// The issue points at the element's local UUID id, so the sync must rewrite this
			// reference when the backend assigns the element a new id.
			get<IssueDao>().createIssue(Issue(issueId, IssueType.Defect, "", local.id, local.numberInternal, null, null, IssuePriority.Minor, IssueState.Open,
				null, LocalDateTime.of(2024, 6, 2, 9, 0), "Kante", null, "5,20", "10", null, null, null, SyncState.Created))
		}

		assertEquals(SyncResult.Synced, onApp { sync.syncToBackend("100") })

		val element = get<ProjectDao>().find("100")!!.buildingElements.single { it.description == "Neuer Durchbruch" }
		assertEquals(SyncState.Unchanged, element.syncState)
		// A UUID contains hyphens and hex letters, so an all-digit id shows that the element was
		// re-keyed to the backend's id.
		assertTrue(element.id.all(Char::isDigit))
		val issue = get<IssueDao>().findAllForBuildingElement(null, "100", element.id).firstOnApp().single()
		// The issue is found under the element's new id with number "4" and the Unchanged state,
		// so it was uploaded and read back.
		assertEquals(listOf("4", SyncState.Unchanged), listOf(issue.number, issue.syncState))
		val backendIssue = onApp { get<BackendApiService>().readDefects("100") }.dataOrNull()!!.single { it.id == issue.backendId }
		// The backend copy must reference the element's new id, not the UUID it was created with.
		assertEquals(element.id, backendIssue.buildingElementId)
	}

	@Test
	fun queuedPhotoIsUploadedAndProjectPicturesDownloaded() {
		online()
		syncProject()
		val issue = get<IssueDao>().findFirst("Defect_9001")!!
		val photo = File(app.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(7, 7, 7)) }
		get<ImageRepo>().queueForUpload("100", issue, photo)
		// Queuing the photo alone is not enough: the service only works once an upload job is
		// saved for the project.
		onApp { get<ImageUploadJobDao>().save("100") }
		runImageService()
		assertEquals(listOf<Byte>(7, 7, 7), onApp { get<BackendApiService>().readImage("100", IssueType.Defect, "9001").dataOrNull()!!.bytes().toList() })
		// A job count of zero shows the service removes the job once its upload has succeeded.
		assertEquals(0, get<ImageUploadJobDao>().count())

		get<ImageRepo>().deleteFor("100")
		onApp { sync.triggerSyncImagesFromBackend("100") }
		// Triggering only asks for the service to start, so the start is checked here and the
		// service is then run by hand.
		assertEquals(SyncImageService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
		runImageService()
		assertEquals(listOf<Byte>(7, 7, 7), onApp { get<ImageRepo>().findLocally("100", issue) }!!.readBytes().toList())

		// A new photo waiting for upload is found ahead of the cached one.
		get<ImageRepo>().queueForUpload("100", issue, File(app.cacheDir, "new.jpg").apply { writeBytes(byteArrayOf(8, 8)) })
		// Both the queued file and the cached download exist for the issue, and the queued one's
		// bytes 8, 8 are the ones returned.
		assertEquals(listOf<Byte>(8, 8), onApp { get<ImageRepo>().findLocally("100", issue) }!!.readBytes().toList())
	}

	@Test
	fun downloadsBrokenOffLeaveNoFile() {
		online()
		syncProject()
		val issue = get<IssueDao>().findFirst("Defect_9001")!!
		val api = get<BackendApiService>()
		// The body hands out "partial" and then throws instead of reporting end of stream. Its
		// length is -1, unknown, so a reader cannot detect the cut by size.
		fun brokenBody() = object : ResponseBody() {
			override fun contentType() = null
			override fun contentLength() = -1L
			override fun source() = object : ForwardingSource(Buffer().writeUtf8("partial")) {
				override fun read(sink: Buffer, byteCount: Long) = super.read(sink, byteCount).also { if (it == -1L) throw IOException("connection reset") }
			}.buffer()
		}
		// Delegates everything to the real service except the three download calls, which return
		// the breaking body.
		val breaking = object : BackendApiService by api {
			override suspend fun readDocument(projectId: String, documentId: String) = Resource.Success(brokenBody())
			override suspend fun readImage(projectId: String, issueType: IssueType, issueId: String) = Resource.Success<ResponseBody?>(brokenBody())
			override suspend fun readImageLegacy(projectId: String, datetime: String, inventoryCategoryId: String) = Resource.Success<ResponseBody?>(brokenBody())
		}
		val dir = File(app.filesDir, "broken")
		assertTrue(runCatching { onApp { DefaultDocumentRepo(dir, breaking).find("100", "500") } }.isFailure)
		// The same folder with the working service must still download a real PDF, so the failed
		// attempt left no partial file that would be taken as cached.
		assertTrue(onApp { DefaultDocumentRepo(dir, api).find("100", "500") }!!.readText().startsWith("%PDF"))
		assertTrue(runCatching { onApp { DefaultImageRepo(dir, breaking, get()).download("100", issue) } }.isFailure)
		// The image repos must find nothing locally after the broken download, so no partial file
		// is kept.
		assertNull(onApp { DefaultImageRepo(dir, api, get()).findLocally("100", issue) })
		assertTrue(runCatching { onApp { DefaultLegacyImageRepo(dir, breaking).download("100", issue) } }.isFailure)
		assertNull(onApp { DefaultLegacyImageRepo(dir, api).findLocally("100", issue) })
	}

	@Test
	fun aNewDefaultNetworkIsReportedAsMeteredOrNotByItsOwnCapabilities() {
		online()
		val connectivity = app.getSystemService(android.net.ConnectivityManager::class.java)
		// A fresh network, id 7, whose capabilities say not metered. Only the callbacks announce
		// it as available.
		val wifi = ShadowNetwork.newInstance(7)
		shadowOf(connectivity).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance()
			.also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) })
		// Only the new network's own capabilities can make the result Unmetered.
		shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(wifi) }
		assertEquals(Connectivity.Online.Unmetered, get<ConnectivityService>().currentConnectivity())
	}

	@Test
	fun photoIsTakenWithTheCameraApp() {
		deviceCamera(app)
		val activity = org.robolectric.Robolectric.buildActivity(com.brasano.login.LoginActivity::class.java).setup().get()
		val camera = get<com.brasano.images.CameraService>()
		// Runs the capture on the main dispatcher, so it only advances while waitUntil idles the
		// main looper and answerCamera answers the request.
		val photo = kotlinx.coroutines.GlobalScope.async(kotlinx.coroutines.Dispatchers.Main) { camera.captureImage("item-1") }
		answerCamera(activity)
		waitUntil { photo.isCompleted }
		assertEquals(photo.getCompleted(), camera.previouslyCapturedImage("item-1"))
		assertTrue(photo.getCompleted()!!.length() > 0)
	}

	@Test
	fun receiverStartsTheServiceOnlyWhenJobsWait() {
		online()
		ImageSyncBroadcastReceiver().onReceive(app, Intent())
		// Lets posted work run first, so that the empty result below means no start happened, not
		// a start still queued.
		idle()
		assertNull(shadowOf(app).nextStartedService)
		onApp { get<ImageUploadJobDao>().save("100") }
		ImageSyncBroadcastReceiver().onReceive(app, Intent())
		// Peeking leaves the start in place, so the next line can still consume it and check its
		// class.
		waitUntil { shadowOf(app).peekNextStartedService() != null }
		assertEquals(SyncImageService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
	}

	@Test
	fun hotelSyncAsksForAndStoresTheDeviceId() {
		// Set before logging in and syncing, so the calls below see the hotel flavor.
		System.setProperty(FLAVOR_SETTING, "hotel")
		online()
		assertEquals(SyncResult.Synced, syncProject("200"))
		assertEquals("D1", get<ProjectDao>().deviceId("200"))
		val tasks = get<HousekeepingTaskDao>().findAll("200").firstOnApp()
		assertEquals(listOf("101", "102"), tasks.map(HousekeepingTask::roomGroupNumber).sortedBy { it })
		onApp { get<HousekeepingTaskDao>().updateCleaningStatus("200_801", CleaningStatus.Cleaned.WithoutIssues) }
		assertEquals(SyncResult.Synced, onApp { sync.syncHotelDataToBackend("200") })
		// Keeps only the backend tasks carrying the status code the update is expected to produce.
		// Each of them must carry the stored device id "D1".
		assertEquals(listOf("D1"), onApp { get<BackendApiService>().readHousekeepingTasks("200", "D1") }.dataOrNull()!!
			.filter { it.cleaningStatus == "2" }.map { it.cleanerDeviceId }.distinct())
	}

	@Test
	fun floorPlanIsDownloadedOnceThenReadFromTheCache() {
		online()
		val plan = onApp { get<DocumentRepo>().find("100", "500") }!!
		assertTrue(plan.readText().startsWith("%PDF"))
		server.stop()
		// The server is down, so an equal file can only come from the local cache.
		assertEquals(plan, onApp { get<DocumentRepo>().find("100", "500") })
	}

	@Test
	fun offlineSyncFailsAndSendsNothing() {
		online()
		syncProject()
		// The release is a local change, so the issue should stay in the Updated state until a
		// sync succeeds.
		onApp { get<IssueDao>().markAsReleased("Defect_9001") }
		val connectivity = app.getSystemService(android.net.ConnectivityManager::class.java)
		// Announces the loss of the active network to every registered callback, as a device going
		// offline does.
		shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }

		assertEquals(SyncResult.Failure, onApp { sync.syncToBackend("100") })
		// The failed sync must leave the local change marked as Updated, so a later sync still
		// sends it.
		assertEquals(SyncState.Updated, get<IssueDao>().findFirst("Defect_9001")!!.syncState)
		deviceOnline(app)
		// The backend is read directly after going back online. A null release date there shows
		// the failed sync sent nothing.
		assertNull(onApp { get<BackendApiService>().readDefects("100") }.dataOrNull()!!.single { it.id == "9001" }.releasedDate)
	}
}
