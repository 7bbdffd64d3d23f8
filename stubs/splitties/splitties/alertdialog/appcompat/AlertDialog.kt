// Stand-in for Splitties' AlertDialog extensions, which are not served here: the members this app
// calls.
package splitties.alertdialog.appcompat

import androidx.appcompat.app.AlertDialog

var AlertDialog.Builder.title: CharSequence?
    @Deprecated("Write only", level = DeprecationLevel.HIDDEN) get() = throw UnsupportedOperationException()
    set(value) {
        setTitle(value)
    }

var AlertDialog.Builder.message: CharSequence?
    @Deprecated("Write only", level = DeprecationLevel.HIDDEN) get() = throw UnsupportedOperationException()
    set(value) {
        setMessage(value)
    }
