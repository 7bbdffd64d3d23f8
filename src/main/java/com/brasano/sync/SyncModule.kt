/*
 * Declares the Koin module that supplies the sync service, building it from the Android context
 * and collaborators that Koin resolves by type.
 */
package com.brasano.sync

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val syncModule = module {
    // single keeps one shared instance, which callers reach only through the SyncService
    // interface.
    single<SyncService> {
        DefaultSyncService(
            context = androidContext(),
            config = get(), backendApiService = get(), connectivityService = get(),
            projectDao = get(), companyDao = get(), issueDao = get(),
            imageDownloadJobDao = get(), housekeepingTaskDao = get(),
            hotelRoomUnitStatusDao = get(), imageRepo = get(),
            activityTracker = get()
        )
    }
}
