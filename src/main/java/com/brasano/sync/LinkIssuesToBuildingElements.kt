/*
 * Attaches each issue that has no building element to the element whose id equals the issue's
 * buildingElementId. Issues with no matching element stay unlinked.
 */
package com.brasano.sync

import com.brasano.db.entity.BuildingElementEntity
import com.brasano.db.entity.Entity
import com.brasano.db.entity.IssueEntity

import io.realm.Realm

class LinkIssuesToBuildingElements : (Realm) -> Unit {

    /**
     * This sets fields on managed objects, so Realm requires it to run inside a write transaction.
     */
    override fun invoke(realm: Realm) {
        val issues = realm.where(IssueEntity::class.java)
            .isNull(IssueEntity::buildingElement.name)
            .findAll()
        if (issues.size <= 0)
            return
        for (issue in issues) {
            val element = realm.where(BuildingElementEntity::class.java)
                .equalTo(Entity.id, issue.buildingElementId)
                .findFirst() ?: continue
            issue.buildingElement = element
        }
    }

}
