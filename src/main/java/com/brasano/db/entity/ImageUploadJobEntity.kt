/*
 * Marks a pending image upload per project; the project id is the primary key, so there is one job
 * per project.
 */
package com.brasano.db.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class ImageUploadJobEntity(
    projectId: String? = null
): RealmObject(), Entity {

    @PrimaryKey
    override var id: String = ""

    var projectId: String? = null
        set(value) {
            field = value
            refreshId()
        }

    /**
     * Goes through the setter so id is filled from the constructor argument.
     */
    init {
        this.projectId = projectId
    }

    private fun refreshId() {
        id = projectId ?: ""
    }

}
