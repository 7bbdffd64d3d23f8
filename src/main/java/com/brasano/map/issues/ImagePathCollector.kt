/*
 * Opens the image viewer for the state's image path on each emitted Unit, animating from a
 * thumbnail of the issue image; with no path, an emission does nothing.
 */
package com.brasano.map.issues

import android.app.ActivityOptions
import android.view.View
import android.widget.ImageView

import androidx.core.graphics.drawable.toBitmap

import com.brasano.map.R
import com.brasano.navigation.NavigationTarget

import kotlinx.coroutines.flow.FlowCollector

internal class ImagePathCollector(
    private val state: IssueDetailFragment.State,
    private val fragment: IssueDetailFragment,
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        state.imagePath?.let { path ->
            val scene = fragment.view?.findViewById<View>(R.id.issue_image)
            val imageView = fragment.view?.findViewById<ImageView>(R.id.issue_image)
            // Assumes the fragment's view is attached and holds the image view.
            val drawable = imageView!!.drawable
            val bitmap = drawable.toBitmap(76, 64)
            // The thumbnail, a 76 by 64 render of the current drawable, scales up from the view's
            // top-left corner.
            val bundle = ActivityOptions.makeThumbnailScaleUpAnimation(scene, bitmap, 0, 0).toBundle()

            fragment.navigationService.navigateTo(
                NavigationTarget.ViewImage,
                bundle,
            ) {
                putExtra("image-file-path", path)
            }
        }
    }

}
