/*
 * Replaces the stored Info project infos with the given list in one suspending transaction on the
 * default Realm.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.ProjectInfo

import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait

suspend fun updateInfoTransaction(projectInfos: List<ProjectInfo>) =
    Realm.getDefaultInstance().use { realm ->
        realm.executeTransactionAwait(transaction = UpdateInfoTransactionBlock(projectInfos))
    }
