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
suspend fun updateTodoTransaction(projectInfos: List<ProjectInfo>) = Realm.getDefaultInstance().use {
    it.executeTransactionAwait { realm ->
        realm
                .where(ProjectInfoEntity::class.java)
                .equalTo(ProjectInfoEntity::moduleStr.name, ModuleEntity.Todo.name)
                .findAll()
                .deleteAllFromRealm()

        projectInfos.forEach {
            realm.insertOrUpdate(it.toEntity())
        }
    }
}
