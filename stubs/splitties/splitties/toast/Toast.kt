// Stand-in for Splitties' toast extensions, which are not served here: the member this app calls.
package splitties.toast

import android.content.Context
import android.widget.Toast

fun Context.createToast(msgResId: Int, duration: Int): Toast = Toast.makeText(this, msgResId, duration)
