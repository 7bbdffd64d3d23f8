package com.brasano.db.entity

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

open class InventoryCategoryEntity(
    projectId: String = "",
    categoryId: String = "",
    name: String = "",
    order: Int? = null,
    listId: String = "",
    listRoomType: String = ""
): RealmObject(), Entity {

    @PrimaryKey
    override var id: String = ""

    @Index
    var projectId: String = projectId
        set(value) {
            field = value
            updateId()
        }

    /**
     * Holds the constructor's categoryId; changing it rebuilds the primary key.
     */
    var backendId: String = categoryId
        set(value) {
            field = value
            updateId()
        }

    var name: String = name

    /** The order of the category */
    var order: Int? = order

    /** The id of the list this category belongs to */
    @Index
    var listId: String = listId

    /** The room type of the list this category belongs to */
    @Index
    var listRoomType: String = listRoomType

    /**
     * Initializers bypass the setters, so id is built here; e.g. projectId "p1", categoryId "c3"
     * give "p1_c3", keeping equal category ids in different projects distinct.
     */
    init {
        updateId()
    }

    private fun updateId() {
        this.id = "${projectId}_${backendId}"
    }

}
