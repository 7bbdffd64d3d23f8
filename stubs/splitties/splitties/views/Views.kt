// Stand-in for Splitties' views extensions, which are not served here: the members this app calls.
package splitties.views

import android.view.View

/** The view's id, after giving it a generated one if it had none. */
val View.existingOrNewId: Int
    get() {
        if (id == View.NO_ID) id = View.generateViewId()
        return id
    }

/** Relative padding given in dp. */
fun View.setPaddingDp(start: Int = 0, top: Int = 0, end: Int = 0, bottom: Int = 0) {
    val density = resources.displayMetrics.density
    fun px(dp: Int) = (dp * density).toInt()
    setPaddingRelative(px(start), px(top), px(end), px(bottom))
}
