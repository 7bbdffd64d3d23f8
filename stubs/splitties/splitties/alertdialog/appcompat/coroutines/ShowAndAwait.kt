// Stand-in for Splitties' coroutine AlertDialog extensions, which are not served here: the members
// this app calls.
package splitties.alertdialog.appcompat.coroutines

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class DialogButton<T>(val text: CharSequence, val value: T)

/**
 * Shows the dialog and resumes with the value of the button pressed, or [dismissValue] when it is
 * dismissed otherwise. Cancelling the caller dismisses the dialog.
 */
suspend fun <R> AlertDialog.showAndAwait(
    positiveButton: DialogButton<R>?,
    negativeButton: DialogButton<R>?,
    neutralButton: DialogButton<R>?,
    dismissValue: R
): R = suspendCancellableCoroutine { continuation ->
    var result = dismissValue
    fun button(which: Int, button: DialogButton<R>?) {
        if (button != null) setButton(which, button.text) { _, _ -> result = button.value }
    }
    button(DialogInterface.BUTTON_POSITIVE, positiveButton)
    button(DialogInterface.BUTTON_NEGATIVE, negativeButton)
    button(DialogInterface.BUTTON_NEUTRAL, neutralButton)
    setOnDismissListener { if (continuation.isActive) continuation.resume(result) }
    continuation.invokeOnCancellation { dismiss() }
    show()
}
