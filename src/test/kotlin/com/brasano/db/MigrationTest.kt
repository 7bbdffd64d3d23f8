/*
 * Copies a stored database of schema version 10 from the test resources into the app's files
 * directory as default.realm, then reads it through the DAOs to check that opening it migrates the
 * data. Values that existed in the old file are read back, sync times without a stored value read
 * as 0, and the inventory category list comes back empty.
 */
package com.brasano.db

import android.app.Application
import com.brasano.db.dao.BuildingElementDao
import com.brasano.db.dao.InventoryCategoryDao
import com.brasano.db.dao.IssueDao
import com.brasano.db.dao.ProjectDao
import com.brasano.security.securityModule
import com.brasano.testing.onApp
import com.brasano.testing.startData
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MigrationTest {
	@After
	fun tearDown() {
		stopKoin()
	}

	@Test
	fun storeOfVersion10IsMigratedWhenOpened() {
		val app = RuntimeEnvironment.getApplication()
		startData(app, dbModule, securityModule)
		// The copy happens after startData but before any DAO is fetched from Koin.
		javaClass.getResourceAsStream("/realm/version10.realm")!!.use { File(app.filesDir, "default.realm").outputStream().use(it::copyTo) }
		val koin = GlobalContext.get()

		val project = koin.get<ProjectDao>()
		assertEquals("Old project", project.find("p1")!!.name)
		assertEquals(0L, project.findLastProjectSyncTime("p1"))
		// The companies sync time is the only one that reads as nonzero here.
		assertEquals(1700000000000L, project.findLastCompaniesSyncTime("p1"))
		assertEquals(0L, project.findLastFootprintsSyncTime("p1"))
		assertEquals("unit-5", koin.get<BuildingElementDao>().findFirst("r1")!!.groupId)
		assertEquals("3,-4", koin.get<IssueDao>().findFirst("Defect_7")!!.coords)
		assertEquals(emptyList<Any>(), onApp { koin.get<InventoryCategoryDao>().findAll() })
	}
}
