/*
 * Deletes every stored project info whose module is Quality and writes the given list in its
 * place. Both steps run inside one awaited Realm transaction, so they commit together.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.ProjectInfo
import com.brasano.db.entity.ModuleEntity
import com.brasano.db.entity.ProjectInfoEntity
import com.brasano.db.mapper.toEntity
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait

/**
 * Opens the default Realm; use closes it after the transaction completes.
 */
suspend fun updateQualityTransaction(projectInfos: List<ProjectInfo>) = Realm.getDefaultInstance().use {
    it.executeTransactionAwait { realm ->
        realm
                .where(ProjectInfoEntity::class.java)
                .equalTo(ProjectInfoEntity::moduleStr.name, ModuleEntity.Quality.name)
                .findAll()
                .deleteAllFromRealm()

        // Each mapped entity is inserted or overwritten by primary key. An empty list leaves no
        // Quality rows.
        projectInfos.forEach {
            realm.insertOrUpdate(it.toEntity())
        }
    }
}
