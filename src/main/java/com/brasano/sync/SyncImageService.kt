/*
 * Runs a foreground Android service that works through stored image upload and download jobs, with
 * a partial wake lock keeping the CPU awake until it finishes. Each start command sets up the
 * channel, the tap intent and the foreground notification. It then launches at most one coroutine,
 * which uploads every queued image per project and then downloads every pending image, rewriting
 * the foreground notification with progress. The retry helpers wrap that work: they repeat a block
 * with exponential backoff while the device is offline or IO fails, and rethrow anything else. Job
 * rows are deleted only after their work succeeds, so a later start resumes what is left.
 */
package com.brasano.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.brasano.backendapi.ConnectivityService
import com.brasano.core.model.sync.ImageDownloadJob
import com.brasano.db.dao.ImageDownloadJobDao
import com.brasano.db.dao.ImageUploadJobDao
import com.brasano.images.ImageRepo
import com.brasano.images.LegacyImageRepo
import com.brasano.util.Resource
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import retrofit2.HttpException
import timber.log.Timber

class SyncImageService : LifecycleService() {
    internal val notificationTitle by lazy { getString(R.string.i18n_image_sync) }
    /**
     * Koin's inject is lazy, so these are resolved on first use inside the work coroutine, not at
     * construction.
     */
    private val connectivityService: ConnectivityService by inject()
    private val imageRepo: ImageRepo by inject()
    private val legacyImageRepo: LegacyImageRepo by inject()
    private val imageUploadJobDao: ImageUploadJobDao by inject()
    private val imageDownloadJobDao: ImageDownloadJobDao by inject()
    /**
     * Set on every start command before any notification is built; building one earlier throws
     * because the property is lateinit.
     */
    private lateinit var notificationIntent: PendingIntent
    /**
     * Holds the running sync coroutine so that a repeated start command does not launch a second
     * one while it is active.
     */
    private var currentJob: Job? = null
    
