/*
 * Runs the device-id update block in a suspending transaction on the default Realm, which use
 * closes afterwards.
 */
package com.brasano.db.dao

import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait

suspend fun updateDeviceIdTransaction(projectId: String, deviceId: String) = Realm.getDefaultInstance().use { realm ->
    realm.executeTransactionAwait(transaction = UpdateDeviceIdTransactionBlock(projectId = projectId, deviceId = deviceId))
}
