package com.brasano.images

import java.io.File

/**
 * Takes photos for an id (an issue or an inventory item) and keeps the last one taken per id.
 */
interface CameraService {
    /** The new photo, or null when none was taken. */
    suspend fun captureImage(id: String): File?

    fun previouslyCapturedImage(id: String): File?

    fun deleteAll()
}