    /**
     * Acquired without a timeout and released only in onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Looked up on every access rather than cached.
     */
    internal val notificationManager get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // On Android O and later the channel must exist before startForeground posts a
        // notification on it.
        createNotificationChannel()
        initNotificationIntent()
        // Promotes the service before the work starts; progress updates later reuse this id and
        // replace this notification's text.
        startForeground(foregroundServiceNotificationId, createForegroundServiceNotification())
        acquireWakeLock()
        // Completion notices from an earlier run are removed because a new run is starting.
        notificationManager.cancel(imageUploadNotificationId)
        notificationManager.cancel(imageDownloadNotificationId)
        resumeWork()
        // START_STICKY asks the system to recreate the service after it is killed, so unfinished
        // jobs resume; the intent may then be null, which this method never reads.
        return Service.START_STICKY
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT
            ).also { notificationManager.createNotificationChannel(it) }
        }
    }

    private fun initNotificationIntent() {
        // The launch intent of this app's own package opens it when a notification is tapped; the
        // !! throws if the package has no launcher activity.
        notificationIntent = packageManager.getLaunchIntentForPackage(this.packageName)!!.apply {
            setPackage(null)
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            )
        }
            .let { PendingIntent.getActivity(this, 0, it, 0) }
    }

    /**
     * Ongoing and alert-once, so repeated progress updates under the same id replace the text
     * without alerting again.
     */
    internal fun createForegroundServiceNotification(
        title: String = notificationTitle,
        content: String = applicationContext.getString(R.string.i18n_synchronizing_data)
    ): Notification {

        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(R.mipmap.quality_brasano_icon)
            .setContentIntent(notificationIntent)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .build()
    }

    private fun acquireWakeLock() {
        // A repeated start command keeps the existing lock instead of creating another.
        if (wakeLock?.isHeld == true) return
        val powerService = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Non-reference-counted mode lets the single release in onDestroy free the lock however
        // often acquire ran.
        wakeLock = powerService.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, powerService::class.java.name)
            .also { wakeLock ->
                wakeLock.setReferenceCounted(false)
                wakeLock.acquire()
            }
    }

    private fun resumeWork() {
        if (Timber.treeCount() > 0) Timber.v("Resuming...")
        // While a run is active, a new start only refreshes the notification and wake lock; a
        // finished or cancelled job lets a new run begin.
        if (currentJob?.isActive == true) {
            if (Timber.treeCount() > 0) Timber.v("Job is already running.")
            return
        }
        // lifecycleScope is cancelled when the service is destroyed, which also cancels the upload
        // and download work.
        currentJob = lifecycleScope.launch {
            // Downloads start only after every project's upload has returned, whether it succeeded
            // or gave up.
            resumeImageUpload()
            resumeImageDownload()
            // Stopping after both phases leads to onDestroy, which releases the wake lock.
            stopSelf()
        }
    }

    private suspend fun resumeImageUpload() {
        // Each upload job row names one project; projects are processed one after another.
        for (job in imageUploadJobDao.findAll()) resumeImageUpload(job.projectId)
    }

    private suspend fun resumeImageUpload(projectId: String) {
        // Joins the repository queue and the legacy file queue, items first; both are read afresh
        // on every call.
        suspend fun queuedFilesToUpload(projectId: String): List<QueuedUploadItem> {
            val items = imageRepo.uploadQueue(projectId).map { QueuedUploadItem.Item(it) }
            val legacyFiles = legacyImageRepo.uploadQueue(projectId).map { QueuedUploadItem.LegacyFile(it) }
            return items + legacyFiles
        }

        // A job with nothing queued is just removed, without notifications or retries.
        if (queuedFilesToUpload(projectId).isEmpty()) {
            imageUploadJobDao.delete(projectId)
            return
        }

        if (Timber.treeCount() > 0) Timber.i("Resuming image upload for project $projectId...")
        try {
            // 24 guarded attempts plus a final one; the waits run 1 s, 2 s, 4 s, 8 s, 16 s, 32 s,
            // then 60 s eighteen times, about 19 minutes in all.
            connectivityService.retryIO(
                times = 24,
                initialDelay = 1.seconds,
                maxDelay = 1.minutes
            ) {
                // Re-read on each attempt, so a retry starts from whatever the repositories still
                // report as queued.
                val allUploads = queuedFilesToUpload(projectId)
                for (i in allUploads.indices) {
                    // Progress is 1-based: the third of ten files shows 3/10 before that file is
                    // sent.
                    notifyAboutUploadProgress(i + 1 to allUploads.size)
                    when (val item = allUploads[i]) {
                        is QueuedUploadItem.Item -> uploadImage(projectId, item.value)
                        is QueuedUploadItem.LegacyFile -> uploadImageLegacy(projectId, item.value)
                    }
                }
            }
            // Reached only when one pass uploaded every file; the job row is deleted after that,
            // so a failure keeps it for the next start.
            notifyUploadComplete()
            imageUploadJobDao.delete(projectId)
        } catch (e: Exception) {
            // An exception that escapes the retries is only logged, so the next project still runs
            // and this project's row remains; the queue lookup for the message runs only when a
            // logging tree is planted.
            if (Timber.treeCount() > 0) {
                Timber.e(
                    "Giving up on image upload attempt for project $projectId.\n " +
                            "Reason was: $e\n " +
                            "Files left: ${queuedFilesToUpload(projectId).map { it.file.name }}."
                )
            }
        }
    }

    /** @throws CancellationException */
    private suspend fun uploadImage(projectId: String, item: ImageRepo.UploadItem) {
        if (Timber.treeCount() > 0) Timber.v("Uploading file for issue {${item.issue.id}}: ${item.file.name}")
        // A cancelled result becomes a CancellationException, which retryIO rethrows at once; any
        // other failure becomes an IOException, which retryIO retries.
        when (val resource = imageRepo.upload(projectId, item)) {
            is Resource.Success -> {}
            is Resource.Failure.Cancelled -> throw CancellationException("cancelled")
            is Resource.Failure -> throw IOException("upload failure: $resource")
        }
    }

    /** @throws CancellationException */
    private suspend fun uploadImageLegacy(projectId: String, file: File) {
        if (Timber.treeCount() > 0) Timber.v("Uploading file: ${file.name}")
        // Same mapping as for repository items; legacy entries are plain files with no issue
        // attached.
        when (val resource = legacyImageRepo.upload(projectId, file)) {
            is Resource.Success -> {}
            is Resource.Failure.Cancelled -> throw CancellationException("cancelled")
            is Resource.Failure -> throw IOException("upload failure: $resource")
        }
    }

    private suspend fun notifyUploadComplete() {
        notifyComplete(imageUploadNotificationId, getString(R.string.i18n_image_upload_complete))
    }

    private suspend fun resumeImageDownload() {
        // Counted once; this stays the denominator on every retry, although finished jobs are
        // deleted as they complete.
        val totalNumberOfDownloads = imageDownloadJobDao.findAll().size
        if (totalNumberOfDownloads == 0) return

        if (Timber.treeCount() > 0) Timber.i("Resuming image download...")
        try {
            // Four guarded attempts with waits of 3 s, 6 s, 10 s and 10 s, then a final one.
            connectivityService.retryIO(
                times = 4,
                initialDelay = 3.seconds,
                maxDelay = 10.seconds
            ) {
                // Each outer attempt restarts the counter at 0 but lists only the jobs still
                // pending, so after a retry the count can end below the total.
                notifyAboutDownloadProgress(0 to totalNumberOfDownloads)
                var completedDownloads = 0
                for (job in imageDownloadJobDao.findAll()) {
                    // Each image gets two guarded tries (waits of 1 s and 2 s) plus a final one.
                    // If that last try fails, its IOException reaches the outer retry, which
                    // restarts the loop over the remaining jobs.
                    connectivityService.retryIO(
                        times = 2,
                        initialDelay = 1.seconds,
                        maxDelay = 3.seconds
                    ) {
                        downloadImage(job)
                    }
                    notifyAboutDownloadProgress((++completedDownloads) to totalNumberOfDownloads)
                }
            }
            notifyDownloadComplete()
        } catch (e: Exception) {
            // As with uploads, the failure is only logged; remaining job rows stay for the next
            // start.
            if (Timber.treeCount() > 0) Timber.e("Giving up on image download attempt. Reason was: $e Issue IDs left: ${imageDownloadJobDao.findAll().map { it.issue.id }}.")
        }
    }

    private suspend fun notifyAboutDownloadProgress(progress: Pair<Int, Int>) {
        notifyAboutProgress(
            foregroundServiceNotificationId,
            getString(R.string.i18n_downloading_images),
            progress
        )
    }

    /**
     * Rewrites the foreground notification with the prefix and counts, for example the prefix
     * followed by 3/10 for the pair 3 to 10, posting from the main dispatcher.
     */
    private suspend fun notifyAboutProgress(
        notificationId: Int,
        messagePrefix: String,
        progress: Pair<Int, Int>
    ) {
        withContext(Dispatchers.Main) {
            notificationManager.notify(
                notificationId,
                createForegroundServiceNotification(content = "$messagePrefix ${progress.first}/${progress.second}")
            )
        }
    }

    private suspend fun downloadImage(imageDownloadJob: ImageDownloadJob) {
        val projectId = imageDownloadJob.projectId
        val issue = imageDownloadJob.issue
        when (imageRepo.download(projectId, issue)) {
            is Resource.Success -> {}
            is Resource.Failure.Cancelled -> throw CancellationException("cancelled")
            is Resource.Failure -> throw IOException("download failure")
        }
        // The row is removed only after a successful download, so a failed or cancelled one stays
        // pending.
        imageDownloadJobDao.delete(projectId, issue.id)
        if (Timber.treeCount() > 0) Timber.v("Image download successful: Project $projectId, issue ${issue.id}")
    }

    private suspend fun notifyDownloadComplete() {
        notifyComplete(imageDownloadNotificationId, getString(R.string.i18n_image_download_complete))
    }

    /**
     * Completion notices use their own ids and are not ongoing; the next start command cancels
     * them.
     */
    private suspend fun notifyComplete(notificationId: Int, message: String) {
        withContext(Dispatchers.Main) {
            notificationManager.notify(
                notificationId,
                createNotification(notificationTitle, message)
            )
        }
    }

    /**
     * Unlike the foreground notification, this one is neither ongoing nor alert-once.
     */
    private fun createNotification(
        title: String = notificationTitle,
        content: String
    ): Notification {
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(R.mipmap.quality_brasano_icon)
            .setContentIntent(notificationIntent)
            .build()
    }

    private suspend fun notifyAboutUploadProgress(progress: Pair<Int, Int>) {
        notifyAboutProgress(
            foregroundServiceNotificationId,
            getString(R.string.i18n_uploading_images),
            progress
        )
    }

    override fun onDestroy() {
        if (Timber.treeCount() > 0) Timber.v("Stopping...")
        // Handles a lock that was never created or is no longer held.
        wakeLock.releaseSafely()
        super.onDestroy()
    }

    companion object {
        private const val channelId = "SyncImageServiceChannel"
        private const val channelName = "Synchronisation"
        /**
         * Three distinct ids keep the foreground notification and the two completion notices from
         * replacing each other.
         */
        private const val foregroundServiceNotificationId = 51974
        private const val imageDownloadNotificationId = 49295
        private const val imageUploadNotificationId = 19617
    }

}

