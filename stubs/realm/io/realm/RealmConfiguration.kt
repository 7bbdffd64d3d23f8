// Part of the Realm stand-in (stubs/realm): Realm's native libraries do not run here. Where the
// store is kept (a file under the app's files directory), its schema version and migration.
package io.realm

import java.io.File

class RealmConfiguration private constructor(
    val file: File,
    val schemaVersion: Long,
    val migration: RealmMigration?,
) {
    class Builder {
        private var name = "default.realm"
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null

        fun name(name: String) = apply { this.name = name }
        fun schemaVersion(schemaVersion: Long) = apply { this.schemaVersion = schemaVersion }
        fun migration(migration: RealmMigration) = apply { this.migration = migration }
        fun allowWritesOnUiThread(allow: Boolean) = this
        fun compactOnLaunch() = this

        fun build() = RealmConfiguration(
            File(checkNotNull(Realm.filesDir) { "Call Realm.init(context) first." }, name),
            schemaVersion,
            migration,
        )
    }
}
