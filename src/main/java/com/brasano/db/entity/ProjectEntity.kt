package com.brasano.db.entity

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * The sync times start at the epoch, which is older than any real sync.
 */
open class ProjectEntity(
    id: String = "",
    name: String = "",
    deviceId: String? = null,
    companies: RealmList<CompanyEntity> = RealmList(),
    inventoryCategories: RealmList<InventoryCategoryEntity> = RealmList(),
    buildingElements: RealmList<BuildingElementEntity> = RealmList()
) : RealmObject(), Entity {
    @PrimaryKey
    override var id: String = id
    var name: String = name
    var deviceId: String? = deviceId
    var companies: RealmList<CompanyEntity> = companies
    var inventoryCategories: RealmList<InventoryCategoryEntity> = inventoryCategories
    var buildingElements: RealmList<BuildingElementEntity> = buildingElements

    var lastProjectSyncTime: Date = Date(0)
    var lastQualityIssuesSyncTime: Date = Date(0)
    var lastTodoIssuesSyncTime: Date = Date(0)
    var lastHotelRoomUnitStatusSyncTime: Date = Date(0)
    var lastCompaniesSyncTime: Date = Date(0)
    var lastUserCompaniesSyncTime: Date = Date(0)
    var lastFootprintSyncTime: Date = Date(0)
}
