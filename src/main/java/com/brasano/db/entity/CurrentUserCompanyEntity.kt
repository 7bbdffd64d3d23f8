package com.brasano.db.entity

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

/**
 * Links the current user to a company in a project, with the same derived key scheme as
 * CompanyEntity.
 */
open class CurrentUserCompanyEntity(
    projectId: String = "",
    companyId: String = ""
) : RealmObject(), Entity {
    @PrimaryKey
    override var id: String = ""
    @Index
    var projectId: String = projectId
        set(value) {
            field = value
            updateId()
        }
    @Index
    var companyId: String = companyId
        set(value) {
            field = value
            updateId()
        }

    private fun updateId() {
        id = "${projectId}_${companyId}"
    }

    /**
     * Property initializers set the backing fields without calling the setters, so without this
     * call id would stay empty after construction.
     */
    init {
        updateId()
    }
}
