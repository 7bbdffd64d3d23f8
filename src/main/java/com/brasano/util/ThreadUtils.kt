/*
 * Throws IllegalStateException unless called on the main looper's thread.
 */
package com.brasano.util

import android.os.Looper

fun requireMainThread() = check(Looper.myLooper() == Looper.getMainLooper())
