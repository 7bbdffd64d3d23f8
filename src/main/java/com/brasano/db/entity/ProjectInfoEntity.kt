package com.brasano.db.entity

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

/**
 * One project appears in the list of each module it belongs to, so the primary key joins both,
 * e.g. "Quality_p1".
 */
open class ProjectInfoEntity(
    module: ModuleEntity = ModuleEntity.Quality,
    projectId: String = "",
    name: String = "",
    elementsCount: Int = 0,
    minorIssuesCount: Int = 0,
    majorIssuesCount: Int = 0,
    releasedIssuesCount: Int = 0,
    infoIssuesCount: Int = 0,
    featureToggleSanitization: Boolean = false,
    featureToggleVentilation: Boolean = false
) : RealmObject(), Entity {
    @PrimaryKey
    override var id: String = ""
    @Index
    var moduleStr: String = module.name
        set(value) {
            field = value
            updateId()
        }
    var projectId: String = projectId
        set(value) {
            field = value
            updateId()
        }
    var module: ModuleEntity
        get() = ModuleEntity.valueOf(moduleStr)
        set(value) {
            moduleStr = value.name
        }
    var name: String = name
    var elementsCount: Int = elementsCount
    var minorIssuesCount: Int = minorIssuesCount
    var majorIssuesCount: Int = majorIssuesCount
    var releasedIssuesCount: Int = releasedIssuesCount
    var infoIssuesCount: Int = infoIssuesCount
    var featureToggleSanitization: Boolean = featureToggleSanitization
    var featureToggleVentilation: Boolean = featureToggleVentilation

    private fun updateId() {
        id = "${moduleStr}_${projectId}"
    }

    /**
     * Property initializers skip the setters, so the id is built here.
     */
    init {
        updateId()
    }
}
