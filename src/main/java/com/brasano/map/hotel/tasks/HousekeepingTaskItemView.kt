/*
 * Builds one card row in code: an icon, a room number label and three tinted image buttons, laid
 * out in a ConstraintLayout inside a MaterialCardView that is exposed as parent. The child views
 * stay reachable as fields after the card is built. The lock button starts in the open state, and
 * ImageState pairs a drawable with a color resource so either lock state is applied the same way.
 */
package com.brasano.map.hotel.tasks

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import com.brasano.map.R
import com.brasano.resources.dp
import com.brasano.util.setSelectableBackgroundBorderless
import com.google.android.material.card.MaterialCardView
import splitties.views.dsl.constraintlayout.centerVerticallyInParent
import splitties.views.dsl.constraintlayout.constraintLayout
import splitties.views.dsl.constraintlayout.endOfParent
import splitties.views.dsl.constraintlayout.endToStartOf
import splitties.views.dsl.constraintlayout.lParams
import splitties.views.dsl.constraintlayout.startOfParent
import splitties.views.dsl.constraintlayout.startToEndOf
import splitties.views.dsl.core.add
import splitties.views.dsl.core.imageButton
import splitties.views.dsl.core.imageView
import splitties.views.dsl.core.lParams
import splitties.views.dsl.core.matchParent
import splitties.views.dsl.core.textView
import splitties.views.dsl.core.view
import splitties.views.dsl.core.wrapContent

internal class HousekeepingTaskItemView(context: Context) {
    val icon = context.imageView {
        setImageResource(R.drawable.ic_baseline_hotel_24)
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(Color.BLACK))
    }
    val roomNumText = context.textView {
        // Truncating at START drops the beginning of an overlong label so its end stays visible;
        // uniform auto-size scales the text with the view's size.
        ellipsize = TextUtils.TruncateAt.START
        gravity = Gravity.START or Gravity.CENTER
        setPadding(8.dp, 4.dp, 8.dp, 4.dp)
        setSingleLine(true)
        setTextColor(Color.BLACK)
        setTypeface(typeface, Typeface.BOLD)
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
    }
    val infoButton = context.imageButton {
        setImageResource(R.drawable.ic_baseline_info_24)
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(context.getColor(R.color.orange_400)))
        setSelectableBackgroundBorderless()
    }
    val lockButton = context.imageButton {
        // Inside apply the receiver is the ImageState, so resource and color come from it,
        // setImageResource still reaches the button, and the tint call needs the explicit
        // this@imageButton label.
        lockOpenState.apply {
            setImageResource(resource)
            ImageViewCompat.setImageTintList(this@imageButton, ColorStateList.valueOf(context.getColor(color)))
        }
        setSelectableBackgroundBorderless()
    }
    val locatorButton = context.imageButton {
        setImageResource(R.drawable.ic_location_on_black_24dp)
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(context.getColor(R.color.blue_400)))
        setSelectableBackgroundBorderless()
    }

    /**
     * Must stay below the child view fields: Kotlin runs property initializers in declaration
     * order, so moving it above them would hand these add calls null views.
     */
    val parent = context.view<MaterialCardView> {

        layoutParams =
            FrameLayout.LayoutParams(matchParent, wrapContent).apply {
                gravity = FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY
            }
        isClickable = true
        radius = 5f.dp
        cardElevation = 5f.dp
        strokeWidth = 3.dp
        useCompatPadding = true

        add(constraintLayout {

            add(icon, lParams(width = 40.dp, height = 40.dp) {
                // The 40dp icon plus 8dp on each side takes 56dp of the row's width.
                val margin = 8.dp
                leftMargin = margin
                topMargin = margin
                rightMargin = margin
                bottomMargin = margin
                startOfParent()
                centerVerticallyInParent()
            })

            // Width 0 means match constraints, so the label fills the space between the icon and
            // the info button; in a 300dp row, 56dp goes to the icon and 105dp to the three
            // buttons, leaving 139dp.
            add(roomNumText, lParams(width = 0, height = wrapContent) {
                startToEndOf(icon)
                endToStartOf(infoButton)
                centerVerticallyInParent()
            })

            // The buttons chain from the end: the locator is pinned to the parent's end, the lock
            // sits at its start, and the info button at the lock's start.
            add(infoButton, lParams(width = 35.dp, height = 35.dp) {
                endToStartOf(lockButton)
                centerVerticallyInParent()
            })

            add(lockButton, lParams(width = 35.dp, height = 35.dp) {
                endToStartOf(locatorButton)
                centerVerticallyInParent()
            })

            add(locatorButton, lParams(width = 35.dp, height = 35.dp) {
                centerVerticallyInParent()
                endOfParent()
            })
        }, lParams(matchParent, wrapContent))
    }

    class ImageState(@DrawableRes val resource: Int, @ColorRes val color: Int)

    companion object {
        /**
         * Both lock states share one shape, so either can be applied the way the lockButton
         * initializer applies the open one.
         */
        val lockOpenState = ImageState(R.drawable.ic_baseline_lock_open_24, R.color.green_400)
        val lockClosedState = ImageState(R.drawable.ic_baseline_lock_24, R.color.red_400)
    }
}
