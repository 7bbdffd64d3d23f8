/*
 * Derives connectivity on Android releases below 24 from the deprecated active network info. It
 * polls that info into a state flow that is started at construction.
 */
package com.brasano.backendapi

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import com.brasano.core.model.Connectivity
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.stateIn

@Suppress("DEPRECATION")
internal class LegacyConnectivityService(private val context: Context) : ConnectivityService {
  private val connectivityManager: ConnectivityManager
    get() = context.getSystemService(ConnectivityManager::class.java)

  init {
    if (Build.VERSION.SDK_INT >= 24) {
      // Construction fails on 24 and higher, mirroring the check in the callback-based service.
      throw IllegalStateException("Meant for Android versions below 24.")
    }
  }

  /*
    Polls the current connectivity every five seconds.
  */
  @OptIn(DelicateCoroutinesApi::class)
  private val connectivityFlow =
    channelFlow {
      // Sharing starts eagerly in GlobalScope, so polling begins at construction and is not tied
      // to any caller's lifetime; readers see the initial Offline only until the first poll sends.
      while (isActive) {
        send(currentConnectivity())
        delay(5000)
      }
    }.stateIn(GlobalScope, SharingStarted.Eagerly, Connectivity.Offline)

  override fun connectivity(): StateFlow<Connectivity> = connectivityFlow

  override fun currentConnectivity(): Connectivity {
    // Having no active network, or one that is not connected, yields null and falls back to
    // Offline.
    return connectivityManager.activeNetworkInfo?.let {
      if (it.isConnected) {
        if (connectivityManager.isActiveNetworkMetered) {
          Connectivity.Online.Metered
        } else {
          Connectivity.Online.Unmetered
        }
      } else null
    } ?: Connectivity.Offline
  }

}
