/*
 * Tracks the device's default network on Android 24 and above. It registers a callback once at
 * construction, and that callback writes Offline, Metered or Unmetered into one state flow. Both
 * the flow accessor and the snapshot method read that state flow.
 */
package com.brasano.backendapi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import com.brasano.core.model.Connectivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class DefaultConnectivityService(private val context: Context) : ConnectivityService {
  /**
   * Starts as Offline, so callers see Offline until the system first reports an available default
   * network.
   */
  private val _connectivity = MutableStateFlow<Connectivity>(Connectivity.Offline)
  private val connectivity by lazy { _connectivity.asStateFlow() }

  private val cm: ConnectivityManager
    get() = context.getSystemService(ConnectivityManager::class.java)

  init {
    if (Build.VERSION.SDK_INT >= 24) {
      cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
          // The metered flag is read from the network passed in, as the active network may not have
          // switched to it yet when the callback fires.
          val unmetered = cm.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true
          // If the capabilities come back null, unmetered is false and the state becomes Metered.
          _connectivity.value = if (unmetered) Connectivity.Online.Unmetered else Connectivity.Online.Metered
        }

        override fun onLost(network: Network) {
          // A lost default network sets Offline, and a later onAvailable for a replacement network
          // restores an online state.
          _connectivity.value = Connectivity.Offline
        }
      })
    } else {
      // Construction fails on older releases, so callers must choose the other implementation
      // there.
      throw IllegalStateException("Only available on Android 24 and higher.")
    }
  }

  override fun connectivity(): StateFlow<Connectivity> = connectivity

  override fun currentConnectivity(): Connectivity {
    return _connectivity.value
  }
}
