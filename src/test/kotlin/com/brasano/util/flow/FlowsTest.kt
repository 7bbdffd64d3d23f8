/*
 * Checks that itemSelectionsIgnoringTagged passes on a Spinner's selections but drops the one made
 * while the spinner carries a tag.
 */
package com.brasano.util.flow

import android.app.Application
import android.widget.ArrayAdapter
import android.widget.Spinner
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FlowsTest {
	@Test
	fun spinnerSelectionsSkipTheTaggedOne() {
		val spinner = Spinner(RuntimeEnvironment.getApplication())
		spinner.adapter = ArrayAdapter(spinner.context, android.R.layout.simple_list_item_1, listOf("a", "b", "c"))
		val scope = TestScope(StandardTestDispatcher())
		val selections = mutableListOf<Int>()
		// StandardTestDispatcher starts the collector only when the scope runs, so the runCurrent
		// below attaches the listener before any selection is made.
		spinner.itemSelectionsIgnoringTagged().take(3).onEach { selections += it }.launchIn(scope)
		scope.runCurrent()

		spinner.tag = "programmatic"
		spinner.setSelection(1)
		// Idling the main looper lets the selection callback posted by setSelection run before the
		// next selection.
		shadowOf(Looper.getMainLooper()).idle()
		spinner.setSelection(2)
		shadowOf(Looper.getMainLooper()).idle()
		scope.runCurrent()

		// 0 is the spinner's first selection; 1 was tagged and dropped; 2 still arrives although
		// the test never clears the tag.
		assertEquals(listOf(0, 2), selections)
	}
}
