package com.brasano.db.migration

import io.realm.FieldAttribute

import java.util.Date

/**
 * Runs only on a schema at version 2. ProjectEntity, ProjectInfoEntity and BuildingElementEntity
 * must already exist or the !! lookups throw.
 */
val migrateFrom02To03 = Migration(2, 3) {
        realm ->

    //
    // ===== Add field deviceId to ProjectEntity, add field lastHotelRoomUnitStatusSyncTime to ProjectEntity
    //
    realm.schema["ProjectEntity"]!!
            .addField("deviceId", String::class.java)
            .addField("lastHotelRoomUnitStatusSyncTime", Date::class.java, FieldAttribute.REQUIRED).transform {
                //Set the default value as a Date of 0 instead of using a nullable Date type

                it.setDate("lastHotelRoomUnitStatusSyncTime", Date(0))

            }
    //
    // ===== Add fields featureToggleSanitization and featureToggleVentilation to ProjectInfoEntity
    //
    realm.schema["ProjectInfoEntity"]!!
        .addField("featureToggleSanitization", Boolean::class.java, FieldAttribute.REQUIRED).transform {
            //We set these by default to false
            it.setBoolean("featureToggleSanitization", false)
        }
        .addField("featureToggleVentilation", Boolean::class.java, FieldAttribute.REQUIRED).transform {
            // Every existing row gets false, the same default as the sanitization toggle above.
            it.setBoolean("featureToggleVentilation", false)
        }

    //
    // ===== Add field apartmentUnitId to BuildingElement
    //
    realm.schema["BuildingElementEntity"]!!
            .addField("apartmentUnitId", String::class.java)

    //
    // ===== Create HotelRoomUnitStatusEntity
    //
    val hotelRoomUnitClass = realm.schema.create("HotelRoomUnitStatusEntity")

    // This class is new and has no rows yet, so its required primary key needs no backfill.
    hotelRoomUnitClass.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
        .addField("projectId", String::class.java, FieldAttribute.REQUIRED)
        .addField("unitId", String::class.java, FieldAttribute.REQUIRED)
        .addField("statusStr", String::class.java, FieldAttribute.REQUIRED)
        .addField("statusDateStr", String::class.java, FieldAttribute.REQUIRED)

}
