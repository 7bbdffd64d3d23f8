package com.brasano.db.dao

import com.brasano.db.entity.Entity
import com.brasano.db.entity.IssueEntity
import com.brasano.db.mapper.toModel
import com.brasano.db.realm.findFirstAsFlow
import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.withContext

fun findIssueFlow(id: String) = flow {
    // The query is built on the main thread; emitAll then collects its flow in the caller's
    // context, and the instance stays open until that collection ends.
    val findFlow = withContext(Dispatchers.Main) {
        Realm.getDefaultInstance().let { realm ->
            val query = realm.where(IssueEntity::class.java).equalTo(Entity.id, id)
            // A missing issue becomes null here instead of ending the flow.
            query.findFirstAsFlow().map { it?.toModel() }.onCompletion { realm.close() }
        }
    }

    emitAll(findFlow)
}
