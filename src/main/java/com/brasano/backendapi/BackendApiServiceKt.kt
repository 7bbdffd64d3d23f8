@file:JvmName("BackendApiServiceKt")

package com.brasano.backendapi

import com.brasano.core.model.project.IssuePriority

// Maps an issue priority to the code expected by the backend.
internal fun IssuePriority.toBackendCode(): String {
    // This when is exhaustive, so a new IssuePriority fails to compile until it gets a code.
    return when(this){
        IssuePriority.Minor -> "5"
        IssuePriority.Major -> "6"
        IssuePriority.Unrated -> "0"
    }
}
