package com.brasano.db.dao

import com.brasano.db.entity.Entity
import com.brasano.db.entity.ProjectEntity
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import java.util.Date

@Suppress("FunctionName")
suspend fun UpdateLastTodoIssuesSyncTimeTransaction(projectId: String, time: Long) {
    Realm.getDefaultInstance().use { realm ->
        realm.executeTransactionAwait { dbRealm ->
            dbRealm.where(ProjectEntity::class.java)
                    .equalTo(Entity.id, projectId)
                    .findFirst()?.apply {
                        lastTodoIssuesSyncTime = Date(time)
                    }
        }
    }
}

/**
 * Does the same write as the function above, with a shorter query chain.
 */
suspend fun updateLastTodoIssuesSyncTimeTransaction(projectId: String, time: Long) = Realm.getDefaultInstance().use { realm ->
    realm.executeTransactionAwait {
        // If no project matches, the safe call skips the assignment, so nothing is written.
        it.where(ProjectEntity::class.java).equalTo(Entity.id, projectId).findFirst()?.lastTodoIssuesSyncTime = Date(time)
    }
}
