/*
 * Tests the DAOs and repositories on a real store inside Robolectric, with Koin holding only the
 * database, security and repository modules. Writes run inside onApp and live queries are read
 * once with firstOnApp. Most tests first call storeProject so that project p1, its companies and
 * its building elements exist before issues or elements refer to them. Stored issue ids are the
 * type and the backend id joined by an underscore, as the Defect_a lookups show, and housekeeping
 * tasks follow the same pattern with project and group. Koin is stopped after each test.
 */
package com.brasano.db

import android.app.Application
import android.content.Context
import com.brasano.core.model.SyncState
import com.brasano.core.model.hotel.HousekeepingTask
import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.CleaningStatus
import com.brasano.core.model.project.HotelRoomStatus
import com.brasano.core.model.project.HotelRoomUnitStatus
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssuePriority
import com.brasano.core.model.project.IssueState
import com.brasano.core.model.project.IssueType
import com.brasano.core.model.project.Module
import com.brasano.core.model.project.ProjectInfo
import com.brasano.core.model.project.ElementCounts
import com.brasano.core.model.project.UserCompany
import com.brasano.core.model.user.Credentials
import com.brasano.core.model.user.User
import com.brasano.db.dao.BuildingElementDao
import com.brasano.db.dao.CompanyDao
import com.brasano.db.dao.HotelRoomUnitStatusDao
import com.brasano.db.dao.HousekeepingTaskDao
import com.brasano.db.dao.ImageDownloadJobDao
import com.brasano.db.dao.ImageUploadJobDao
import com.brasano.db.dao.InventoryCategoryDao
import com.brasano.db.dao.IssueCountsDao
import com.brasano.db.dao.IssueDao
import com.brasano.db.dao.ProjectDao
import com.brasano.db.dao.UserDao
import com.brasano.db.entity.ModuleEntity
import com.brasano.repo.BuildingElementRepo
import com.brasano.repo.IssueRepo
import com.brasano.repo.repoModule
import com.brasano.security.securityModule
import com.brasano.testing.element
import com.brasano.testing.firstOnApp
import com.brasano.testing.onApp
import com.brasano.testing.openRealm
import com.brasano.testing.project
import com.brasano.testing.startData
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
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
import org.robolectric.annotation.Config
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataLayerTest {
	private val app get() = RuntimeEnvironment.getApplication()
	/**
	 * Resolved from the global Koin context at call time, so each test gets the instances its own
	 * setUp created.
	 */
	private inline fun <reified T : Any> get(): T = GlobalContext.get().get()

	@Before
	fun setUp() = startData(app, dbModule, securityModule, repoModule)

	@After
	fun tearDown() {
		stopKoin()
	}

	/**
	 * Builds an open Defect of Minor priority on element e1, with only the fields that tests vary
	 * as parameters; number and description come from backendId, so backendId a gives number #a
	 * and description Issue a. The state is Unchanged here even though the stored issue may end up
	 * in another state.
	 */
	private fun issue(backendId: String, elementId: String = "e1", type: IssueType = IssueType.Defect, priority: IssuePriority = IssuePriority.Minor,
					  company: String? = null, created: LocalDateTime = LocalDateTime.of(2024, 1, 1, 12, 0)) = Issue(
		backendId = backendId, type = type, number = "#$backendId", buildingElementId = elementId, buildingElementNrInternal = "N$elementId",
		buildingElementType = null, creator = null, priority = priority, state = IssueState.Open, stateChangeDate = null, creationDate = created,
		description = "Issue $backendId", comment = null, coords = "1,2", assignedCompanyId = company, inventoryCategoryId = null,
		inventoryCategoryBackendId = null, inventoryCategoryName = null, syncState = SyncState.Unchanged,
	)

	/**
	 * Stores the fixture project first and then its company list under p1, so later lookups by
	 * project id find both.
	 */
	private fun storeProject() = onApp {
		get<ProjectDao>().update(project())
		get<CompanyDao>().replace("p1", project().companies)
	}

	@Test
	fun userIsSavedWithAnEncryptedPasswordAndLoggedOut() {
		val users = get<UserDao>()
		// Nothing is logged in before the first save.
		assertFalse(users.isLoggedIn())
		onApp { users.save(User("u1", "Ann", "Lee", null, Credentials("ann", "secret"))) }
		assertEquals(Credentials("ann", "secret"), users.currentUser()!!.credentials)
		// Reads the raw preferences file: it must hold entries, and none of them may contain the
		// plain password text.
		val stored = app.getSharedPreferences("encrypted_preferences", Context.MODE_PRIVATE).all.values
		assertTrue(stored.isNotEmpty() && stored.none { it.toString().contains("secret") })

		// Quality is the module reported before any module has been chosen.
		assertEquals(ModuleEntity.Quality, users.getLatestModule())
		onApp { users.updateCurrentModule(ModuleEntity.Todo) }
		assertEquals(ModuleEntity.Todo, users.getModule().firstOnApp())

		// Logout removes the current user but keeps the last user id.
		users.logout()
		assertNull(users.currentUser())
		assertEquals("u1", users.lastUserId())
	}

	@Test
	fun projectUpdateDropsRemovedElementsAndKeepsLocalOnes() {
		storeProject()
		val dao = get<ProjectDao>()
		val elements = get<BuildingElementDao>()
		// A locally created element in state Created under room r1, which the following project
		// update must not remove.
		onApp { elements.create(project(), element("new", parentId = "r1", syncState = SyncState.Created)) }

		// The update lists only the rooms r1 and r2; e1 is not in it and is dropped, while the
		// locally created element stays.
		onApp { dao.update(project(listOf(element("r1", isRoom = true), element("r2", isRoom = true, floorId = "f2")))) }

		assertEquals(setOf("r1", "r2", "new"), dao.find("p1")!!.buildingElements.map { it.id }.toSet())
		assertNull(elements.findFirst("e1"))
		onApp { dao.updateDeviceId("p1", "device-7"); dao.updateLastFootprintsSyncTime("p1", 42) }
		assertEquals("device-7", dao.deviceId("p1"))
		assertEquals(42L, dao.findLastFootprintsSyncTime("p1"))
		// A sync time that was never written reads as 0.
		assertEquals(0L, dao.findLastCompaniesSyncTime("p1"))
	}

	@Test
	fun projectInfosArePerModuleSortedAndReplaced() {
		val dao = get<ProjectDao>()
		fun info(id: String, name: String, module: Module) = ProjectInfo(module, id, name, ElementCounts(1, 2, 3, 4, 5), false, false)
		onApp {
			dao.updateQuality(listOf(info("p1", "beta", Module.Quality), info("p2", "Alpha", Module.Quality), info("p3", "gamma", Module.Quality)))
			dao.updateTodo(listOf(info("p1", "beta", Module.Todo)))
			dao.updateQuality(listOf(info("p1", "beta", Module.Quality), info("p2", "Alpha", Module.Quality)))
		}
		// The result is ordered by name, and p3 is gone because the second updateQuality replaced
		// the list.
		assertEquals(listOf("Alpha", "beta"), dao.findQualityProjectInfos().map { it.name })
		assertEquals(listOf("p1"), dao.findTodoProjectInfos().map { it.id })
		assertEquals(Module.Todo, dao.findInfo(Module.Todo, "p1")!!.module)
		assertNull(dao.findInfo(Module.Info, "p1"))
	}

	@Test
	fun companiesAndTheUsersCompany() {
		storeProject()
		val companies = get<CompanyDao>()
		// replace swaps the whole company list of p1 for just its second company; replaceForUser
		// links the user to c2 in p1.
		onApp { companies.replace("p1", listOf(project().companies[1])); companies.replaceForUser(listOf(UserCompany("p1", "c2"))) }
		assertEquals(listOf("Painter"), companies.findAll("p1").map { it.name })
		assertEquals("c2", companies.findForUser("p1")!!.companyId)
	}

	@Test
	fun buildingElementsByFloorChildrenAndDeletion() {
		storeProject()
		val repo = get<BuildingElementRepo>()
		val elements = get<BuildingElementDao>()
		// With true the room r1 is returned together with e1; with false only e1 is returned.
		assertEquals(setOf("r1", "e1"), elements.findForBpAndFloor("p1", "bp1", "f1", true).firstOnApp().map { it.id }.toSet())
		assertEquals(listOf("e1"), elements.findForBpAndFloor("p1", "bp1", "f1", false).firstOnApp().map { it.id })
		assertEquals("Element e1", repo.find("e1").firstOnApp().description)

		onApp { elements.update(project(), element("e1", parentId = "r1").copy(description = "Changed")) }
		assertEquals("Changed", elements.findFirst("e1")!!.description)
		onApp { get<IssueDao>().createIssue(issue("i1")) }
		// The count reflects the one issue just created on e1.
		assertEquals(1L, elements.issueCount("e1"))

		// children is a flow that is read again after the delete, so the second read reflects the
		// removal.
		val children = repo.findChildren(project(), "bp1", "f1", "r1")
		assertEquals(listOf("Changed"), children.firstOnApp().map { it.description })
		onApp { elements.delete("e1") }
		assertNull(elements.findFirst("e1"))
		// Reading the same flow after deleting e1 yields an empty list, and the project keeps only
		// its two rooms.
		assertEquals(emptyList<BuildingElement>(), children.firstOnApp())
		assertEquals(listOf("r1", "r2"), get<ProjectDao>().find("p1")!!.buildingElements.map { it.id }.sorted())
	}

	@Test
	fun issuesAreCreatedFoundLiveListedAndSorted() {
		storeProject()
		val issues = get<IssueRepo>()
		onApp {
			issues.createIssue(issue("a", priority = IssuePriority.Minor, company = "c1"))
			issues.createIssue(issue("b", priority = IssuePriority.Major, created = LocalDateTime.of(2024, 1, 2, 0, 0)))
			issues.createIssue(issue("c", elementId = "r2", type = IssueType.Info))
		}
		// Creating through the repository stores the issue in state Created, even though the
		// helper built it as Unchanged.
		val created = issues.find("p1", "Defect_a").firstOnApp()!!
		assertEquals(SyncState.Created, created.syncState)
		assertEquals("c1", created.assignedCompanyId)

		// With type and company null, both defects on floor f1 come back, and b, which is Major
		// and created later, comes before a; issue c, an Info on r2, is not listed.
		assertEquals(listOf("Defect_b", "Defect_a"), issues.findAllForBpFloorAndCompany(null, "p1", "bp1", "f1", null).firstOnApp().map { it.id })
		assertEquals(listOf("Defect_a"), issues.findAllForProjectAndCompany(IssueType.Defect, "p1", "c1").firstOnApp().map { it.id })
		assertEquals(listOf("Info_c"), issues.findAllForBuildingElementAndCompany(IssueType.Info, "p1", "r2", null).firstOnApp().map { it.id })

		// The collector skips the value current at subscription and waits for a comment of Seen;
		// the delay gives it time to subscribe before saveComment writes, and await returns only
		// if the live query emits again after the change.
		val live = onApp {
			coroutineScope {
				val next = async { issues.find("p1", "Defect_a").drop(1).first { it?.comment == "Seen" } }
				delay(200)
				issues.saveComment("Defect_a", "Seen")
				next.await()
			}
		}
		assertEquals("Seen", live!!.comment)
	}

	@Test
	fun issueStateChangesAndDeletion() {
		storeProject()
		val issues = get<IssueDao>()
		onApp { issues.createIssue(issue("a")); issues.createIssue(issue("b")) }
		onApp { issues.markAsReleased("Defect_a"); issues.markAsCompleted("Defect_b") }
		val released = issues.findFirst("Defect_a")!!
		assertEquals(IssueState.Released, released.state)
		assertTrue(released.stateChangeDate != null)
		// Only the released issue a is listed; the completed issue b is not.
		assertEquals(listOf("Defect_a"), issues.findAllForProject(null, "p1").firstOnApp().map { it.id })

		onApp { issues.updateIssue(released.copy(description = "New", priority = IssuePriority.Major, assignedCompanyId = "c2")) }
		val updated = issues.findFirst("Defect_a")!!
		// Changing description, priority and company leaves the state change date set by
		// markAsReleased unchanged.
		assertEquals(listOf("New", IssuePriority.Major, "c2", released.stateChangeDate), listOf(updated.description, updated.priority, updated.assignedCompanyId, updated.stateChangeDate))

		onApp { issues.deleteIssue("Defect_a") }
		assertNull(issues.findFirst("Defect_a"))
	}

	@Test
	fun issueCountsPerFloorByModule() {
		storeProject()
		onApp {
			// The user is linked to company c1, the company of issue a, through replaceForUser on
			// the next line.
			get<UserDao>().save(User("u1", null, "Lee", null, Credentials("ann", "pw")))
			get<CompanyDao>().replaceForUser(listOf(UserCompany("p1", "c1")))
			get<IssueDao>().createIssue(issue("a", priority = IssuePriority.Major, company = "c1"))
			get<IssueDao>().createIssue(issue("b", priority = IssuePriority.Minor, company = "c2"))
		}
		// Recomputes the counts from the store on each call, so a module change between calls
		// shows up.
		fun counts(floor: String) = onApp { get<IssueCountsDao>().getIssueCounts(project()) }.buildingParts.getValue("bp1").floors.getValue(floor).counts
		assertEquals(ElementCounts(1, 1, 1, 0, 0), counts("f1"))
		assertEquals(ElementCounts(0, 0, 0, 0, 0), counts("f2"))
		onApp { get<UserDao>().updateCurrentModule(ModuleEntity.Todo) }
		assertEquals(ElementCounts(1, 0, 1, 0, 0), counts("f1"))
	}

	@Test
	fun inventoryHotelStatusAndImageJobs() {
		storeProject()
		// Only the category Bed is found for room type single.
		assertEquals(listOf("Bed"), onApp { get<InventoryCategoryDao>().findForRoomType("single") }.map { it.name })

		val statuses = get<HotelRoomUnitStatusDao>()
		onApp { statuses.update("p1", listOf(HotelRoomUnitStatus("p1", "u1", HotelRoomStatus.Departure, LocalDate.of(2024, 5, 1)))) }
		assertEquals(HotelRoomStatus.Departure, statuses.findAll("p1").firstOnApp().getValue("u1").status)

		val uploads = get<ImageUploadJobDao>()
		onApp { uploads.save("p1") }
		assertEquals(1, uploads.count())

		val downloads = get<ImageDownloadJobDao>()
		// One issue id exists and the other does not; only the existing issue ends up with a
		// download job.
		onApp { get<IssueDao>().createIssue(issue("a")); downloads.replaceAll("p1", listOf("Defect_a", "Defect_missing")) }
		assertEquals(listOf("Defect_a"), downloads.findAll().map { it.issue.id })
		// After the issue is deleted, clean leaves no download jobs at all.
		onApp { get<IssueDao>().deleteIssue("Defect_a"); downloads.clean() }
		assertEquals(0L, downloads.count())
	}

	@Test
	fun housekeepingMergeKeepsLocalChangesAndOtherProjects() {
		val tasks = get<HousekeepingTaskDao>()
		fun task(projectId: String, group: String, syncState: SyncState = SyncState.Unchanged) =
			HousekeepingTask(projectId, group, "10$group", HotelRoomStatus.Departure, CleaningStatus.NotCleaned, null, null, null, syncState)
		onApp {
			tasks.merge("p1", listOf(task("p1", "g1"), task("p1", "g2")))
			tasks.merge("p2", listOf(task("p2", "g1")))
			tasks.updateCleaningStatus("p1_g2", CleaningStatus.Cleaned.WithoutIssues)
			// Merging p1 again with only g2 drops g1, keeps the cleaning status changed locally on
			// g2, and leaves the tasks of p2 untouched.
			tasks.merge("p1", listOf(task("p1", "g2")))
		}
		assertEquals(listOf("p1_g2"), tasks.findAll("p1").firstOnApp().map { it.id })
		// The locally changed task is still reported as modified, with its Cleaned status kept
		// through the merge.
		assertEquals(CleaningStatus.Cleaned.WithoutIssues, onApp { tasks.findModified("p1") }.single().cleaningStatus)
		assertEquals(listOf("p2_g1"), tasks.findAll("p2").firstOnApp().map { it.id })
	}

	@Test
	fun storeSurvivesARestart() {
		storeProject()
		// After the store is opened again, the stored project must still be found.
		openRealm(app)
		assertEquals("Project 1", get<ProjectDao>().find("p1")!!.name)
	}
}
