/*
 * Builds a bold 13sp text view with 8dp of bottom padding and exposes it as value.
 */
package com.brasano.map.hotel.tasks

import android.content.Context
import android.graphics.Typeface
import splitties.views.dsl.core.textView
import splitties.views.setPaddingDp

internal class HousekeepingTaskHeaderView(context: Context) {
    val value = context.textView {
        textSize = 13f
        setTypeface(typeface, Typeface.BOLD)
        setPaddingDp(0, 0, 0, 8)
    }
}
