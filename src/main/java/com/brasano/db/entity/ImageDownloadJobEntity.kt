/*
 * Records a pending image download for an issue, keyed by the project id and the issue's id joined
 * by "_".
 */
package com.brasano.db.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class ImageDownloadJobEntity(
    projectId: String? = null,
    issue: IssueEntity? = null
): RealmObject(), Entity {

    @PrimaryKey
    override var id: String = ""

    var projectId: String? = null
        set(value) {
            field = value
            refreshId()
        }

    var issue: IssueEntity? = null
        set(value) {
            field = value
            refreshId()
        }

    /**
     * Assigns through the setters so the key gets computed; a null part appears as "null", e.g.
     * "p1_null".
     */
    init {
        this.projectId = projectId
        this.issue = issue
    }

    private fun refreshId() {
        id = "${projectId}_${issue?.id}"
    }

}
