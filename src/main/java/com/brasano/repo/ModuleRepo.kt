/*
 * Contract for listing the modules that a given project can be used with.
 */
package com.brasano.repo

import com.brasano.core.model.project.Module

interface ModuleRepo {
    suspend fun accessibleModules(projectId: String): List<Module>
}
