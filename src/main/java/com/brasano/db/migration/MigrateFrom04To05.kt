package com.brasano.db.migration

import io.realm.FieldAttribute
import io.realm.RealmResults

import timber.log.Timber

val migrateFrom04To05 = Migration(4, 5) {
        realm ->

    //
    // ===== Add fields buildingElement (local relation) and buildingElementId
    //
    realm.schema["IssueEntity"]!!
        .addRealmObjectField("buildingElement", realm.schema["BuildingElementEntity"]!!)
        .addField("buildingElementId", String::class.java, FieldAttribute.REQUIRED).transform {
            // Prefer the reverse relationship, roomNumInternal is only used as a fallback
            val maybeBuildingElement = it.linkingObjects("BuildingElementEntity", "issues").firstOrNull()
            // linkingObjects reads the old BuildingElementEntity.issues list, so this must run
            // before that field is removed below.
            if(maybeBuildingElement != null) {
                Timber.v("Data migration: Setting IssueEntity.buildingElement via intact relation...")
                it.setObject("buildingElement", maybeBuildingElement)
                it["buildingElementId"] = maybeBuildingElement["id"]
            } else {
                // Relation was not set properly on the issue, so we try to restore it via "roomNumInternal"
                val fixedBuildingElement = realm
                    .where("BuildingElementEntity")
                    .equalTo("numberInternal", it["roomNumInternal"] as String?)
                    .findAll()
                    .firstAndOnly()
                // The numberInternal fallback is used only when exactly one element matches; zero
                // or several matches count as not restorable.
                if(fixedBuildingElement != null) {
                    Timber.v("Data migration: Restoring issue -> be relation via benr_internal...")
                    it.setObject("buildingElement", fixedBuildingElement)
                    it["buildingElementId"] = fixedBuildingElement["id"]
                } else {
                    // The relation cannot be restored, so the issue is deleted
                    it.deleteFromRealm()
                    // The issue is deleted because its required buildingElementId could not be
                    // filled.
                    Timber.e("Data migration: Failed to restore relation, deleting issue.")
                }
            }
        }
    //
    // ===== Remove issues and infos relationships from BE
    //
    realm.schema["BuildingElementEntity"]!!
        .removeField("issues")
        .removeField("infos")
}
/**
 * Returns the only element, or null when the results are empty or hold more than one.
 */
private fun <E: Any> RealmResults<E>.firstAndOnly() : E? {
    if(this.size == 1) {
        return this.first()
    }
    return null
}
