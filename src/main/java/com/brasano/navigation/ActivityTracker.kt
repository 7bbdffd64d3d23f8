/*
 * Exposes the activity to navigate from and registers lifecycle callbacks with the application.
 */
package com.brasano.navigation

import android.app.Activity
import android.app.Application

interface ActivityTracker {
	
	val currentActivity: Activity?
	fun addObserver(observer: Application.ActivityLifecycleCallbacks)
}
