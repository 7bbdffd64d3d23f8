/*
 * Moves the Realm schema from version 11 to 12. It adds a footprint class, which ties a rectangle
 * on a page of a file to a project, building part and floor, and a document class with optional
 * folder details. It also gives every project a required footprint sync time. Steps run in order:
 * footprints, then projects, then documents.
 */
package com.brasano.db.migration

import io.realm.FieldAttribute.INDEXED
import io.realm.FieldAttribute.PRIMARY_KEY
import io.realm.FieldAttribute.REQUIRED
import java.util.Date

val migrateFrom11To12 = Migration(fromVersion = 11, toVersion = 12) { realm ->
    realm.schema.create("FootprintEntity")
        .addField("id", String::class.java, PRIMARY_KEY, REQUIRED)
        .addField("projectId", String::class.java, REQUIRED, INDEXED)
        .addField("buildingPartId", String::class.java, REQUIRED, INDEXED)
        .addField("floorId", String::class.java, REQUIRED, INDEXED)
        .addField("fileId", String::class.java)
        .addField("pageNum", Int::class.java, REQUIRED)
        .addField("pageWidth", Double::class.java, REQUIRED)
        .addField("pageHeight", Double::class.java, REQUIRED)
        .addField("rectangleLeft", Double::class.java, REQUIRED)
        .addField("rectangleTop", Double::class.java, REQUIRED)
        .addField("rectangleBottom", Double::class.java, REQUIRED)
        .addField("rectangleRight", Double::class.java, REQUIRED)
        .addField("rotation", Int::class.java, REQUIRED)
    // The new column is required, so transform writes the epoch into every existing project rather
    // than leaving the column's default.
    with(realm.schema) {
        // Reset the footprint sync time so that footprints are fully synced
        get("ProjectEntity")!!
            .addField("lastFootprintSyncTime", Date::class.java, REQUIRED)
            .transform { project -> project.setDate("lastFootprintSyncTime", Date(0)) }
    }
    // documentId is stored beside the primary key id, both required, while the folder fields may
    // be null.
    realm.schema.create("DocumentEntity")
        .addField("id", String::class.java, PRIMARY_KEY, REQUIRED)
        .addField("projectId", String::class.java, REQUIRED, INDEXED)
        .addField("documentId", String::class.java, REQUIRED, INDEXED)
        .addField("fileName", String::class.java, REQUIRED)
        .addField("folderName", String::class.java)
        .addField("folderPath", String::class.java)
}
