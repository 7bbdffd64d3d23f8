/*
 * Inflates each vector drawable resource once and returns that same cached instance on later
 * calls, with a coroutine mutex serialising access to the map.
 */
package com.brasano.mapview.internal

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A simple cache for vector drawables.
 */
internal class DrawableCache(private val context: Context) {
    private val mutex = Mutex()
    private val drawables = mutableMapOf<Int, Drawable>()
    suspend fun drawable(resId: Int): Drawable = mutex.withLock {
        // If create returns null, !! throws and nothing is cached.
        drawables.getOrPut(resId) { VectorDrawableCompat.create(context.resources, resId, null)!! }
    }
}
