/*
 * A list entry whose enabled flag backs the Enableable contract.
 */
package com.brasano.map.issues

import com.brasano.util.Enableable

data class TextItem(val id: String, val text: String, val enabled: Boolean = true) :
    Enableable {
    override fun isEnabled() = enabled
}
