package com.brasano.db.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Realm record of a user keyed by id. Its nullable name, permissions and module fields default to
 * empty strings rather than null, and isLoggedIn defaults to false.
 */
open class CurrentUserEntity(
    id: String = "",
    username: String = "",
    firstName: String? = "",
    lastName: String? = "",
    permissions: String? = "",
    module: String? = "",
    isLoggedIn: Boolean = false
): RealmObject(), Entity {
    @PrimaryKey
    override var id: String = id
    var username: String = username
    var firstName: String? = firstName
    var lastName: String? = lastName
    var permissions: String? = permissions
    var module: String? = module
    var isLoggedIn: Boolean = isLoggedIn
}
