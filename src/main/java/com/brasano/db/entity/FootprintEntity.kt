/*
 * Holds a floor-plan footprint in Realm: a rectangle on one page of a file, with its page size and
 * rotation. It is scoped by project, building part and floor, and those three are indexed for
 * lookups.
 */
package com.brasano.db.entity

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

open class FootprintEntity(
    id: String = "",
    projectId: String = "",
    buildingPartId: String = "",
    floorId: String = "",
    fileId: String? = null,
    pageNum: Int = 1,
    pageWidth: Double = 0.0,
    pageHeight: Double = 0.0,
    rectangleLeft: Double = 0.0,
    rectangleTop: Double = 0.0,
    rectangleBottom: Double = 0.0,
    rectangleRight: Double = 0.0,
    rotation: Int = 0
): RealmObject(), Entity {

    /**
     * Unlike the derived keys of the other entities, this is stored exactly as the caller passes
     * it, so two footprints given the same id share one primary key.
     */
    @PrimaryKey
    override var id: String = id

    @Index
    var projectId: String = projectId

    @Index
    var buildingPartId: String = buildingPartId

    @Index
    var floorId: String = floorId

    var fileId: String? = fileId
    var pageNum: Int = pageNum
    var pageWidth: Double = pageWidth
    var pageHeight: Double = pageHeight
    var rectangleLeft: Double = rectangleLeft
    var rectangleTop: Double = rectangleTop
    var rectangleBottom: Double = rectangleBottom
    var rectangleRight: Double = rectangleRight
    var rotation: Int = rotation

}
