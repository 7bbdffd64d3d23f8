/*
 * Shows connectivity loss as a snackbar: Offline shows a dismissable message with an OK button,
 * and Online dismisses it. Both branches use snackId, which ties them to the same snackbar.
 */
package com.brasano.map

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.brasano.core.model.Connectivity
import com.brasano.util.dismissSnackBarWithId
import com.brasano.util.showDismissableSnackBarWithOkButtonAndId

import kotlinx.coroutines.flow.FlowCollector

class ShowMessageIfOfflineCollector(
    private val activity: MapActivity,
    private val snackId: Int,
) : FlowCollector<Connectivity> {

    override suspend fun emit(connectivity: Connectivity) {
        when (connectivity) {
            is Connectivity.Offline -> {
                // Showing the snackbar under snackId is what lets the Online branch find and
                // dismiss this exact snackbar later.
                activity.findViewById<CoordinatorLayout>(R.id.coordinator_layout)
                    .showDismissableSnackBarWithOkButtonAndId(
                        snackId,
                        R.string.i18n_device_offline,
                    )
            }
            is Connectivity.Online -> dismissSnackBarWithId(snackId)
        }
    }
}
