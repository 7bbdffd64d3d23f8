/*
 * Maps each building element type to the Android drawable and string resource ids used to display
 * it. Both are exhaustive `when` expressions with no `else` branch, so a new Type value will not
 * compile until it has a case in each mapping.
 */
package com.brasano.qualitytool

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.brasano.core.model.project.BuildingElement
import com.brasano.quality.R

@DrawableRes
fun BuildingElement.Type.toImageResource(): Int = when (this) {
    BuildingElement.Type.Door -> R.drawable.quality_door2
    // Room has no image, so calling this on Room throws IllegalStateException through error().
    // Callers must filter rooms out first. toStringResource still maps Room.
    BuildingElement.Type.Room -> error("room type not supported here")
    BuildingElement.Type.WallBreak -> R.drawable.quality_wall_break
    BuildingElement.Type.CeilingBreak -> R.drawable.quality_ceiling_break
    BuildingElement.Type.MonitoringPoint -> R.drawable.quality_monitoring
}

@StringRes
fun BuildingElement.Type.toStringResource(): Int = when (this) {
    BuildingElement.Type.Door -> R.string.i18n_door
    BuildingElement.Type.Room -> R.string.i18n_room
    BuildingElement.Type.WallBreak -> R.string.i18n_wall_break
    BuildingElement.Type.CeilingBreak -> R.string.i18n_ceiling_break
    BuildingElement.Type.MonitoringPoint -> R.string.i18n_monitoring_point
}
