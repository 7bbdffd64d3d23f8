/*
 * When a broadcast arrives, this counts the pending image upload and download jobs and starts
 * SyncImageService in the foreground only if at least one job exists.
 */
package com.brasano.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.brasano.db.dao.ImageDownloadJobDao
import com.brasano.db.dao.ImageUploadJobDao
import com.brasano.util.koin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

class ImageSyncBroadcastReceiver : BroadcastReceiver() {
    /**
     * Resolved from Koin lazily, on first use inside the coroutine rather than when the receiver
     * is created.
     */
    private val imageUploadJobDao by lazy { koin().get<ImageUploadJobDao>() }
    private val imageDownloadJobDao by lazy { koin().get<ImageDownloadJobDao>() }

    override fun onReceive(context: Context, intent: Intent) {
        // launch returns at once, so onReceive finishes before the counts are read, and the work
        // runs in GlobalScope, not bound to this receiver.
        GlobalScope.launch(Dispatchers.Main) {
            val uploadCount = imageUploadJobDao.count()
            val downloadCount = imageDownloadJobDao.count()
            // For example, 0 uploads plus 2 downloads gives 2, so the service starts; 0 plus 0
            // starts nothing.
            if (uploadCount + downloadCount > 0) {
                Timber.v("Sync necessary.")
                Timber.v("Number of upload jobs: $uploadCount")
                Timber.v("Number of download jobs: $downloadCount")
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, SyncImageService::class.java)
                )
            }
        }
    }
}
