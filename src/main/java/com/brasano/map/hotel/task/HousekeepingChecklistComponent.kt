/*
 * Shows a room's housekeeping checklist and turns taps on its rows into checklist intents, while
 * rendering checklist states pushed into its state flow. The intents flow, on first collection,
 * builds the adapter around two shared event flows and attaches it to the list. Toggle taps become
 * ToggleDefective intents. Image taps become a photo request, or a dialog choice when the defect
 * already has an image. The intents flow must be collected before a Room state is rendered,
 * because rendering uses the adapter that only that flow creates.
 */
package com.brasano.map.hotel.task

import android.content.Context
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleCoroutineScope

import com.brasano.core.model.project.CleaningStatus
import com.brasano.map.R
import com.brasano.map.hotel.task.HousekeepingTaskIntent.Checklist as ChecklistIntent
import com.brasano.map.hotel.task.HousekeepingTaskState.Checklist as ChecklistState
import com.brasano.util.architecture.ReactiveViewComponent
import com.brasano.util.showMultiLineSnackBarWithOkButton

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.shareIn

import splitties.alertdialog.appcompat.message
import splitties.alertdialog.appcompat.title
import splitties.alertdialog.appcompat.coroutines.DialogButton
import splitties.alertdialog.appcompat.coroutines.showAndAwait

class HousekeepingChecklistComponent(
    private val context: Context,
    lifecycleScope: LifecycleCoroutineScope
) : ReactiveViewComponent<View, ChecklistIntent, ChecklistState> {

    /**
     * Assigned only inside the intents flow's upstream block and read by the renderer for Room
     * states.
     */
    private lateinit var adapter: HousekeepingChecklistAdapter
    private val viewHierarchy = HousekeepingChecklistViewHierarchy(context)

    override val view: View = viewHierarchy.parent

    /**
     * Sharing lazily in the lifecycle scope starts this block on the first subscriber only, so the
     * adapter is built once even with several collectors.
     */
    override val intents = flow<ChecklistIntent> {
        val toggleEvents = MutableSharedFlow<InventoryItemState>()
        val imageEvents = MutableSharedFlow<InventoryItemState>()

        adapter = HousekeepingChecklistAdapter(lifecycleScope, toggleEvents, imageEvents)
        viewHierarchy.checklistView.adapter = adapter

        emitAll(
            merge(
                toggleEvents.map(ChecklistIntent::ToggleDefective),
                imageEvents
                    .map { item ->
                        if (item is InventoryItemState.Defective.Marked
                            && item.image != null
                        ) {
                            askUserForImageAction(item)
                        } else {
                            ChecklistIntent.TakeDefectImage(item)
                        }
                    }
                    .filterNotNull()
            )
        )

    }.shareIn(lifecycleScope, SharingStarted.Lazily)

    /**
     * Starts at Loading, and rendering is launched as soon as the component is constructed.
     */
    override val states = MutableStateFlow<ChecklistState>(ChecklistState.Loading).apply {
        renderViews(lifecycleScope)
    }

    /**
     * Suspends until the user picks a button and returns that button's intent, or the null dismiss
     * value when the cancelable dialog is closed without a choice.
     */
    private suspend fun askUserForImageAction(item: InventoryItemState): ChecklistIntent? {
        val viewButton = DialogButton<ChecklistIntent?>(
            context.getString(R.string.image_action_view),
            ChecklistIntent.ViewDefectImage(item)
        )

        val cameraButton = DialogButton<ChecklistIntent?>(
            context.getString(R.string.image_action_camera),
            ChecklistIntent.TakeDefectImage(item)
        )

        val deleteButton = DialogButton<ChecklistIntent?>(
            context.getString(R.string.image_action_delete),
            ChecklistIntent.DeleteDefectImage(item)
        )

        val messageText = context.getText(R.string.choose_image_action)

        return AlertDialog.Builder(context).apply {
            title = null
            message = messageText
            setIcon(null)

            setCancelable(true)
            setIcon(0)
        }.create().showAndAwait(cameraButton, deleteButton, viewButton, null)
    }

    private fun StateFlow<ChecklistState>.renderViews(lifecycleScope: LifecycleCoroutineScope) {
        // Collects only while the lifecycle is at least started, so views are not touched while
        // stopped.
        lifecycleScope.launchWhenStarted {
            collect { state ->

                when (state) {
                    ChecklistState.Loading -> {
                        viewHierarchy.loadingIndicator.visibility = View.VISIBLE
                    }

                    is ChecklistState.Room -> {
                        // The loading indicator is still visible only for the first Room state
                        // after Loading, so the task info snackbar appears once rather than on
                        // every later Room update.
                        if (viewHierarchy.loadingIndicator.visibility == View.VISIBLE) {
                            state.task.info?.let { info ->
                                view.showMultiLineSnackBarWithOkButton(text = "Info: $info")
                            }
                        }
                        viewHierarchy.loadingIndicator.visibility = View.GONE
                        viewHierarchy.roomNameText.text =
                            "${context.resources.getText(R.string.i18n_group)}: ${state.task.roomGroupNumber}, ${context.resources.getText(R.string.i18n_room)}: ${state.roomName}"
                        // A Cleaned task makes the rows read-only.
                        adapter.readOnly = state.task.cleaningStatus is CleaningStatus.Cleaned
                        adapter.inventoryList = state.inventory
                        // Refreshes the whole list, since the inventory is replaced wholesale
                        // rather than diffed.
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }
}
