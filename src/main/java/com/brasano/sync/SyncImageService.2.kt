package com.brasano.sync

import android.os.PowerManager
import com.brasano.backendapi.ConnectivityService
import kotlinx.coroutines.delay
import retrofit2.HttpException
import timber.log.Timber
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Android throws if a lock that is not held is released, so release only while held; a null lock
 * is skipped.
 */
internal fun PowerManager.WakeLock?.releaseSafely() {
    if (this != null && this.isHeld) {
        this.release()
    }
}

// Runs [block] while the device is connected, retrying with exponential backoff on I/O failures or missing connectivity.
suspend inline fun <T> ConnectivityService.retryIo(
    times: Int = 5,
    initialDelay: Duration = 3.seconds,
    maxDelay: Duration = 60.seconds,
    factor: Double = 2.0,
    block: () -> T,
): T {
    // Defaults give waits of 3, 6, 12 and 24 s between tries, then a fifth try; each wait is
    // capped at maxDelay.
    var currentDelay = initialDelay.inWholeMilliseconds

    var i = 0
    // Only times - 1 tries are retried; times of 1 or less skips the loop and makes a single try.
    while (i < times - 1) {
        try {
            if (isConnected()) {
                return block()
            } else {
                Timber.v("Device not connected. Retrying...")
            }
        } catch (e: Exception) {
            when (e) {
                is HttpException -> Timber.v("IO failure, retrying: ${e.message}")
                is IOException -> Timber.v("IO failure, retrying: ${e.message}")
                is CancellationException -> {
                    Timber.v("Cancelled.")
                    throw e
                }
                else -> {
                    Timber.v(e, "Got unexpected exception, rethrowing: ${e::class.java.name}")
                    throw e
                }
            }
        }

        delay(currentDelay)
        currentDelay = (currentDelay * factor).toLong()
            .coerceAtMost(maxDelay.inWholeMilliseconds)
        i++
    }

    // The final try is not caught, so its failure reaches the caller.
    if (!isConnected()) {
        throw IOException("device not connected")
    } else {
        return block()
    }
}
