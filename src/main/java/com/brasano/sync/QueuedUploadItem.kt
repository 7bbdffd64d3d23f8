/*
 * Holds either a bare legacy file or a repository upload item, with one shared file property.
 */
package com.brasano.sync

import com.brasano.images.ImageRepo
import java.io.File

sealed class QueuedUploadItem(val file: File) {
    class LegacyFile(val value: File) : QueuedUploadItem(value)
    class Item(val value: ImageRepo.UploadItem) : QueuedUploadItem(value.file)
}
