package com.brasano.documents

import com.brasano.core.model.footprint.Footprint
import com.brasano.db.entity.FootprintEntity
import com.brasano.db.mapper.toModel
import com.brasano.db.realm.findAllAsFlow
import com.brasano.util.flow.lazyFlow
import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.withContext

internal class DefaultFootprintRepo : FootprintRepo {


    override fun find(projectId: String, bpId: String, floorId: String): Flow<List<Footprint>> {
        return lazyFlow {
            // Realm instances are confined to the thread that opened them, so the instance is
            // opened and queried on the main thread. It stays open until the collection ends.
            withContext(Dispatchers.Main) {
                Realm.getDefaultInstance().let { realm ->
                    realm.where(FootprintEntity::class.java)
                        .equalTo(FootprintEntity::projectId.name, projectId)
                        .equalTo(FootprintEntity::buildingPartId.name, bpId)
                        .equalTo(FootprintEntity::floorId.name, floorId)
                        .findAllAsFlow()
                        .map { list ->
                            list.map { it.toModel() }
                        }
                        .onCompletion { realm.close() }
                }
            }
        }
    }
}
