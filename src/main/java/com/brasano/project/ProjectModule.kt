/*
 * Registers Koin factories for the three view models behind module and project selection. A single
 * state flow, starting at the Quality module, is handed to both the module and project selectors,
 * so a choice made in one is seen by the other. All other dependencies are resolved from Koin with
 * get().
 */
package com.brasano.project

import com.brasano.db.dao.UserDao
import com.brasano.images.ImageRepo
import com.brasano.login.LoginService
import com.brasano.navigation.NavigationService
import com.brasano.repo.ProjectRepo
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

val projectModule: Module = module {
    // Shared between the module selection and project selection view models
    val selectedModuleToDriveFlow = MutableStateFlow(com.brasano.core.model.project.Module.Quality)
    // The flow is captured outside the factories, so every instance shares the same flow rather
    // than getting a new one.
    viewModel { SelectModuleVm(moduleSelections = selectedModuleToDriveFlow, userDao = get()) }
    viewModel {
        SelectProjectVm(
            moduleSelections = selectedModuleToDriveFlow,
            projectRepo = get(),
            imageRepo = get(),
            loginService = get()
        )
    }
    // This view model gets no shared flow, so its selection stays separate from the other two.
    viewModel {
        SelectModuleAndProjectVm(
            projectRepo = get(),
            imageRepo = get(),
            navigationService = get(),
            loginService = get(),
            userDao = get()
        )
    }
}
