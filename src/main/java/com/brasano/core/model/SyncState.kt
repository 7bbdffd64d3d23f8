/*
 * Marks a record as unchanged, newly created or updated for synchronization.
 */
package com.brasano.core.model

enum class SyncState {
    Unchanged,
    Created,
    Updated
}
