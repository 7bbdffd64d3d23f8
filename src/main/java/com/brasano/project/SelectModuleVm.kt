/*
 * Turns screen resumes and module-button clicks into one stream of chosen modules, publishing each
 * new choice to a shared state flow and storing it through the user DAO.
 */
package com.brasano.project

import androidx.lifecycle.ViewModel
import com.brasano.core.model.project.Module
import com.brasano.db.dao.UserDao
import com.brasano.db.mapper.toEntity
import com.brasano.db.mapper.toModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

class SelectModuleVm(private val moduleSelections: MutableStateFlow<Module>, private val userDao: UserDao) :
    ViewModel() {
    /**
     * Returns a cold flow, so nothing is read or stored until it is collected; a resume reloads
     * the stored module, and distinctUntilChanged drops it when it equals the previous choice,
     * skipping a repeated write.
     */
    fun dialogue(
        resumes: Flow<Unit>,
        qualityClicks: Flow<Unit>,
        todoClicks: Flow<Unit>,
        infoClicks: Flow<Unit>,
        elementCreatorClicks: Flow<Unit>,
        housekeepingClicks: Flow<Unit>
    ) = merge(
        resumes.map { userDao.getLatestModule().toModel() },
        qualityClicks.map { Module.Quality },
        todoClicks.map { Module.Todo },
        infoClicks.map { Module.Info },
        elementCreatorClicks.map { Module.ElementCreator },
        housekeepingClicks.map { Module.Housekeeping }
    )
        .distinctUntilChanged()
        .onEach(::selectModule)

    private suspend fun selectModule(module: Module) {
        // The shared state is set before the suspending database write, so observers see the
        // choice even if that write is slow.
        moduleSelections.value = module
        userDao.updateCurrentModule(
            module.toEntity()
        )
    }
}
