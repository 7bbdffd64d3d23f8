/*
 * Migrates from version 7 to 8 by creating CurrentUserCompanyEntity, with a required primary-key
 * id and required, indexed projectId and companyId, and by adding a required
 * lastUserCompaniesSyncTime date to ProjectEntity.
 */
package com.brasano.db.migration

import io.realm.FieldAttribute
import java.util.Date

val migrateFrom07To08 = Migration(7, 8) { realm ->

    realm.schema.create("CurrentUserCompanyEntity")
        .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
        .addField("projectId", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
        .addField("companyId", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)

    realm.schema.get("ProjectEntity")!!
        .addField("lastUserCompaniesSyncTime", Date::class.java, FieldAttribute.REQUIRED)

}
