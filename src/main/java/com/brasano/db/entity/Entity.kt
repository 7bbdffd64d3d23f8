/*
 * Shared contract giving each entity a string primary key, plus the constant "id".
 */
package com.brasano.db.entity

interface Entity {
    var id: String

    companion object {
        val id = "id"
    }
}
