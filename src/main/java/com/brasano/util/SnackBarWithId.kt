/*
 * Pairs a caller-chosen id with a weak reference to a snackbar for id-matched dismissal.
 */
package com.brasano.util

import com.google.android.material.snackbar.Snackbar
import java.lang.ref.WeakReference

internal data class SnackBarWithId(val id: Int, val snackbar: WeakReference<Snackbar>)
