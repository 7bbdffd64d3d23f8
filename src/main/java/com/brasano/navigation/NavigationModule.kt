/*
 * Wires navigation into Koin; the tracker is built eagerly and started, so its callbacks are
 * registered before activities appear.
 */
package com.brasano.navigation

import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module

val navigationModule = module {
	single<ActivityTracker>(createdAtStart = true) {
		DefaultActivityTracker(androidApplication()).apply { start() }
	}
	single<NavigationService> { DefaultNavigationService(get()) }
}
