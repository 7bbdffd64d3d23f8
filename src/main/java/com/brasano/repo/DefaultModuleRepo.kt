/*
 * Works out which modules a project can use. A module counts only if it survives the flavor
 * exclusions and the project's id appears among that module's project infos.
 */
package com.brasano.repo

import com.brasano.core.model.AppConfiguration
import com.brasano.core.model.AppFlavor
import com.brasano.core.model.project.Module

class DefaultModuleRepo(
    private val config: AppConfiguration,
    private val projectRepo: ProjectRepo
) : ModuleRepo {
    override suspend fun accessibleModules(projectId: String) =
        // Hotel builds hide the Info module, construction builds hide Housekeeping
        Module.values().filter {
            !(config.flavor == AppFlavor.Hotel && it == Module.Info) &&
                !(config.flavor == AppFlavor.Construction && it == Module.Housekeeping)
        }.flatMap { module ->
            projectRepo.findAllProjectInfosFor(module)
                .filter { info -> info.id == projectId }
                .map { module }
                .distinct()
        }
}
