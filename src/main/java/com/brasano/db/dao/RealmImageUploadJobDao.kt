/*
 * Stores upload jobs keyed by project ID in the default Realm, opening a new instance per call and
 * closing it through use. Reads run on the caller's thread, while save and delete switch to the
 * main dispatcher and await a write transaction.
 */
package com.brasano.db.dao

import com.brasano.core.model.sync.ImageUploadJob
import com.brasano.db.entity.ImageUploadJobEntity
import com.brasano.db.mapper.toModel
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import io.realm.kotlin.where
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RealmImageUploadJobDao : ImageUploadJobDao {
    override fun count(): Int =
        Realm.getDefaultInstance().use { realm -> realm.where<ImageUploadJobEntity>().findAll().size }

    /**
     * Entities whose mapping returns null are dropped, so this list can be shorter than count().
     */
    override fun findAll(): List<ImageUploadJob> =
        Realm.getDefaultInstance().use { realm ->
            realm.where<ImageUploadJobEntity>().findAll().mapNotNull { it.toModel() }
        }

    /**
     * Only the first match is returned, and any other rows with the same project ID are ignored.
     */
    override fun find(projectId: String): ImageUploadJob? =
        Realm.getDefaultInstance().use { realm ->
            realm.where<ImageUploadJobEntity>()
                .isNotNull("projectId").equalTo("projectId", projectId)
                .findFirst()?.toModel()
        }

    override suspend fun save(projectId: String) = withContext(Dispatchers.Main) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAwait { r ->
                r.insertOrUpdate(ImageUploadJobEntity(projectId))
            }
        }
        Unit
    }

    /**
     * Removes every row with this project ID, so duplicates all go, and a missing ID changes
     * nothing.
     */
    override suspend fun delete(projectId: String) = withContext(Dispatchers.Main) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAwait { r ->
                r.where<ImageUploadJobEntity>()
                    .isNotNull("projectId").equalTo("projectId", projectId)
                    .findAll().deleteAllFromRealm()
            }
        }
        Unit
    }
}
