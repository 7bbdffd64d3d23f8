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
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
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

    sealed class Result {
        object EnableLocation : Result()
        object EnableSave : Result()
        object DisableSave : Result()
        class Issue(val value: com.brasano.core.model.project.Issue, val companies: List<Company>, val inventoryCategories: List<InventoryCategory>, val locatable: Boolean) : Result()
        class Image(val value: EditIssueVm.Image) : Result()
        object Saved : Result()
        object Cancelled : Result()
    }

    data class Image(val issueId: String, val file: File)

    fun dialogue(
        refreshes: Flow<Unit> = flowOf(Unit),
        descriptions: Flow<CharSequence>,
        inventorySelections: Flow<Int>,
        responsibleSelections: Flow<Int>,
        backClicks: Flow<Unit>,
        saveClicks: Flow<Unit>,
        minorPrioritySelected: Flow<Unit>,
        majorPrioritySelected: Flow<Unit>,
        rejectedSelected: Flow<Boolean>,
        finishedSelected: Flow<Boolean>,
        withLocationSelected: Flow<Boolean>
    ): Flow<Result> {
        /**
         * Mutable form state shared by every flow below. Each dialogue call starts fresh, and
         * nothing changes until an issue is loaded.
         */
        var initialIssue: Issue? = null
        var currentIssue: Issue? = null
        var companies: List<Company> = emptyList()
        var inventoryCategories: List<InventoryCategory> = emptyList()
        var isLocationSelected: Boolean = false

        val descriptionResults = descriptions.map { description ->
            currentIssue = currentIssue?.copy(
                description = description.toString()
            )
            if (description.isBlank()) Result.DisableSave else Result.EnableSave
        }

        val inventoryResults = inventorySelections.onEach { position: Int ->
            val previousIssue = currentIssue ?: return@onEach

            currentIssue = previousIssue.copy(
                buildingElementId = inventoryCategories[position].buildingElementId
            )
        }.mapNotNull { null }

        val responsibleResults = responsibleSelections.onEach { position: Int ->
            val previousIssue = currentIssue ?: return@onEach

            currentIssue = previousIssue.copy(
                responsibleCompanyId = companies[position].id
            )
        }.mapNotNull { null }

        val minorPriorityResults = minorPrioritySelected.onEach {
            currentIssue?.let { previousIssue ->
                currentIssue = previousIssue.copy(
                    priority = IssuePriority.MINOR
                )
            }
        }.mapNotNull { null }

        val majorPriorityResults = majorPrioritySelected.onEach {
            currentIssue?.let { previousIssue ->
                currentIssue = previousIssue.copy(
                    priority = IssuePriority.MAJOR
                )
            }
        }.mapNotNull { null }

        /**
         * Emits only after both the rejected and finished flows have produced a value. Rejected
         * takes precedence when both are set.
         */
        val rejectedFinishedResults = combine(
            rejectedSelected,
            finishedSelected
        ) { rejected, finished ->
            rejected to finished
        }.onEach { (rejected, finished) ->
            currentIssue = currentIssue?.run {
                when {
                    // Keeps an existing originalId and otherwise falls back to the loaded issue's
                    // id.
                    rejected -> copy(canceled = true, finished = false, originalId = initialIssue?.originalId ?: initialIssue?.id)
                    finished -> copy(canceled = false, finished = true, originalId = initialIssue?.originalId ?: initialIssue?.id)
                    else -> copy(canceled = false, finished = false)
                }
            }
        }.mapNotNull { null }

        val coordResults = mapContextVm.coords.filter {
            // Map coordinates are applied only while the current issue is locatable.
            currentIssue?.let { issue -> isLocatable(issue) } == true
        }.onEach { coords ->
            currentIssue = currentIssue?.run {
                if (coords == null) return@run this

                copy(
                    pdfX = coords.first,
                    pdfY = coords.second,
                    svgLocation = null
                )
            }
        }.filter { coords -> coords != null }.map {
            Result.EnableLocation
        }

        val locationResults = withLocationSelected.onEach { withLocation: Boolean ->
            isLocationSelected = withLocation
        }.onEach { withLocation: Boolean ->
            if (!withLocation) mapContextVm.updateCoords(null)
        }.mapNotNull { null }

        val backResults = backClicks.map {
            Result.Cancelled
        }

        /**
         * A save click before an issue has loaded emits no Saved result.
         */
        val saveResults = saveClicks.map { currentIssue }.onEach { issue ->
            if (issue == null) return@onEach

            when (issue.syncState) {
                SyncState.Created -> {
                    // A new issue keeps its location only when the user asked for it
                    issueRepo.createIssue(
                        when {
                            isLocationSelected -> issue
                            else -> issue.copy(svgLocation = null)
                        }
                    )

                    with(imageRepo.tempFile(mapContextVm.projectId)) {
                        // The temporary image is queued for upload only if one was taken.
                        if (!exists()) return@with

                        imageRepo.queueForUpload(mapContextVm.projectId, issue, this)
                    }
                }
                else -> {
                    // Skips the update when the edits leave the issue equal to the one loaded.
                    if (currentIssue != initialIssue) {
                        issueRepo.updateIssue(issue)
                    }
                }
            }
        }.filterNotNull().map { Result.Saved }

        return merge(
            descriptionResults,
            inventoryResults,
            responsibleResults,
            refreshes.onStart { imageRepo.tempFile(project().id).delete() }.flatMapLatest {
                mapContextVm.issues
            }.take(1).filterNotNull().flatMapLatest {
                mapContextVm.issues
            }.filterNotNull().transformLatest { issue ->
                initialIssue = issue
                currentIssue = issue
                companies = mapContextVm.companies()
                inventoryCategories = mapContextVm.inventoryFor(issue.buildingElementId)

                // The issue is emitted before the image lookup, and a newer issue cancels a
                // pending lookup.
                emit(Result.Issue(issue, companies, inventoryCategories, isLocatable(issue)))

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
     * Only rooms can take a location, and only for new issues unless the flavor is Hotel.
     */
    internal fun isLocatable(issue: Issue): Boolean = mapContextVm.latestBuildingElement.isRoom &&
            (issue.syncState == SyncState.Created || config.flavor == AppFlavor.Hotel)

    suspend fun project(): Project = mapContextVm.project()
}
