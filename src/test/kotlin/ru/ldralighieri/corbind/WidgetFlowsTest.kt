package ru.ldralighieri.corbind

import android.app.Application
import android.widget.CheckBox
import android.widget.EditText
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.ldralighieri.corbind.widget.checkedChanges
import ru.ldralighieri.corbind.widget.textChanges

// The issue editor enables Save from these flows, so each must start with the widget's value.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WidgetFlowsTest {
	@Test
	fun textAndCheckedChangesStartWithTheCurrentValue() {
		val context = RuntimeEnvironment.getApplication()
		val text = EditText(context).apply { setText("old") }
		val box = CheckBox(context).apply { isChecked = true }
		val scope = TestScope(StandardTestDispatcher())
		val seen = mutableListOf<Any>()
		text.textChanges().map { it.toString() }.onEach { seen += it }.launchIn(scope)
		box.checkedChanges().onEach { seen += it }.launchIn(scope)
		scope.runCurrent()

		text.setText("new")
		box.isChecked = false
		scope.runCurrent()

		assertEquals(listOf("old", true, "new", false), seen)
	}
}
