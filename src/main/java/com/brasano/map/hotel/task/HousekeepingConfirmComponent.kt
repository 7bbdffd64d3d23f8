/*
 * Drives the housekeeping confirmation panel: clicks on its five buttons become Confirm intents,
 * and Confirm states pushed into states repaint the buttons. The clicks are merged into one flow
 * and shared in the lifecycle scope, started lazily on the first subscriber, with no replay, so a
 * late subscriber misses earlier intents. States start as Loading, which the collector ignores.
 * Only Data recolours the toggles, locks them when the task is already cleaned, relabels cancel as
 * back, and enables save once everything is checked. Save disables its own button on click, before
 * any new state arrives.
 */
package com.brasano.map.hotel.task

import com.google.android.material.button.MaterialButton
import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import com.brasano.core.model.project.CleaningStatus
import com.brasano.map.R
import com.brasano.util.architecture.ReactiveViewComponent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.shareIn
import ru.ldralighieri.corbind.view.clicks

/**
 * The icon tint and the text colour come from the same colour resource, so they always match:
 * activeColorRes when active is true, inactiveColorRes otherwise.
 */
internal fun MaterialButton.setColorBasedOn(active: Boolean) {
   if (active) {
      iconTint = context.getColorStateList(HousekeepingConfirmViewHierarchy.activeColorRes)
      setTextColor(context.getColor(HousekeepingConfirmViewHierarchy.activeColorRes))
   } else {
      iconTint = context.getColorStateList(HousekeepingConfirmViewHierarchy.inactiveColorRes)
      setTextColor(context.getColor(HousekeepingConfirmViewHierarchy.inactiveColorRes))
   }
}

class HousekeepingConfirmComponent(
    context: Context,
    lifecycleScope: LifecycleCoroutineScope
) : ReactiveViewComponent<View, HousekeepingTaskIntent.Confirm, HousekeepingTaskState.Confirm> {

    override val view: View

    override val intents: SharedFlow<HousekeepingTaskIntent.Confirm>

    override val states: MutableStateFlow<HousekeepingTaskState.Confirm>

    internal val viewHierarchy: HousekeepingConfirmViewHierarchy

    init {
        val hierarchy = HousekeepingConfirmViewHierarchy(context)
        view = hierarchy.parent
        viewHierarchy = hierarchy

        intents = flow {
            emitAll(
                merge(
                    viewHierarchy.cancelButton.clicks().map { HousekeepingTaskIntent.Confirm.Cancel },
                    viewHierarchy.sanitizedButton.clicks().map { HousekeepingTaskIntent.Confirm.ToggleSanitized },
                    viewHierarchy.ventilatedButton.clicks().map { HousekeepingTaskIntent.Confirm.ToggleVentilated },
                    viewHierarchy.allCheckedButton.clicks().map { HousekeepingTaskIntent.Confirm.ToggleAllChecked },
                    viewHierarchy.saveButton.clicks()
                        .onEach { viewHierarchy.saveButton.isEnabled = false }
                        .map { HousekeepingTaskIntent.Confirm.Save }
                )
            )
        }.shareIn(
            scope = lifecycleScope,
            started = SharingStarted.Lazily
        )

        states = MutableStateFlow(HousekeepingTaskState.Confirm.Loading)

        // launchWhenStarted suspends this collector while the lifecycle is below STARTED. Because
        // a StateFlow keeps only its latest value, states that change while the view is stopped
        // are applied once on restart.
        lifecycleScope.launchWhenStarted {
            states.collect { state ->
                if (state is HousekeepingTaskState.Confirm.Data) {
                    with(viewHierarchy) {
                        // Example: a task already Cleaned gives disabled toggles at 0.7 alpha and
                        // a back label, while any other status keeps them enabled at full alpha
                        // with a cancel label.
                        val isCleaned = state.task.cleaningStatus is CleaningStatus.Cleaned
                        sanitizedButton.setColorBasedOn(state.sanitized)
                        ventilatedButton.setColorBasedOn(state.ventilated)
                        allCheckedButton.setColorBasedOn(state.allChecked)

                        listOf(sanitizedButton, ventilatedButton, allCheckedButton).forEach {
                            it.isEnabled = !isCleaned
                            it.alpha = if (isCleaned) 0.7f else 1f
                        }

                        cancelButton.text = parent.context.resources.getText(
                            if (isCleaned) R.string.back else R.string.cancel
                        )

                        // Save follows allChecked on every Data state, which also re-enables the
                        // button after the click handler disabled it.
                        saveButton.isEnabled = state.allChecked
                    }
                }
            }
        }
    }
}
