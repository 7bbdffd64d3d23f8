/*
 * Backs the issue detail dialogue. It follows the issue selected in the map's view state, streams
 * that issue's current value, and adds its image once one is found. The other actions either pass
 * through to the shared map context (module, project, building-element selection) or go to the
 * issue repository (comments, completion, deletion). The issue and its image reach the caller as
 * separate emissions of the sealed Result type.
 */
package com.brasano.map.issues

import androidx.lifecycle.ViewModel
import com.brasano.core.model.AppConfiguration
import com.brasano.core.model.AppFlavor
import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssueType
import com.brasano.core.model.project.Module
import com.brasano.core.model.project.Project
import com.brasano.images.ImageRepo
import com.brasano.map.MapContextVm
import com.brasano.map.Selection
import com.brasano.repo.IssueRepo
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.transformLatest

class IssueDetailVm(
    private val config: AppConfiguration,
    internal val mapContextVm: MapContextVm,
    private val issueRepo: IssueRepo,
    internal val imageRepo: ImageRepo,
) : ViewModel() {

    fun dialogue(): Flow<Result> {
        return mapContextVm.viewState
            .mapNotNull { it.issue }
            .transformLatest { issue ->
                val issueFlow = mapContextVm.issue(issue.id)
                emitAll(issueFlow)
            }
            .filterNotNull()
            .transformLatest { issue ->
                val result = channelFlow {
                    // The issue is sent first so it can be shown before the image lookup in the
                    // child coroutine ends; a null image sends nothing.
                    send(Result.Issue(issue))
                    launch {
                        val image = imageRepo.find(mapContextVm.projectId, issue)
                        image?.let {
                            send(Result.Image(Image(issue.id, image)))
                        }
                    }
                }
                emitAll(result)
            }
    }

    val module: Module
        get() = mapContextVm.latestModule

    suspend fun project(): Project = mapContextVm.project()

    suspend fun selectBuildingElement(buildingElement: BuildingElement) {
        mapContextVm.select(Selection.BuildingElement(buildingElement))
    }

    suspend fun writeComment(id: String, comment: String?) {
        issueRepo.saveComment(id = id, comment = comment)
    }

    suspend fun markAsDone(issue: Issue) {
        // Hotel flavor, or any Info issue, is marked completed; all other issues are marked
        // released.
        if (config.flavor == AppFlavor.Hotel || issue.type == IssueType.Info) {
            issueRepo.markAsCompleted(issue.id)
        } else {
            issueRepo.markAsReleased(issue.id)
        }
    }

    suspend fun delete(id: String) {
        issueRepo.deleteIssue(id)
    }

    data class Image(val issueId: String, val file: File)

    sealed class Result {
        class Issue(val value: com.brasano.core.model.project.Issue) : Result()
        class Image(val value: IssueDetailVm.Image) : Result()
    }

}
