/*
 * Stores each project's hotel room unit statuses in Realm and reads them back. findAll streams a
 * project's statuses as a map keyed by unitId, and update replaces that project's statuses
 * wholesale; both open the default Realm on the main dispatcher.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.HotelRoomUnitStatus
import com.brasano.db.entity.hotel.HotelRoomUnitStatusEntity
import com.brasano.db.mapper.toEntity
import com.brasano.db.mapper.toModel
import com.brasano.db.realm.findAllAsFlow
import com.brasano.util.flow.lazyFlow
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.withContext

class RealmHotelRoomUnitStatusDao : HotelRoomUnitStatusDao {
    /**
     * If two statuses share a unitId, associateBy keeps the later one in result order.
     */
    override fun findAll(projectId: String): Flow<Map<String, HotelRoomUnitStatus>> =
        lazyFlow {
            withContext(Dispatchers.Main) {
                // The Realm stays open while the flow is collected and is closed by onCompletion,
                // when collection ends or is cancelled.
                Realm.getDefaultInstance().let { realm ->
                    realm.where(HotelRoomUnitStatusEntity::class.java)
                        .equalTo("projectId", projectId)
                        .findAllAsFlow()
                        .map { it.map(HotelRoomUnitStatusEntity::toModel) }
                        .map { it.associateBy(HotelRoomUnitStatus::unitId) }
                        .onCompletion { realm.close() }
                }
            }
        }

    override suspend fun update(projectId: String, data: List<HotelRoomUnitStatus>) {
        withContext(Dispatchers.Main) {
            Realm.getDefaultInstance().use {
                // Deleting and reinserting inside one transaction commits the swap at once, so
                // flow collectors never see the emptied state.
                it.executeTransactionAwait {
                    it.where(HotelRoomUnitStatusEntity::class.java)
                        .equalTo("projectId", projectId)
                        .findAll()
                        .deleteAllFromRealm()

                    data.forEach { status ->
                        it.insertOrUpdate(status.toEntity())
                    }
                }
            }
        }
    }
}
