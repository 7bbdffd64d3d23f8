/*
 * Wraps a menu item whose action view holds a switch, so that taps on the row and on the switch
 * arrive as one stream of events.
 */
package com.brasano.map

import android.view.Menu
import android.view.MenuItem
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import ru.ldralighieri.corbind.view.clicks

internal class SwitchMenuItem(val item: MenuItem) {
  /**
   * The item's action view must contain a view with id menu_switch.
   */
  val switch: SwitchMaterial = item.actionView.findViewById(R.id.menu_switch)
  fun clicks(): Flow<Unit> {
    // Item clicks are mapped to Unit so that both sources share one element type.
    return merge(item.clicks().map { Unit }, switch.clicks())
  }

  companion object {
    fun fromMenuId(parent: Menu, id: Int): SwitchMenuItem {
      val item = parent.findItem(id)
      return SwitchMenuItem(item)
    }
  }
}