/**
 * Runs [block] up to [times] times while the device is connected, backing off exponentially
 * after connection loss or IO/HTTP failures, then makes one final attempt whose failure propagates.
 */
private suspend inline fun <T> ConnectivityService.retryIO(
    times: Int,
    initialDelay: Duration,
    maxDelay: Duration,
    factor: Double = 2.0,
    block: () -> T
): T {
    // In milliseconds, multiplied by factor after each failed or offline attempt and capped at
    // maxDelay: 1 s start, 3 s cap gives 1000, 2000, 3000, 3000.
    var currentDelay = initialDelay.inWholeMilliseconds
    repeat(times) {
        try {
            // Because both functions are inline, this return leaves retryIO from inside repeat; an
            // offline check uses up an attempt.
            if (isConnected()) return block()
            if (Timber.treeCount() > 0) Timber.v("Device not connected. Retrying...")
        } catch (e: Exception) {
            // Only HttpException and IOException are retried; cancellation and every other
            // exception are rethrown at once, with no wait.
            when (e) {
                is HttpException, is IOException -> {
                    if (Timber.treeCount() > 0) Timber.v("IO failure, retrying: ${e.message}")
                }
                is CancellationException -> {
                    if (Timber.treeCount() > 0) Timber.v("Cancelled.")
                    throw e
                }
                else -> {
                    if (Timber.treeCount() > 0) Timber.v(e, "Got unexpected exception, rethrowing: ${e.javaClass.name}")
                    throw e
                }
            }
        }
        delay(currentDelay)
        currentDelay = (currentDelay * factor).toLong().coerceAtMost(maxDelay.inWholeMilliseconds)
    }
    // This last attempt is not caught, so the block can run times + 1 times; with times 0 it is
    // the only attempt.
    if (!isConnected()) throw IOException("device not connected")
    return block()
}

/**
 * Declared on a nullable receiver so callers can pass a lock that was never created; release is
 * skipped when the lock is not held.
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
    var currentDelay = initialDelay.inWholeMilliseconds

    var i = 0
    // Makes times - 1 guarded attempts, so the final attempt brings the total to at most times
    // runs. The defaults wait 3 s, 6 s, 12 s, then 24 s; with times of 1 or less the loop is
    // skipped.
    while (i < times - 1) {
        try {
            if (isConnected()) {
                return block()
            } else {
                Timber.v("Device not connected. Retrying...")
            }
        } catch (e: Exception) {
            // Same classification as retryIO, but these log calls are not guarded by a tree-count
            // check.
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

    // The last attempt is not wrapped in try, so its exception reaches the caller.
    if (!isConnected()) {
        throw IOException("device not connected")
    } else {
        return block()
    }
}
