/*
 * Koin wiring for this package: both image repositories are rooted at the app's external pictures
 * directory, and the camera service gets the context and an ActivityTracker.
 */
package com.brasano.images

import android.os.Environment
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val imageModule = module {
    single<ImageRepo> {
        DefaultImageRepo(
            imageRootDir = androidContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!,
            backendApiService = get(),
            issueDao = get()
        )
    }
    single<LegacyImageRepo> {
        DefaultLegacyImageRepo(
            imageRootDir = androidContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!,
            backendApiService = get()
        )
    }
    // Created eagerly so that its observer is in place before activities are created, since
    // launchers are registered only in onActivityCreated.
    single<CameraService>(createdAtStart = true) { DelegateToDefaultAppCameraService(androidContext(), get()) }
}
