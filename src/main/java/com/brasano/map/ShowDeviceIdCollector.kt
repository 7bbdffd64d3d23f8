/*
 * Each emission shows a short snackbar on the activity's coordinator layout with the device id
 * filled into a localized string.
 */
package com.brasano.map

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.brasano.util.showSnackBar
import com.google.android.material.snackbar.Snackbar

import kotlinx.coroutines.flow.FlowCollector

class ShowDeviceIdCollector(
    private val activity: MapActivity,
    private val deviceId: String,
) : FlowCollector<Unit> {

    /**
     * The Unit value carries no data; every emission acts only as a trigger to show the message.
     */
    override suspend fun emit(value: Unit) {
        activity.findViewById<CoordinatorLayout>(R.id.coordinator_layout).showSnackBar(
            activity.getString(R.string.your_device_id_is, deviceId),
            Snackbar.LENGTH_SHORT,
        )
    }
}
