package com.brasano.project

import android.content.Intent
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
	private val server = startBackend()
	private val app get() = RuntimeEnvironment.getApplication()
	private inline fun <reified T : Any> get(): T = GlobalContext.get().get()

	@Before
	fun setUp() {
		System.setProperty(FLAVOR_SETTING, "hotel")
		deviceOnline(app)
		logInSeedUser()
	}

	@After
	fun tearDown() {
		stopKoin()
		server.stop()
		System.clearProperty(FLAVOR_SETTING)
	}

	@Test
	fun singleHotelProjectOpensByItself() {
		val screen: SelectModuleAndProjectActivity = launch(Intent("select-project").setPackage(app.packageName))
		var next: Intent? = null
		waitUntil { shadowOf(screen).nextStartedActivity?.also { next = it } != null }
		assertEquals(listOf("housekeeping", "200", "Hotel Seeblick"), listOf(next!!.action, next!!.getStringExtra("projectId"), next!!.getStringExtra("projectName")))
		assertTrue(next!!.getBooleanExtra("featureToggleSanitization", false))
		assertEquals(com.brasano.db.entity.ModuleEntity.Housekeeping, get<UserDao>().getLatestModule())
	}

}
