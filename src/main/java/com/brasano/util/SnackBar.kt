/*
 * Shows Material snackbars on a view, some with a button that dismisses them. It also tracks at
 * most one current snackbar under a caller-chosen integer id. Variants that take an id record the
 * snackbar through remember, which overwrites the single file-level slot. dismissSnackBarWithId
 * acts only while that id is still current. The slot holds a weak reference, so tracking does not
 * keep a snackbar alive.
 */
package com.brasano.util

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.children
import com.google.android.material.snackbar.Snackbar
import java.lang.ref.WeakReference

/**
 * This is the only tracked slot; it is replaced by each remember call and cleared only by a
 * matching dismissSnackBarWithId.
 */
private var currentSnackBar: SnackBarWithId? = null

fun View.showSnackBarWithOkButton(
    @StringRes resourceId: Int,
    duration: Int = Snackbar.LENGTH_INDEFINITE,
    buttonLabel: String = "OK"
): Snackbar {
    val snackbar = Snackbar.make(this, resourceId, duration)
    return snackbar.apply {
        setAction(buttonLabel) {
            snackbar.dismiss()
        }
        show()
    }
}

fun View.showSnackBarWithOkButton(
    text: CharSequence,
    duration: Int = Snackbar.LENGTH_INDEFINITE,
    buttonLabel: String = "OK"
): Snackbar {
    val snackbar = Snackbar.make(this, text, duration)
    return snackbar.apply {
        setAction(buttonLabel) {
            snackbar.dismiss()
        }
        show()
    }
}

fun View.showMultiLineSnackBarWithOkButton(
    text: CharSequence,
    duration: Int = Snackbar.LENGTH_INDEFINITE,
    buttonLabel: String = "OK"
): Snackbar {
    val snackbar = Snackbar.make(this, text, duration)
    // Walks the whole snackbar view tree and turns off single-line mode on every TextView or
    // subclass, so long text wraps onto several lines.
    snackbar.view.all().filterIsInstance(TextView::class.java).forEach {
        it.isSingleLine = false
    }
    return snackbar.apply {
        setAction(buttonLabel) {
            dismiss()
        }
        show()
    }
}

// This view followed by all of its descendants, depth first
private fun View.all(): Sequence<View> {
    return sequenceOf(this) + (this as? ViewGroup)?.children?.flatMap { it.all() }.orEmpty()
}

/**
 * This shows the same snackbar as showSnackBarWithOkButton and then records it as current under
 * snackId.
 */
fun View.showDismissableSnackBarWithOkButtonAndId(
    snackId: Int,
    @StringRes resourceId: Int,
    duration: Int = Snackbar.LENGTH_INDEFINITE,
    buttonLabel: String = "OK"
): Snackbar = remember(showSnackBarWithOkButton(resourceId, duration, buttonLabel), snackId)

fun View.showDismissableSnackBarWithOkButtonAndId(
    snackId: Int,
    text: CharSequence,
    duration: Int = Snackbar.LENGTH_INDEFINITE,
    buttonLabel: String = "OK"
): Snackbar = remember(showSnackBarWithOkButton(text, duration, buttonLabel), snackId)

fun View.showSnackBar(
    @StringRes resourceId: Int,
    duration: Int = Snackbar.LENGTH_LONG
): Snackbar {
    val snackbar = Snackbar.make(this, resourceId, duration)
    return snackbar.apply {
        show()
    }
}

fun View.showSnackBarWithId(
    snackId: Int,
    @StringRes resourceId: Int,
    duration: Int = Snackbar.LENGTH_LONG
): Snackbar {
    return remember(showSnackBar(resourceId, duration), snackId)
}

fun View.showSnackBar(
    text: CharSequence,
    duration: Int = Snackbar.LENGTH_LONG
): Snackbar {
    val snackbar = Snackbar.make(this, text, duration)
    return snackbar.apply {
        show()
    }
}

fun View.showSnackBarWithId(
    snackId: Int,
    text: CharSequence,
    duration: Int = Snackbar.LENGTH_LONG
): Snackbar {
    val snackbar = showSnackBar(text, duration)
    return snackbar.apply {
        show()
        remember(this, snackId)
    }
}

/**
 * The previously tracked snackbar is not dismissed here; it is only dropped from tracking.
 */
private fun remember(snackbar: Snackbar, snackId: Int): Snackbar {
    currentSnackBar = SnackBarWithId(snackId, WeakReference(snackbar))
    return snackbar
}

fun dismissSnackBarWithId(id: Int) {
    // With nothing tracked, any id is a no-op.
    val snackBarWithId = currentSnackBar ?: return

    val idMatches = snackBarWithId.id == id

    // A stale id does nothing: after showing id 1 and then id 2, dismissSnackBarWithId(1) leaves
    // id 2 shown and tracked.
    if (idMatches) {
        // get() is null if the snackbar was already collected; the slot is cleared either way.
        snackBarWithId.snackbar.get()?.dismiss()
        currentSnackBar = null
    }
}
