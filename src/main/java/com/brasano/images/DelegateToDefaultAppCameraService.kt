/*
 * Takes photos by handing an ACTION_IMAGE_CAPTURE intent to the device's camera app, which writes
 * into a private pictures subfolder exposed through a FileProvider URI. An activity observer
 * registers one result launcher per created activity and drops it when that activity is destroyed.
 * captureImage runs under a mutex, launches through the current activity's launcher, then suspends
 * on a continuation held in CaptureOperation. The wait ends on the first of two events: the result
 * callback, which returns the file if it exists, or any activity resume, which returns null; later
 * events find no continuation and do nothing.
 */
package com.brasano.images

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.brasano.navigation.ActivityTracker
import com.brasano.navigation.DefaultLifecycleCallbacks
import com.brasano.util.safelyListFiles
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import splitties.toast.createToast

class DelegateToDefaultAppCameraService(private val context: Context,
                                        private val activityTracker: ActivityTracker) : CameraService,
    DefaultLifecycleObserver {

    /**
     * The `!!` throws if external storage is unavailable; the folder is created once, when the
     * service is constructed.
     */
    private val imagesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        .resolve(imageFolderName)
        .apply { mkdirs() }

    /**
     * Serializes captures, because CaptureOperation holds only one pending continuation.
     */
    private val mutex = Mutex()
    /**
     * Keyed by activityKey; filled in onActivityCreated and emptied in onActivityDestroyed.
     */
    private val launchers = mutableMapOf<Int, ActivityResultLauncher<Intent>>()
    private var captureOperation = CaptureOperation()

    init {
        // Clears any photos left in the folder when the service is constructed.
        deleteAll()
        activityTracker.addObserver(object : DefaultLifecycleCallbacks() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Registering with a LifecycleOwner has to happen before the activity is started,
                // so it is done here at creation.
                if (activity is ActivityResultRegistryOwner && activity is LifecycleOwner) {

                    launchers[activityKey(activity)] = activity.activityResultRegistry.register(registryKey, activity,
                        ActivityResultContracts.StartActivityForResult()) {
                        // Resumes with the photo for the pending id, or with null if the camera
                        // app wrote nothing.
                        captureOperation.resume()
                    }
                }
            }

            override fun onActivityResumed(activity: Activity) {
                // If the result callback has already run, the continuation is null and this does
                // nothing.
                captureOperation.resumeWith(null)
            }

            override fun onActivityDestroyed(activity: Activity) {
                if (activity is LifecycleOwner) {
                    launchers.remove(activityKey(activity))?.unregister()
                }
            }
        })
    }

    /**
     * Two live activities with equal hash codes would share one launcher entry.
     */
    private fun activityKey(activity: Activity) = activity.hashCode()


    override suspend fun captureImage(id: String): File? = mutex.withLock {
        // Throws IllegalArgumentException if there is no current activity or it has no registered
        // launcher.
        val launcher = requireNotNull(launchers[activityKey(requireNotNull(activityTracker.currentActivity))])
        // For example, id "abc" maps to imagesDir/abc.jpg, the same path that
        // previouslyCapturedImage checks.
        val imageFile = imagesDir.resolve("$id.jpg")
        // The authority is the package name plus ".fileprovider", so it must match the provider
        // the app declares.
        val imageUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", imageFile)

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        }

        // The two checks below show a toast and return null instead of suspending.
        val isAnyCameraAvailable = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        if (!isAnyCameraAvailable) {
            context.createToast(R.string.errorNoCamera, Toast.LENGTH_LONG).show()
            return null
        }

        if (intent.resolveActivity(context.packageManager) == null) {
            context.createToast(R.string.errorNoCameraApp, Toast.LENGTH_LONG).show()
            return null
        } else {
            // Kept as a fallback, because the launch can still fail after resolveActivity found a
            // handler.
            try {
                launcher.launch(intent)
            } catch (e: ActivityNotFoundException) {
                context.createToast(R.string.errorNoCameraApp, Toast.LENGTH_LONG).show()
                return null
            }
        }

        // The continuation is stored only after launching, so it stays unresumed until a callback
        // fires.
        return suspendCoroutine { it ->
            captureOperation.startNew(id, it)
        }
    }

    /**
     * Holds at most one pending capture; startNew overwrites any earlier one.
     */
    private inner class CaptureOperation {
        private var imageId: String? = null
        private var continuation: Continuation<File?>? = null

        fun startNew(imageId: String, continuation: Continuation<File?>) {
            this.imageId = imageId
            this.continuation = continuation
        }

        /**
         * With no pending id, this resumes with null.
         */
        fun resume() {
            resumeWith(imageId?.let {
                previouslyCapturedImage(it)
            })
        }

        /**
         * Clearing both fields ensures the continuation is resumed at most once.
         */
        fun resumeWith(file: File?) {
            continuation?.resumeWith(Result.success(file))
            imageId = null
            continuation = null
        }
    }

    /**
     * Returns null when the file is missing, so a cancelled capture yields null.
     */
    override fun previouslyCapturedImage(id: String) = imagesDir.resolve("$id.jpg")
        .let {
            if (it.exists()) {
                it
            } else {
                null
            }
        }

    override fun deleteAll() {
        // Deletes only the direct entries of the images folder.
        imagesDir.safelyListFiles().forEach { it.delete() }
    }

    companion object {
        private const val registryKey = "eebb5dd0-ad5f-4bf2-891d-486055faf316"
        private const val imageFolderName = "camera-service-files"

    }
}
