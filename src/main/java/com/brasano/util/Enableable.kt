package com.brasano.util

/**
 * For use with [RecyclerViewAdapter]'s getItem(position), which
 * will allow item classes to specify if they have been enabled.
 */
interface Enableable {
    /**
     * RecyclerViewBaseAdapter treats items lacking this interface as enabled.
     */
    fun isEnabled(): Boolean
}
