/*
 * Exposes connectivity as a StateFlow and as a snapshot; isConnected is true only for an Online
 * snapshot.
 */
package com.brasano.backendapi

import com.brasano.core.model.Connectivity
import kotlinx.coroutines.flow.StateFlow

interface ConnectivityService {

    fun isConnected() = currentConnectivity() is Connectivity.Online

    fun connectivity(): StateFlow<Connectivity>

    fun currentConnectivity(): Connectivity
}
