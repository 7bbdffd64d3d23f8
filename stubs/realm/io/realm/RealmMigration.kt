// Part of the Realm stand-in (stubs/realm): Realm's native libraries do not run here.
package io.realm

/** Brings the untyped rows of a store at [oldVersion] up to [newVersion]. */
fun interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}
