/*
 * Replaces the stored footprints of one project with the given list in one awaited Realm
 * transaction: stored ones whose id is missing from the list are deleted, then each listed
 * footprint is inserted or overwritten.
 */
package com.brasano.sync

import com.brasano.core.model.footprint.Footprint
import com.brasano.db.entity.FootprintEntity
import com.brasano.db.mapper.toEntity
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import io.realm.kotlin.where
import timber.log.Timber

suspend fun persistFootprints(footprints: List<Footprint>, projectId: String) {
    Realm.getDefaultInstance().use{ realm ->
        realm.executeTransactionAwait { realm ->
            val idToFootprint = footprints.associateBy { it.id }
            val currentlyPersistedFootprints = realm.where<FootprintEntity>().equalTo("projectId", projectId).findAll()

            // delete persisted footprints which not in footprints
            val toDelete = currentlyPersistedFootprints.filter { it.id !in idToFootprint }
            // The id list for the log message is built only when a logging tree is planted.
            if (Timber.treeCount() > 0)
                Timber.v("Removed footprints: ${toDelete.map { it.id }}")
            // toDelete is a plain list made by filter, so deleting its objects does not disturb
            // the live query results.
            toDelete.forEach { it.deleteFromRealm() }

            // create/update footprints from payload
            footprints.forEach {
                realm.insertOrUpdate(it.toEntity())
            }
        }
    }
}
