/*
 * Shows inventory item states as checklist rows in a RecyclerView, and turns taps on a row or its
 * camera icon into emissions on two shared flows, launched in the given coroutine scope. Each bind
 * sets the status icon and tint from whether the item is defective. It shows the camera icon only
 * for marked defective items, and dims and disables the row when readOnly is set.
 */
package com.brasano.map.hotel.task

import android.view.View
import android.view.ViewGroup
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.brasano.map.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal class HousekeepingChecklistAdapter (
    val lifecycleScope: CoroutineScope,
    private val itemClicks: MutableSharedFlow<InventoryItemState>,
    private val cameraClicks: MutableSharedFlow<InventoryItemState>,
    var inventoryList: List<InventoryItemState> = emptyList(),
    var readOnly: Boolean = false
): RecyclerView.Adapter<HousekeepingChecklistAdapter.ViewHolder>() {

    /**
     * The holder registers the custom view's parent as its item view, so row clicks, enabling and
     * alpha all act on that parent.
     */
    class ViewHolder(val view: ChecklistItemView) : RecyclerView.ViewHolder(view.parent)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val view = ChecklistItemView(context)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = with(holder) {
        val context = itemView.context
        // A position past the end of the list leaves the row unbound instead of throwing.
        val item = inventoryList.getOrNull(position) ?: return@with
        val status = when (item) {
            is InventoryItemState.Defective -> ChecklistItemView.inventoryWarnImageState
            is InventoryItemState.NotDefective -> ChecklistItemView.inventoryOkImageState
        }
        view.statusIconView.setImageResource(status.resource)
        ImageViewCompat.setImageTintList(
            view.statusIconView,
            context.resources.getColorStateList(status.color, context.theme)
        )
        view.inventoryNameText.text = item.category.name

        // The camera tint is green once an image is attached and grey until then.
        if (item is InventoryItemState.Defective.Marked) {
            view.cameraIconView.visibility = View.VISIBLE
            ImageViewCompat.setImageTintList(
                view.cameraIconView,
                if (item.image != null)
                    context.getColorStateList(R.color.green_400)
                else
                    context.getColorStateList(R.color.grey_500)
            )

        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so every row lays out the same
            // way.
            view.cameraIconView.visibility = View.INVISIBLE
        }

        // Both branches set every flag because a recycled holder keeps the previous item's enabled
        // state and alpha.
        if (readOnly) {
            view.parent.isEnabled = false
            view.cameraIconView.isEnabled = false
            view.parent.alpha = 0.5f
        } else {
            view.parent.isEnabled = true
            view.cameraIconView.isEnabled = true
            view.parent.alpha = 1f
        }

        // The listener keeps the item from this bind, and emit runs in a launched coroutine
        // because it can suspend.
        view.cameraIconView.setOnClickListener {
            lifecycleScope.launch {
                cameraClicks.emit(item)
            }
        }

        view.parent.setOnClickListener {
            lifecycleScope.launch {
                itemClicks.emit(item)
            }
        }
    }

    override fun getItemCount(): Int = inventoryList.size
}
