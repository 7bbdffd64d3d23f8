package com.brasano.util.flow

import android.app.Application
import android.widget.ArrayAdapter
import android.widget.Spinner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
	fun listenerFlowAcceptsEmissionsWithoutCollectors() {
		val flow = listenerSharedFlow<Int>()
		assertTrue((1..100).all { flow.tryEmit(it) })
	}

	@Test
	fun swallowRunsUpstreamAndLazyFlowBuildsPerCollection() = runBlocking {
		val seen = mutableListOf<Int>()
		assertEquals(emptyList<Nothing>(), flowOf(1, 2).onEach { seen += it }.swallow().toList())
		assertEquals(listOf(1, 2), seen)

		var built = 0
		val lazy = lazyFlow { built++; flowOf(built) }
		assertEquals(0, built)
		assertEquals(listOf(1), lazy.toList())
		assertEquals(listOf(2), lazy.toList())
	}

	@Test
	fun combineGivesPairsAndSixTuples() = runBlocking {
		val second = MutableStateFlow("b")
		assertEquals(1 to "b", combine(flowOf(1), second).first())
		val (a, b, c, d, e, f) = combine(flowOf(1), second, flowOf(3.0), flowOf(null), flowOf('e'), flowOf(listOf(6))).first()
		assertEquals(listOf(1, "b", 3.0, null, 'e', listOf(6)), listOf(a, b, c, d, e, f))
	}

	@Test
	fun spinnerSelectionsSkipTheTaggedOne() {
		val spinner = Spinner(RuntimeEnvironment.getApplication())
		spinner.adapter = ArrayAdapter(spinner.context, android.R.layout.simple_list_item_1, listOf("a", "b", "c"))
		val scope = TestScope(StandardTestDispatcher())
		val selections = mutableListOf<Int>()
		spinner.itemSelectionsIgnoringTagged().take(3).onEach { selections += it }.launchIn(scope)
		scope.runCurrent()

		spinner.tag = "programmatic"
		spinner.setSelection(1)
		shadowOf(Looper.getMainLooper()).idle()
		spinner.setSelection(2)
		shadowOf(Looper.getMainLooper()).idle()
		scope.runCurrent()

		assertEquals(listOf(0, 2), selections)
	}
}
