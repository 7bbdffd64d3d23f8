package com.brasano.images

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import com.bumptech.glide.Glide
import java.io.File

/**
 * Full-screen view of the image file named by the "image-file-path" extra ("view-image" action).
 * Without the extra it shows nothing.
 */
class ViewImageActivity : Activity() {

    internal lateinit var imageView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imageView = ImageView(this).apply {
            setBackgroundColor(Color.BLACK)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        setContentView(imageView)
        intent.getStringExtra("image-file-path")?.let {
            Glide.with(this).load(File(it)).into(imageView)
        }
    }
}
