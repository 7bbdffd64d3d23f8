/*
 * Holds one row's data: an id, a drawable resource id and display text.
 */
package com.brasano.map.buildingelements

data class TextWithIconItem(
    val id: String,
    val resId: Int,
    val text: String
)
