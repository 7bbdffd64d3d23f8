/*
 * Upgrades a Realm opened at an older schema by chaining versioned migrations. migrateRealm checks
 * that no two share a start or end version and keys them by start version. It then follows each
 * toVersion link from the old version to the new one, running every step on the same DynamicRealm.
 */
package com.brasano.db.migration

import io.realm.DynamicRealm
import timber.log.Timber

/**
 * The last listed migration ends at this version.
 */
const val DB_SCHEMA_VERSION = 12L

private val migrations = listOf(
    migrateFrom01To02,
    migrateFrom02To03,
    migrateFrom03To04,
    migrateFrom04To05,
    migrateFrom05To06,
    migrateFrom06To07,
    migrateFrom07To08,
    migrateFrom08To09,
    migrateFrom09To10,
    migrateFrom10To11,
    migrateFrom11To12
)

fun migrateRealm(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
    // Messages are logged only when at least one Timber tree is planted.
    if (Timber.treeCount() > 0) Timber.i("Realm data migration required, from schema version $oldVersion to version $newVersion.")
    validate(migrations)
    val migrationsMap = migrations.associateBy { it.fromVersion }
    for (migration in path(migrationsMap, oldVersion, newVersion)) {
        if (Timber.treeCount() > 0) Timber.i("Applying migration  : Schema version $migration...")
        migration(realm)
        if (Timber.treeCount() > 0) Timber.i("Migration successful: Schema version $migration")
    }
    if (Timber.treeCount() > 0) Timber.i("All migrations successful.")
}

private fun validate(migrations: List<Migration>) {
    check(migrations.size == migrations.distinctBy { it.fromVersion }.size) { "Multiple migrations defined from the same 'from' version: $migrations" }
    check(migrations.size == migrations.distinctBy { it.toVersion }.size) { "Multiple migrations defined to the same 'to' version: $migrations" }
}

private fun path(migrationsMap: Map<Long, Migration>, from: Long, to: Long): List<Migration> {
    val firstMigration = checkNotNull(migrationsMap[from]) { "No migration from version $from defined!" }
    // Example: from 10 to 12 finds (10 -> 11), sees 11 is not 12, recurses and appends (11 -> 12).
    // A gap in the chain fails checkNotNull.
    return listOf(firstMigration) + if (firstMigration.toVersion == to) emptyList() else path(migrationsMap, firstMigration.toVersion, to)
}
