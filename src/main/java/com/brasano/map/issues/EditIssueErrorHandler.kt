/*
 * On any failure in the issue-edit result flow, it only dismisses the snackbar with the stored id.
 */
package com.brasano.map.issues

import com.brasano.util.dismissSnackBarWithId
import kotlinx.coroutines.flow.FlowCollector

internal class EditIssueErrorHandler(private val snackId: Int) {
    suspend operator fun invoke(
        collector: FlowCollector<in EditIssueVm.Result>,
        e: Throwable
    ) {
        dismissSnackBarWithId(snackId)
    }
}
