/*
 * Drives the edit-issue dialogue as one reactive stream: user input flows go in, and a single Flow
 * of Result values comes out for the screen to render. Within one dialogue call, the issue being
 * edited, its companies, inventory categories and the location choice live in mutable holders that
 * every input handler reads or updates in place. The issue is loaded once through the mode and
 * issue flows, and edits change the held copy. A save click either creates the issue and queues
 * its pending image, or updates the issue when it differs from what was loaded. isLocatable
 * supplies the locatable flag sent with the loaded issue.
 */
package com.brasano.map.issues

import androidx.lifecycle.ViewModel
import com.brasano.core.model.AppConfiguration
import com.brasano.core.model.AppFlavor
import com.brasano.core.model.SyncState
import com.brasano.core.model.project.Company
import com.brasano.core.model.project.InventoryCategory
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.Project
import com.brasano.db.dao.UserDao
import com.brasano.images.ImageRepo
import com.brasano.map.MapContextVm
import com.brasano.repo.IssueRepo
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.transformLatest

class EditIssueVm(
    private val config: AppConfiguration,
    internal val mapContextVm: MapContextVm,
    private val issueRepo: IssueRepo,
    private val imageRepo: ImageRepo,
    internal val userDao: UserDao,
) : ViewModel() {
    val module = mapContextVm.latestModule

    /**
     * Each result is a UI command, the loaded issue with its pick lists, an image to show, or a
     * saved or cancelled signal.
     */
    sealed class Result {
        object EnableLocation : Result()
        object EnableSave : Result()
        object DisableSave : Result()
        class Issue(val value: com.brasano.core.model.project.Issue, val companies: List<Company>, val inventoryCategories: List<InventoryCategory>, val locatable: Boolean) : Result()
        class Image(val value: EditIssueVm.Image) : Result()
        object Saved : Result()
        object Cancelled : Result()
    }

    /**
     * Pairs an image file with the id of the issue it belongs to.
     */
    data class Image(val issueId: String, val file: File)

    /**
     * The holders below are created per call. Handlers built with mapNotNull { null } only change
     * that state and emit nothing, while merge keeps every handler collected for as long as the
     * result flow is.
     */
    fun dialogue(
        refreshes: Flow<Unit> = flowOf(Unit),
        descriptionChanges: Flow<CharSequence>,
        inventorySelections: Flow<Int>,
        responsibleSelections: Flow<Int>,
        backClicks: Flow<Unit>,
        saveClicks: Flow<Unit>,
        minorClicks: Flow<Unit>,
        majorClicks: Flow<Unit>,
        rejectedChanges: Flow<Boolean>,
        finishedChanges: Flow<Boolean>,
        withLocationChanges: Flow<Boolean>
    ): Flow<Result> {
        /**
         * initialIssue keeps the issue as loaded so saving can tell whether anything changed;
         * currentIssue is the copy that edits modify.
         */
        val initialIssue = Ref.ObjectRef<Issue?>()
        val currentIssue = Ref.ObjectRef<Issue?>()
        val companies = Ref.ObjectRef<List<Company>>().apply { element = emptyList() }
        val inventoryCategories = Ref.ObjectRef<List<InventoryCategory>>().apply { element = emptyList() }
        /**
         * Starts false, so a new issue saved before any location toggle is created without
         * coordinates.
         */
        val isLocationSelected = Ref.BooleanRef()

        val descriptionResults = DialogueDescriptionFlow(descriptionChanges, currentIssue, this)

        val inventoryResults = inventorySelections.onEach {
            EditIssueVmDialogueInventorySelectionResults(inventoryCategories, currentIssue)(it)
        }.mapNotNull { null }

        val responsibleResults = responsibleSelections.onEach {
            editIssueVmDialogueResponsibleSelectionResults(it, companies, currentIssue)
        }.mapNotNull { null }

        val minorPriorityResults = minorClicks.onEach {
            EditIssueVmDialogueMinorPrioritySelectedResults(currentIssue)()
        }.mapNotNull { null }

        val majorPriorityResults = majorClicks.onEach {
            EditIssueVmDialogueMajorPrioritySelectedResults(currentIssue)()
        }.mapNotNull { null }

        /**
         * Emits only after both the rejected and finished flows have produced a value.
         */
        val rejectedFinishedResults = combine(
            rejectedChanges,
            finishedChanges,
            ::editIssueVmDialogueRejectedFinishedPair
        ).onEach {
            editIssueVmDialogueRejectedFinishedSelectedResults(it, currentIssue, initialIssue)
        }.mapNotNull { null }

        /**
         * Map coordinate updates are applied to the held issue here. Unlike most handlers this
         * flow is not emptied with mapNotNull, so EnableLocationFlow's output is merged into the
         * results.
         */
        val coordResults = EnableLocationFlow(
            LocatablePairFlow(NonNullPairFlow(mapContextVm.coords), currentIssue, this)
                .onEach { EditIssueVmDialogueCoordsResults(currentIssue)(it) }
        )

        /**
         * Turning location off also clears the shared map coordinates, not only the local flag.
         */
        val locationResults = withLocationChanges.onEach { withLocation: Boolean ->
            editIssueVmDialogueWithLocationSelectedResults(withLocation, isLocationSelected)
        }.onEach { withLocation: Boolean ->
            if (!withLocation) mapContextVm.updateCoords(null)
        }.mapNotNull { null }

        val backResults = DialogueCancelledFlow(backClicks)

        /**
         * DialogueSaveIssueFlow may yield null; the handler skips it and filterNotNull drops it
         * before DialogueSavedFlow sees it.
         */
        val saveResults = DialogueSavedFlow(DialogueSaveIssueFlow(saveClicks, currentIssue).onEach { issue ->
            if (issue == null) return@onEach

            when (issue.syncState) {
                SyncState.Created -> {
                    // A new issue keeps its location only when the user asked for it
                    issueRepo.createIssue(
                        when {
                            isLocationSelected.element -> issue
                            else -> issue.copy(coords = null)
                        }
                    )

                    // A pending image for a new issue sits in the project's temp file until save,
                    // and it is queued for upload only when that file exists.
                    with(imageRepo.tempFile(mapContextVm.projectId)) {
                        if (!exists()) return@with

                        imageRepo.queueForUpload(mapContextVm.projectId, issue, this)
                    }
                }
                else -> {
                    // Existing issues are written only when the held copy differs from the one
                    // loaded, so a save without edits makes no repository call.
                    if (currentIssue.element != initialIssue.element) {
                        issueRepo.updateIssue(issue)
                    }
                }
            }
        }.filterNotNull())

        return merge(
            descriptionResults,
            inventoryResults,
            responsibleResults,
            refreshes.onStart { imageRepo.tempFile(project().id).delete() }.flatMapLatest {
                flow { DialogueModeFlow(this@EditIssueVm)(this, Unit) }
            }.take(1).filterNotNull().flatMapLatest { issue ->
                flow { DialogueIssueFlow(this@EditIssueVm)(this, issue) }
            }.filterNotNull().transformLatest { issue ->
                initialIssue.element = issue
                currentIssue.element = issue
                // Lists are stored before Result.Issue is emitted, so the selection handlers,
                // which receive an Int together with these lists, use the same lists the screen
                // was given.
                companies.element = mapContextVm.companies()
                inventoryCategories.element = mapContextVm.inventoryFor(issue.buildingElementId)

                emit(Result.Issue(issue, companies.element, inventoryCategories.element, isLocatable(issue)))

                // A stored image for the issue takes precedence; otherwise a temp file created
                // during this dialogue is shown under the issue's id.
                val image = imageRepo.find(mapContextVm.projectId, issue)

                when {
                    image != null -> emit(Result.Image(Image(issue.id, image)))
                    else -> {
                        val tempFile = imageRepo.tempFile(project().id)

                        when {
                            tempFile.exists() -> emit(Result.Image(Image(issue.id, tempFile)))
                        }
                    }
                }
            },
            minorPriorityResults,
            majorPriorityResults,
            rejectedFinishedResults,
            backResults,
            saveResults,
            coordResults,
            locationResults
        )
    }

    /**
     * True only when the latest building element is a room and either the issue is new or the
     * Hotel flavor is active. For example, an issue whose syncState is not Created, in a room
     * outside the Hotel flavor, gives false.
     */
    internal fun isLocatable(issue: Issue): Boolean = mapContextVm.latestBuildingElement?.isRoom == true &&
            (issue.syncState == SyncState.Created || config.flavor == AppFlavor.Hotel)

    /**
     * Delegates to the map context; its id names the temp image file.
     */
    suspend fun project(): Project = mapContextVm.project()
}
