// Stand-in for Splitties' Material Components styles, which are not served here: the button styles
// this app calls, each a MaterialButton created with the theme's style attribute.
package splitties.views.dsl.material

import android.content.Context
import android.view.View
import com.google.android.material.button.MaterialButton

class MaterialComponentsStyles(private val context: Context) {
    val button = ButtonStyles()

    inner class ButtonStyles {
        fun filled(id: Int = View.NO_ID, initView: MaterialButton.() -> Unit = {}) =
            create(com.google.android.material.R.attr.materialButtonStyle, id, initView)

        fun outlined(id: Int = View.NO_ID, initView: MaterialButton.() -> Unit = {}) =
            create(com.google.android.material.R.attr.materialButtonOutlinedStyle, id, initView)

        fun textWithIcon(id: Int = View.NO_ID, initView: MaterialButton.() -> Unit = {}) =
            create(com.google.android.material.R.attr.borderlessButtonStyle, id, initView)

        private fun create(styleAttr: Int, id: Int, initView: MaterialButton.() -> Unit) =
            MaterialButton(context, null, styleAttr).also {
                it.id = id
                it.initView()
            }
    }
}
