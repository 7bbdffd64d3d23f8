/*
 * Builds, in code, the view tree for the housekeeping checklist: a ConstraintLayout with a bold
 * room name at the top, a centred 50dp indeterminate progress bar below it, an 8dp spacer, and a
 * RecyclerView that fills the rest of the space down to the bottom. Each child is anchored to the
 * one above it with topToBottomOf, so the children must be created in this order. The text,
 * progress bar and list are kept as properties so a caller can fill them and toggle loading, and
 * parent is the root view to attach.
 */
package com.brasano.map.hotel.task

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brasano.resources.dp
import splitties.views.dsl.constraintlayout.bottomOfParent
import splitties.views.dsl.constraintlayout.constraintLayout
import splitties.views.dsl.constraintlayout.endOfParent
import splitties.views.dsl.constraintlayout.lParams
import splitties.views.dsl.constraintlayout.matchConstraints
import splitties.views.dsl.constraintlayout.startOfParent
import splitties.views.dsl.constraintlayout.topOfParent
import splitties.views.dsl.constraintlayout.topToBottomOf
import splitties.views.dsl.core.add
import splitties.views.dsl.core.matchParent
import splitties.views.dsl.core.space
import splitties.views.dsl.core.textView
import splitties.views.dsl.core.view
import splitties.views.dsl.core.wrapContent
import splitties.views.dsl.recyclerview.recyclerView
import splitties.views.setPaddingDp

internal class HousekeepingChecklistViewHierarchy(context: Context) {

   val roomNameText: TextView

   val loadingIndicator: ProgressBar

   val checklistView: RecyclerView

   val parent: View = context.constraintLayout {
      layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
      setPaddingDp(16, 10, 16, 0)
      // Consumes clicks on the layout background
      setOnClickListener { }

      roomNameText = add(context.textView {
         setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
         setTypeface(typeface, Typeface.BOLD)
         setPaddingDp(0, 0, 0, 8)
      }, lParams(matchConstraints, wrapContent) {
         startOfParent()
         topOfParent()
         endOfParent()
      })

      // Starts visible, so the panel shows as loading until a caller changes its visibility.
      loadingIndicator = add(context.view(::ProgressBar) {
         isIndeterminate = true
         visibility = View.VISIBLE
      }, lParams((50).dp, (50).dp) {
         topToBottomOf(roomNameText)
         startOfParent()
         endOfParent()
      })

      // Holds an 8dp gap between the progress bar and the list, and the list is anchored to this
      // spacer rather than directly to the progress bar.
      val checklistDividerHack = add(context.space(), lParams(matchParent, (8).dp) {
         topToBottomOf(loadingIndicator)
      })

      // matchConstraints on both axes plus all four anchors make the list span the padded width
      // and stretch from the spacer to the bottom of the parent.
      checklistView = add(recyclerView {
         layoutManager = LinearLayoutManager(context)
      }, lParams(matchConstraints, matchConstraints) {
         topToBottomOf(checklistDividerHack)
         startOfParent()
         endOfParent()
         bottomOfParent()
      })
   }

}
