/*
 * Supplies the project-selection screen with project lists for the currently selected module.
 * `dialogue` merges three event streams: resumes, refresh requests and module selections. Each
 * event loads the list for whichever module was selected last. Refresh events first ask the
 * repository to refresh that module's data. The other methods check whether a project exists and
 * delete a project or its images.
 */
package com.brasano.project

import androidx.lifecycle.ViewModel
import com.brasano.core.model.project.Module
import com.brasano.core.model.project.ProjectInfo
import com.brasano.core.model.user.User
import com.brasano.images.ImageRepo
import com.brasano.login.LoginService
import com.brasano.repo.ProjectRepo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest
import timber.log.Timber

class SelectProjectVm constructor(
    val moduleSelections: StateFlow<Module>,
    private val projectRepo: ProjectRepo,
    private val imageRepo: ImageRepo,
    private val loginService: LoginService
) : ViewModel() {

    /**
     * Resolved on first access only, so later changes to the logged-in user are not seen here.
     */
    val user: User by lazy { loginService.requireCurrentUser() }

    fun dialogue(resumes: Flow<Unit>, refreshes: Flow<Unit>): Flow<List<ProjectInfo>> {
        // Each call to `dialogue` gets its own module variable, shared by the lambdas below;
        // collecting the StateFlow replaces this starting value with the current selection at
        // once.
        var currentModule = Module.Quality

        // The refresh finishes before the event reaches `transformLatest`, so the reload that
        // follows reads refreshed data.
        val refreshResults = refreshes.onEach {
            when (currentModule) {
                Module.Quality -> projectRepo.refreshQualityInfos()
                Module.Todo -> projectRepo.refreshTodoInfos()
                Module.Info -> projectRepo.refreshInfoInfos()
                Module.ElementCreator -> projectRepo.refreshElementCreatorInfos()
                Module.Housekeeping -> projectRepo.refreshHousekeepingInfos()
            }
        }

        val moduleSelectionResults = moduleSelections.onEach {
            Timber.d("Module selected: $it")
            currentModule = it
        }

        return merge(
            resumes,
            refreshResults,
            moduleSelectionResults,
        ).transformLatest {
            val projectInfos = when (currentModule) {
                Module.Quality -> projectRepo.findAllQualityProjectInfos()
                Module.Todo -> projectRepo.findAllTodoProjectInfos()
                Module.Info -> projectRepo.findAllInfoProjectInfos()
                Module.ElementCreator -> projectRepo.findAllElementCreatorProjectInfos()
                Module.Housekeeping -> projectRepo.findAllHousekeepingProjectInfos()
            }
            emit(projectInfos)
        }
    }

    suspend fun projectAvailable(projectId: String) = projectRepo.exists(projectId)

    suspend fun deleteProject(projectId: String) {
        projectRepo.deleteCascadingly(projectId)
    }

    fun deleteImages(projectId: String) {
        imageRepo.deleteFor(projectId)
    }
}
