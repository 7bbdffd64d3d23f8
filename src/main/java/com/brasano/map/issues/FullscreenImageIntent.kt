/*
 * Puts the image path into an intent under the "image-file-path" extra, so readers must use that
 * exact key.
 */
package com.brasano.map.issues

import android.content.Intent

internal class FullscreenImageIntent(private val imgPath: String) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("image-file-path", imgPath)
    }
}
