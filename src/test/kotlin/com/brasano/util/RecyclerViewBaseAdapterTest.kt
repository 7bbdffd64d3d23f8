/*
 * Checks that RecyclerViewBaseAdapter, which serves a RecyclerViewAdapter's rows through getView,
 * does not reuse a recycled row view whose view type differs from the type of the position asked
 * for.
 */
package com.brasano.util

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecyclerViewBaseAdapterTest {
	private class Holder(view: View) : RecyclerView.ViewHolder(view)

	@Test
	fun aRecycledRowOfAnotherTypeGetsAHolderOfItsOwnType() {
		val adapter = RecyclerViewBaseAdapter(object : RecyclerViewAdapter<String, Holder>() {
			override fun getItem(position: Int) = listOf("title", "picture")[position]
			override fun getItemCount() = 2
			// Each position is its own view type, so position 0 builds a TextView and position 1
			// an ImageView in onCreateViewHolder.
			override fun getItemViewType(position: Int) = position
			override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(if (viewType == 0) TextView(parent.context) else ImageView(parent.context))
			override fun onBindViewHolder(holder: Holder, position: Int) {}
		})
		val parent = FrameLayout(RuntimeEnvironment.getApplication())
		val title = adapter.getView(0, null, parent)
		/**
		 * The TextView built for position 0 is handed back as the recycled view for position 1,
		 * and the result must still be an ImageView, not the reused TextView.
		 */
		assertTrue(adapter.getView(1, title, parent) is ImageView)
	}
}
