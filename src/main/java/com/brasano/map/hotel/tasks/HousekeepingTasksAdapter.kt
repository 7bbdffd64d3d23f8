/*
 * Shows a header row at position 0 followed by one card per task, so each adapter position is one
 * more than its task index. The header counts tasks not yet cleaned and names the scope chosen by
 * locationFilter. Each card shows the room, a lock button for pending statuses, an optional info
 * dialog, a cleaned background and a border colour. Taps on lock, locator and card are emitted
 * into the shared flows inside scope. tasks and locationFilter are plain vars, and the adapter
 * sends no change notification when they are reassigned.
 */
package com.brasano.map.hotel.tasks

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.brasano.core.model.hotel.HousekeepingTask
import com.brasano.core.model.project.CleaningStatus
import com.brasano.map.R
import com.brasano.map.map.borderColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import splitties.alertdialog.appcompat.message
import splitties.alertdialog.appcompat.title

internal class HousekeepingTasksAdapter(
    val scope: CoroutineScope,
    internal val itemClicks: MutableSharedFlow<HousekeepingTask>,
    internal val lockClicks: MutableSharedFlow<HousekeepingTask>,
    internal val locatorClicks: MutableSharedFlow<HousekeepingTask>,
    var tasks: List<HousekeepingTask> = emptyList(),
    var locationFilter: LocationFilter = LocationFilter.Floor,
) : RecyclerView.Adapter<ViewHolder>() {
  private val viewTypeHeader = 0
  private val viewTypeItem = 1

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
    viewTypeHeader -> HeaderViewHolder(HousekeepingTaskHeaderView(parent.context))
    viewTypeItem -> ItemViewHolder(HousekeepingTaskItemView(parent.context))
    else -> error("unknown view type: $viewType")
  }

  /**
   * Only position 0 is the header, and every later position is a task card.
   */
  override fun getItemViewType(position: Int) = when (position) {
    0 -> viewTypeHeader
    else -> viewTypeItem
  }

  override fun onBindViewHolder(vh: ViewHolder, position: Int) {
    val context = vh.itemView.context

    when (vh) {
      is HeaderViewHolder -> {
        val location = when (locationFilter) {
          LocationFilter.Floor -> context.getString(R.string.on_this_floor)
          LocationFilter.Project -> context.getString(R.string.in_this_project)
        }
        // Header shows how many tasks are still waiting to be cleaned
        val pendingCount = tasks.count { !it.cleaningStatus.isCleaned }

        // For example, with 3 pending tasks and the Floor filter, the text is the plural "tasks"
        // string for 3, then the floor phrase and a period.
        vh.view.value.text = "${
          context.resources.getQuantityString(R.plurals.tasks, pendingCount, pendingCount)
        } $location."
      }
      is ItemViewHolder -> {
        // Position 1 maps to tasks[0]. An out-of-range position returns early and leaves the
        // recycled view as it was last bound.
        val task = tasks.getOrNull(position - 1) ?: return
        vh.view.roomNumText.text = task.roomGroupNumber

        when (val status = task.cleaningStatus) {
          CleaningStatus.NotCleaned,
          CleaningStatus.Accepted,
          CleaningStatus.DoNotDisturb,
          -> {
            // DoNotDisturb gets the closed lock, while NotCleaned and Accepted get the open lock.
            val lockState = when (status) {
              is CleaningStatus.DoNotDisturb -> HousekeepingTaskItemView.lockClosedState
              else -> HousekeepingTaskItemView.lockOpenState
            }

            vh.view.lockButton.visibility = View.VISIBLE
            vh.view.lockButton.setImageResource(lockState.resource)
            ImageViewCompat.setImageTintList(
              vh.view.lockButton,
              context.resources.getColorStateList(lockState.color, context.theme),
            )
          }
          else -> {
            // INVISIBLE, unlike GONE, keeps the button's space in the layout.
            vh.view.lockButton.visibility = View.INVISIBLE
          }
        }

        when (val info = task.info) {
          null -> vh.view.infoButton.visibility = View.GONE
          else -> {
            vh.view.infoButton.visibility = View.VISIBLE
            // The listener captures this task and its info. It is replaced on every bind, so a
            // recycled card never shows another room's info.
            vh.view.infoButton.setOnClickListener {
              AlertDialog.Builder(vh.view.parent.context).apply {
                title = vh.view.parent.context.getString(
                  R.string.i18n_info_for_room,
                  task.roomGroupNumber,
                )
                message = info
                setIcon(null)
                setCancelable(true)
                setIcon(0)
                setPositiveButton(android.R.string.ok, null)
              }.create().show()
            }
          }
        }

        // Only Cleaned gets the green background, and every other status falls back to white.
        vh.view.parent.setCardBackgroundColor(
          if (task.cleaningStatus is CleaningStatus.Cleaned) context.getColor(R.color.green_100) else Color.WHITE,
        )
        // A null border colour becomes 0, which is a transparent stroke.
        vh.view.parent.strokeColor = task.borderColor() ?: 0

        // emit is a suspend call, so each click launches it in scope instead of calling it
        // directly.
        vh.view.lockButton.setOnClickListener { scope.launch { lockClicks.emit(task) } }
        vh.view.locatorButton.setOnClickListener { scope.launch { locatorClicks.emit(task) } }
        vh.view.parent.setOnClickListener { scope.launch { itemClicks.emit(task) } }
      }
    }
  }

  /**
   * The extra 1 is the header, so an empty list still shows the header with a count of zero.
   */
  override fun getItemCount() = tasks.size + 1

  /**
   * The item holder's root is the card view parent, while the header holder's root is the value
   * text view.
   */
  class ItemViewHolder(val view: HousekeepingTaskItemView) : ViewHolder(view.parent)
  class HeaderViewHolder(val view: HousekeepingTaskHeaderView) : ViewHolder(view.value)
}
