/*
 * Registers each repository interface as a Koin singleton backed by its default class, resolving
 * constructor arguments with get(); ModuleRepo receives the ProjectRepo singleton.
 */
package com.brasano.repo

import org.koin.dsl.module

val repoModule = module {
    single<ProjectRepo> {
        DefaultProjectRepo(
            config = get(),
            syncService = get(),
            projectDao = get(),
        )
    }

    single<ModuleRepo> {
        DefaultModuleRepo(
            config = get(),
            projectRepo = get(),
        )
    }

    // Positional get() calls resolve each argument by its parameter type.
    single<HousekeepingTaskRepo> { DefaultHousekeepingTaskRepo(get(), get()) }
    single<InventoryCategoryRepo> { DefaultInventoryCategoryRepo(get()) }
    single<BuildingElementRepo> { DefaultBuildingElementRepo(get()) }
    single<IssueRepo> { DefaultIssueRepo(get()) }
}
