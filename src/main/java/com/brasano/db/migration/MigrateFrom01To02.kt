package com.brasano.db.migration

import io.realm.FieldAttribute

/**
 * Existing ProjectInfoEntity rows are deleted first, so none is left lacking the required
 * projectId.
 */
val migrateFrom01To02 = Migration(1, 2) {
        realm ->

    //
    // ===== Add field module to CurrentUserEntity
    //

    realm.schema["CurrentUserEntity"]!!.addField("module", String::class.java)

    //
    // ===== Add field projectId to ProjectInfoEntity
    //

    realm.where("ProjectInfoEntity").findAll().deleteAllFromRealm()

    realm.schema["ProjectInfoEntity"]!!.addField("projectId", String::class.java, FieldAttribute.REQUIRED)

}
