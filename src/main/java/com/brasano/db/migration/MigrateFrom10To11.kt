/*
 * Moves a Realm database from schema version 10 to 11 by running the hotel changes and then the
 * coordinate changes on the same DynamicRealm. The hotel step reshapes building elements and
 * inventory categories, adds a housekeeping task class and zeroes every project's sync time. The
 * coordinate step rewrites stored issue coordinates in place.
 */
package com.brasano.db.migration

import com.brasano.util.invertYCoordinate
import io.realm.DynamicRealm
import io.realm.FieldAttribute.INDEXED
import io.realm.FieldAttribute.PRIMARY_KEY
import io.realm.FieldAttribute.REQUIRED
import java.util.Date

/**
 * Both steps work on separate classes, so their order does not affect each other's data.
 */
val migrateFrom10To11 = Migration(fromVersion = 10, toVersion = 11) { realm ->
    performHotelMigrations(realm)
    performCoordinateMigrations(realm)
}

private fun performHotelMigrations(realm: DynamicRealm) {
    with(realm.schema) {
        get("BuildingElementEntity")!!
            .renameField("apartmentUnitId", "groupId")
            // Holds the room number
            .addField("groupNumber", String::class.java)
        // Reset the sync time so that all projects are fully re-synced
        realm.where("ProjectEntity").findAll().forEach {
            // Date(0) is the Unix epoch, the earliest possible time, so every project looks as if
            // it had never been synced.
            it.set("lastProjectSyncTime", Date(0))
        }

        // Status and time values are kept as strings, and the id, project, room group and sync
        // state fields used for lookups are indexed.
        create("HousekeepingTaskEntity")
            .addField("id", String::class.java, PRIMARY_KEY, REQUIRED)
            .addField("projectId", String::class.java, REQUIRED, INDEXED)
            .addField("roomGroupId", String::class.java, REQUIRED, INDEXED)
            .addField("roomGroupNumber", String::class.java)
            .addField("roomGroupStatusStr", String::class.java, REQUIRED)
            .addField("cleaningStatusStr", String::class.java, REQUIRED)
            .addField("info", String::class.java)
            .addField("sanitizedTimeStr", String::class.java)
            .addField("ventilatedTimeStr", String::class.java)
            .addField("syncStateStr", String::class.java, REQUIRED, INDEXED)

        // Existing categories are deleted
        get("InventoryCategoryEntity")!!
            .addField("order", Int::class.java).setNullable("order", true)
            .addField("listId", String::class.java, REQUIRED, INDEXED)
            .addField("listRoomType", String::class.java, REQUIRED, INDEXED)
            .renameField("categoryId", "backendId")
            .transform { it.deleteFromRealm() }
    }
}

private fun performCoordinateMigrations(realm: DynamicRealm) {
    with(realm.schema) {
        // Invert the Y coordinate of each issue's coordinates
        get("IssueEntity")!!.transform { issue ->
            issue.getString("coords")?.let {
                // A null coords value, or a null result from invertYCoordinate, leaves the stored
                // string unchanged.
                it.invertYCoordinate()?.let { newCoords ->
                    issue.setString("coords", newCoords)
                }
            }
        }
    }
}
