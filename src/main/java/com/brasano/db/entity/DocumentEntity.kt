/*
 * Stores a document record in Realm, keyed by a composite id built from the project and document
 * ids. Setting either id property rewrites the primary key, so it always reads "project_document",
 * e.g. projectId "p1" and documentId "d7" give "p1_d7".
 */
package com.brasano.db.entity

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

open class DocumentEntity(
    projectId: String = "",
    documentId: String = "",
    fileName: String = "",
    folderName: String? = null,
    folderPath: String? = null
): RealmObject(), Entity {

    @Index
    var projectId: String = projectId
        set(value) {
            field = value
            updateId()
        }

    @Index
    var documentId: String = documentId
        set(value) {
            field = value
            updateId()
        }

    var fileName: String = fileName

    // Name of the folder containing the document
    var folderName: String? = folderName

    // Path of the folder containing the document
    var folderPath: String? = folderPath

    @PrimaryKey
    override var id: String = ""

    /**
     * Constructor values go straight into the backing fields without running the setters, so
     * without this call id would stay "".
     */
    init {
        updateId()
    }

    private fun updateId() {
        this.id = "${projectId}_${documentId}"
    }

}
