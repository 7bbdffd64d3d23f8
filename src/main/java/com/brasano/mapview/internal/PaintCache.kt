/*
 * Hands out shared Paint objects for stroke, fill and text drawing, creating each on its first
 * request and returning that same cached instance for every later request with the same key. Each
 * map has its own Mutex, so coroutines asking for the same kind of paint take turns while the
 * three kinds never block each other. Callers share the returned Paint, so changing it changes it
 * for every other caller.
 */
package com.brasano.mapview.internal

import android.graphics.Paint
import android.graphics.Typeface
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class PaintCache {
    private val strokeMutex = Mutex()
    private val fillMutex = Mutex()
    private val textMutex = Mutex()

    /**
     * Keyed by color and anti-alias flag, so one color can have two cached paints.
     */
    private val strokePaints: MutableMap<Pair<Int, Boolean>, Paint> = mutableMapOf()
    private val fillPaints: MutableMap<Pair<Int, Boolean>, Paint> = mutableMapOf()
    private val textPaints: MutableMap<Int, Paint> = mutableMapOf()

    suspend fun strokePaint(color: Int, antiAlias: Boolean = true): Paint {
        strokeMutex.withLock {
            return strokePaints.getOrPut(Pair(color, antiAlias)) {
                Paint().apply {
                    style = Paint.Style.STROKE
                    setColor(color)
                    isAntiAlias = antiAlias
                }
            }
        }
    }

    suspend fun fillPaint(color: Int, antiAlias: Boolean): Paint {
        fillMutex.withLock {
            return fillPaints.getOrPut(Pair(color, antiAlias)) {
                Paint().apply {
                    style = Paint.Style.FILL
                    setColor(color)
                    isAntiAlias = antiAlias
                }
            }
        }
    }

    suspend fun textPaint(color: Int): Paint {
        textMutex.withLock {
            // Text is always anti-aliased, so the color alone is the key.
            val antiAlias = true
            return textPaints.getOrPut(color) {
                Paint().apply {
                    setColor(color)
                    isAntiAlias = antiAlias
                    textAlign = Paint.Align.LEFT
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                }
            }
        }
    }
}
