package com.brasano.map

import com.brasano.testing.deviceOnline
import com.brasano.testing.logInSeedUser
import com.brasano.testing.openMap
import com.brasano.testing.startBackend
import org.junit.After
import org.junit.Before
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The map of the seed project Wohnpark Nord, opened by the logged-in seed user on a tablet, against the backend replacement. */
@Config(qualifiers = "w1280dp-h800dp-land")
abstract class MapScreenTest {
	private val server = startBackend()
	protected val app get() = RuntimeEnvironment.getApplication()
	protected inline fun <reified T : Any> get(): T = GlobalContext.get().get()
	protected lateinit var map: MapActivity

	@Before
	fun openTheMap() {
		deviceOnline(app)
		logInSeedUser()
		map = openMap()
	}

	@After
	fun stopTheApp() {
		stopKoin()
		server.stop()
	}
}
