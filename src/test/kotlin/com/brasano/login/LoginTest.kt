/*
 * Drives the login flow in Robolectric from BootstrapActivity against the backend replacement,
 * with the device marked online before each test. loginScreen launches the bootstrap activity,
 * checks that it finishes and follows it to LoginActivity; logIn types the user name and password,
 * waits for the button to enable and clicks it. Tests then poll for the next started activity or
 * for texts on screen. Koin and the server are stopped after each test.
 */
package com.brasano.login

import android.app.Activity
import android.content.Context
import android.widget.Button
import android.widget.EditText
import androidx.preference.PreferenceManager
import com.brasano.R
import com.brasano.appinfo.AppInfo
import com.brasano.construction.BootstrapActivity
import com.brasano.core.model.user.Credentials
import com.brasano.core.model.user.User
import com.brasano.db.dao.UserDao
import com.brasano.testing.followFrom
import com.brasano.testing.deviceOnline
import com.brasano.testing.idle
import com.brasano.testing.logInSeedUser
import com.brasano.testing.onApp
import com.brasano.testing.screenTexts
import com.brasano.testing.startBackend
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
	/**
	 * Started during construction, so the server listens before setUp and before any activity is
	 * launched.
	 */
	private val server = startBackend()
	private val app get() = RuntimeEnvironment.getApplication()

	@Before
	fun setUp() = deviceOnline(app)

	@After
	fun tearDown() {
		stopKoin()
		server.stop()
	}

	private fun loginScreen(): LoginActivity {
		val bootstrap = Robolectric.buildActivity(BootstrapActivity::class.java).setup().get()
		// The bootstrap activity finishes itself during setup and hands over to the next screen.
		assertTrue(bootstrap.isFinishing)
		return followFrom(bootstrap)
	}

	private fun LoginActivity.logIn(password: String) {
		findViewById<EditText>(R.id.input_email).setText("demo")
		findViewById<EditText>(R.id.input_password).setText(password)
		// The button enables only after both fields change and the screen reacts, so the click
		// waits for it.
		waitUntil { findViewById<Button>(R.id.button_login).isEnabled }
		findViewById<Button>(R.id.button_login).performClick()
	}

	@Test
	fun launchOpensTheLoginScreenWhoseButtonNeedsBothFields() {
		val login = loginScreen()
		val button = login.findViewById<Button>(R.id.button_login)
		assertFalse(button.isEnabled)
		login.findViewById<EditText>(R.id.input_email).setText("demo")
		// idle lets pending work run; with only the e-mail filled in, the button must still be
		// disabled.
		idle()
		assertFalse(button.isEnabled)
	}

	@Test
	fun goodLoginStoresTheUserAndOpensProjectSelection() {
		val login = loginScreen()
		login.logIn("demo")
		var next: android.content.Intent? = null
		// Polls until an activity start is recorded and keeps its intent in next; the login screen
		// must be finishing by then.
		waitUntil { shadowOf(login).nextStartedActivity?.also { next = it } != null }
		assertEquals("select-project", next!!.action)
		assertTrue(login.isFinishing)
		assertEquals("7", GlobalContext.get().get<UserDao>().currentUser()!!.id)
	}

	@Test
	fun wrongPasswordShowsInvalidCredentials() {
		val login = loginScreen()
		login.logIn("wrong")
		waitUntil { "Invalid username or password" in screenTexts() }
		// After a rejected login the button is enabled again for another try.
		assertTrue(login.findViewById<Button>(R.id.button_login).isEnabled)
	}

	@Test
	fun stoppedServerShowsNoConnection() {
		val login = loginScreen()
		// The server is stopped after the screen is open, so the click cannot connect.
		server.stop()
		login.logIn("demo")
		waitUntil { "An internet connection is required to log in" in screenTexts() }
	}

	@Test
	fun loggedInUserSkipsLogin() {
		// With a user already stored, the login screen starts project selection without any input.
		logInSeedUser()
		val login = loginScreen()
		var next: android.content.Intent? = null
		waitUntil { shadowOf(login).nextStartedActivity?.also { next = it } != null }
		assertEquals("select-project", next!!.action)
	}

	@Test
	fun logoutClearsTheSessionAndRestarts() {
		val userDao = GlobalContext.get().get<UserDao>()
		logInSeedUser()
		// A marker value in the default preferences shows whether logout clears them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("x", "y").commit()

		GlobalContext.get().get<LoginService>().logout()

		assertNull(userDao.currentUser())
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("x"))
		// Logout restarts the app at BootstrapActivity.
		assertEquals(BootstrapActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
	}

	@Test
	fun appInfoShowsVersionUserAndDevice() {
		val login = loginScreen()
		AppInfo.showDialog(login, "Dana Demo", "D1")
		val message = screenTexts().single { it.startsWith("Contact") }
		assertTrue(message, "construction v3.1.0" in message && "Login: Dana Demo" in message && "Device ID: D1" in message)
	}
}
