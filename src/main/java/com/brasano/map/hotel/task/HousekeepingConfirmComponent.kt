package com.brasano.map.hotel.task

import com.google.android.material.button.MaterialButton

/**
 * The icon and the text always take the same colour: the active resource when active is true, else
 * the inactive one.
 */
internal fun MaterialButton.setColorBasedOn(active: Boolean) {
   if (active) {
      iconTint = context.getColorStateList(HousekeepingConfirmViewHierarchy.activeColorRes)
      setTextColor(context.getColor(HousekeepingConfirmViewHierarchy.activeColorRes))
   } else {
      iconTint = context.getColorStateList(HousekeepingConfirmViewHierarchy.inactiveColorRes)
      setTextColor(context.getColor(HousekeepingConfirmViewHierarchy.inactiveColorRes))
   }
}
