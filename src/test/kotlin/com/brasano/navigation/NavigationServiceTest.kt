/*
 * Checks that DefaultNavigationService starts a target from the activity tracked by
 * DefaultActivityTracker. The tracker is started before the activity is built. The caller's intent
 * block adds a projectId extra, and the intent's action is still the target's "view-map" even
 * though the block set its own. The package is the activity's own, and with finishCurrent the
 * activity is finishing.
 */
package com.brasano.navigation

import android.app.Activity
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NavigationServiceTest {
	@Test
	fun navigatesFromTheTrackedActivityToTheTargetsAction() {
		val tracker = DefaultActivityTracker(RuntimeEnvironment.getApplication()).apply { start() }
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

		DefaultNavigationService(tracker).navigateTo(NavigationTarget.Map, finishCurrent = true) {
			action = "ignored"
			putExtra("projectId", "p1")
		}

		val started = shadowOf(activity).nextStartedActivity
		assertEquals("view-map", started.action)
		assertEquals(activity.packageName, started.`package`)
		assertEquals("p1", started.getStringExtra("projectId"))
		assertTrue(activity.isFinishing)
	}
}
