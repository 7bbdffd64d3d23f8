/*
 * Builds the view state for choosing a module and project, reloading once at start and again on
 * every retry signal. Project lists for all modules load concurrently. If every list is empty, the
 * state is Offline. If exactly one project exists in total, it saves that module as current and
 * opens the matching screen, closing this one. The other methods hand logout and deletion to their
 * services.
 */
package com.brasano.project

import androidx.lifecycle.ViewModel
import com.brasano.core.model.project.Module
import com.brasano.core.model.user.User
import com.brasano.db.dao.UserDao
import com.brasano.db.mapper.toEntity
import com.brasano.images.ImageRepo
import com.brasano.login.LoginService
import com.brasano.navigation.NavigationService
import com.brasano.navigation.NavigationTarget
import com.brasano.repo.ProjectRepo
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

class SelectModuleAndProjectVm(
    private val projectRepo: ProjectRepo,
    private val imageRepo: ImageRepo,
    private val navigationService: NavigationService,
    private val loginService: LoginService,
    private val userDao: UserDao,
) : ViewModel() {
    /**
     * Lazy, so requireCurrentUser runs only on the first read of user.
     */
    val user: User by lazy { loginService.requireCurrentUser() }

    sealed class ViewState {
        object OK : ViewState()
        object Offline : ViewState()
    }

    suspend fun dialogue(retries: Flow<Unit>): Flow<ViewState> {
        // onStart makes the first load run without waiting for a retry.
        return retries.onStart { emit(Unit) }.map {
            val modulesWithProjects = coroutineScope {
                // coroutineScope waits for every async; if one lookup fails, the others are
                // cancelled and the error propagates.
                Module.values().associateWith { async { projectRepo.findAllProjectInfosFor(it) } }
                    .mapValues { it.value.await() }
            }

            // Offline here also means none of the modules returned projects.
            if (modulesWithProjects.values.all { it.isEmpty() }) return@map ViewState.Offline

            val modulesWithProjectsFiltered = modulesWithProjects.filter { it.value.isNotEmpty() }
            // Exactly one project available: skip the selection and open it directly
            if (modulesWithProjectsFiltered.size == 1 && modulesWithProjectsFiltered.entries.first().value.size == 1) {
                val (module, projectInfos) = modulesWithProjectsFiltered.entries.first()
                val projectInfo = projectInfos.first()

                // If the full project is missing, it returns Offline without saving a module or
                // navigating.
                val singleProject = projectRepo.find(projectInfo.id) ?: return@map ViewState.Offline

                userDao.updateCurrentModule(module.toEntity())

                // The when covers each Module, so a new module needs its own branch here.
                when (module) {
                    Module.Quality, Module.Todo, Module.Info, Module.ElementCreator -> {
                        navigationService.navigateTo(NavigationTarget.Map, finishCurrent = true) {
                            putExtra("projectId", singleProject.id)
                        }
                    }
                    Module.Housekeeping -> {
                        val deviceId = singleProject.deviceId
                        navigationService.navigateTo(
                            NavigationTarget.Housekeeping,
                            finishCurrent = true,
                        ) {
                            putExtra("projectId", singleProject.id)
                            putExtra("projectName", singleProject.name)
                            putExtra("deviceId", deviceId)

                            // The toggles come from projectInfo, not from the fully loaded
                            // project.
                            putExtra("featureToggleSanitization", projectInfo.featureToggleSanitization)
                            putExtra("featureToggleVentilation", projectInfo.featureToggleVentilation)
                        }
                    }
                }
            }

            // OK is returned after auto-navigation too, and whenever several projects are
            // available.
            ViewState.OK
        }
    }

    fun logout() {
        loginService.logout()
    }

    suspend fun deleteAllProjects() {
        projectRepo.deleteAllCascadingly()
    }

    fun deleteAllImages() {
        imageRepo.deleteAll()
    }
}
