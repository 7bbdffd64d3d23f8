/*
 * Bundles a project's module, id, name and element counts with two feature-toggle flags for
 * sanitization and ventilation.
 */
package com.brasano.core.model.project

data class ProjectInfo(
    val module: Module,
    val id: String,
    val name: String,
    val elementCounts: ElementCounts,
    val featureToggleSanitization: Boolean,
    val featureToggleVentilation: Boolean
)
