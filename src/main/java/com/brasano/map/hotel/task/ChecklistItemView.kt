/*
 * Builds one checklist row in code as a ConstraintLayout. A status icon sits at the start, a
 * camera button at the end, and a bold single-line name fills the space between them. The three
 * child views and the root stay exposed, so callers can set text, swap the status image and attach
 * click handling after construction. ImageState pairs a drawable with a color resource, and the
 * companion provides an OK state and a warning state.
 */
package com.brasano.map.hotel.task

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.core.widget.ImageViewCompat

import com.brasano.map.R
import com.brasano.resources.dp
import com.brasano.util.setSelectableBackground

import splitties.views.setPaddingDp
import splitties.views.dsl.constraintlayout.centerVertically
import splitties.views.dsl.constraintlayout.constraintLayout
import splitties.views.dsl.constraintlayout.endOfParent
import splitties.views.dsl.constraintlayout.endToStartOf
import splitties.views.dsl.constraintlayout.lParams
import splitties.views.dsl.constraintlayout.matchConstraints
import splitties.views.dsl.constraintlayout.startOfParent
import splitties.views.dsl.constraintlayout.startToEndOf
import splitties.views.dsl.core.add
import splitties.views.dsl.core.imageButton
import splitties.views.dsl.core.imageView
import splitties.views.dsl.core.matchParent
import splitties.views.dsl.core.textView
import splitties.views.dsl.core.wrapContent

class ChecklistItemView(context: Context) {
    /**
     * color is a color resource id, not a resolved color, so it is resolved with context.getColor
     * when applied.
     */
    class ImageState(val resource: Int, @ColorRes val color: Int)

    companion object {
        /**
         * Shared, immutable presets; the row starts in this OK state until a caller changes the
         * icon.
         */
        val inventoryOkImageState = ImageState(R.drawable.ic_baseline_check_box_24, R.color.green_400)
        val inventoryWarnImageState = ImageState(R.drawable.ic_baseline_warning_24, R.color.yellow_700)
    }

    val statusIconView: ImageView
    val cameraIconView: ImageButton
    val inventoryNameText: TextView
    val parent: View

    init {
        // The row spans the parent's width with content height, and is clickable with a selectable
        // background so the whole row gives touch feedback.
        val layout = context.constraintLayout {
            layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
            isClickable = true
            setSelectableBackground()
        }

        statusIconView = layout.add(context.imageView {
            setImageResource(inventoryOkImageState.resource)
            // The tint replaces the drawable's own color, so the same icon shape can be recolored
            // per state.
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(context.getColor(inventoryOkImageState.color)))
            // Only the end side is padded, which leaves a 5.dp gap between the icon and the name
            // text.
            setPadding(0.dp, 0.dp, 5.dp, 0.dp)
        }, layout.lParams(width = wrapContent, height = wrapContent) {
            startOfParent()
            centerVertically()
        })

        cameraIconView = layout.add(context.imageButton {
            setImageResource(R.drawable.ic_baseline_camera_alt_24)
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(context.getColor(R.color.colorPrimary)))
            setPaddingDp(8, 8, 8, 8)
            // The button gets its own selectable background, so its touches give feedback separate
            // from the row's.
            setSelectableBackground()
        }, layout.lParams(width = wrapContent, height = wrapContent) {
            endOfParent()
            centerVertically()
        })

        // Name text fills the space between the status icon and the camera button
        inventoryNameText = layout.add(layout.textView {
            // The name fits one line: text that is too long ends in an ellipsis instead of pushing
            // the camera button off the row.
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setSingleLine(true)
            setTypeface(typeface, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        }, layout.lParams(width = matchConstraints, height = wrapContent) {
            // These two constraints use the views created above, so both icons must be added to
            // the layout before this text view.
            startToEndOf(statusIconView)
            endToStartOf(cameraIconView)
            centerVertically()
        })

        // Callers add this root view to their container; the child view fields are already in it.
        parent = layout
    }
}
