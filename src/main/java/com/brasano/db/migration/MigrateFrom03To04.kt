/*
 * Upgrades the schema from version 3 to 4. On ProjectInfoEntity it swaps unratedIssuesCount for
 * two required counters that start at zero. On IssueEntity it keeps the old id as backendId, tags
 * every existing issue as a Defect, then rebuilds id from the type and backend id and makes it the
 * primary key. Last, it gives BuildingElementEntity an infos list of IssueEntity.
 */
package com.brasano.db.migration

import com.brasano.core.model.project.IssueType

import io.realm.FieldAttribute

val migrateFrom03To04 = Migration(3, 4) {
        realm ->

    //
    // ===== Add fields infoIssuesCount and releasedIssuesCount to ProjectInfoEntity
    //       Remove field unratedIssuesCount from ProjectInfoEntity
    //

    realm.schema["ProjectInfoEntity"]!!
            .removeField("unratedIssuesCount")
            .addField("infoIssuesCount", Int::class.java, FieldAttribute.REQUIRED)
            .addField("releasedIssuesCount", Int::class.java, FieldAttribute.REQUIRED).transform {
                // The transform runs once per existing row and sets both new counters to 0.
                it.setInt("infoIssuesCount", 0)
                it.setInt("releasedIssuesCount", 0)
            }

    //
    // ===== Add fields backendId and typeStr and change format of id
    //

    realm.schema["IssueEntity"]!!
            .addField("backendId", String::class.java, FieldAttribute.REQUIRED)
            .addField("typeStr", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED).transform {
                // This copy must run before removeField("id") below, because the old id values are
                // gone once that field is dropped.
                val existingId = it.getString("id")
                it.setString("backendId", existingId)
                it.setString("typeStr", IssueType.Defect.name)
            }
            .removeField("id")
            .addField("id", String::class.java, FieldAttribute.REQUIRED).transform {
                // For example, backendId "42" becomes "Defect_42". addPrimaryKey needs these
                // values to be unique across all rows.
                val typeAndBackendId = IssueType.Defect.name + "_" + it.getString("backendId")
                it.setString("id", typeAndBackendId)
            }
            .addPrimaryKey("id")

    //
    // ===== Create infos relationship to IssueEntity on BuildingElement
    //

    realm.schema["BuildingElementEntity"]!!
            .addRealmListField("infos", realm.schema["IssueEntity"]!!)


}
