package com.brasano.util

import androidx.recyclerview.widget.RecyclerView

/**
 * Base adapter for use with a RecyclerView.Adapter.
 *
 * @param I variety of items used for this Adapter.
 * @param VH variety of view holder used for this Adapter.
 */
abstract class RecyclerViewAdapter<I, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    /**
     * RecyclerViewBaseAdapter reads items through this for getItem and isEnabled.
     */
    abstract fun getItem(position: Int): I
}
