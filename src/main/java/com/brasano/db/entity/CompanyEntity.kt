/*
 * Realm record of a company within a project whose primary key is derived, not passed in: id is
 * rebuilt from projectId and companyId whenever either changes.
 */
package com.brasano.db.entity

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

open class CompanyEntity(
    projectId: String = "",
    companyId: String = "",
    name: String = ""
): RealmObject(), Entity {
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
    var name: String = name

    /**
     * For example, projectId "p1" and companyId "c7" give id "p1_c7".
     */
    private fun updateId() {
        id = "${projectId}_${companyId}"
    }

    init {
        updateId()
    }
}
