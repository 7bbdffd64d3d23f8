/*
 * Migrates from version 9 to 10 by adding a required zIndex to building elements, set to 0, and by
 * resetting every project's lastProjectSyncTime to the epoch.
 */
package com.brasano.db.migration

import io.realm.FieldAttribute
import java.util.Date

val migrateFrom09To10 = Migration(9, 10) { realm ->

    realm.schema.get("BuildingElementEntity")!!
        .addField("zIndex", Int::class.java, FieldAttribute.REQUIRED)
        .transform { it.setInt("zIndex", 0) }

    realm.where("ProjectEntity").findAll().forEach {
        it["lastProjectSyncTime"] = Date(0)
    }
}
