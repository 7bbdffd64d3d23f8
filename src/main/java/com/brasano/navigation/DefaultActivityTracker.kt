/*
 * Tracks the most recently created or resumed activity through application lifecycle callbacks and
 * holds it only weakly. start must run before currentActivity reports anything; addObserver
 * registers on the application whether or not start has run.
 */
package com.brasano.navigation

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference
import timber.log.Timber

class DefaultActivityTracker(private val app: Application) : ActivityTracker {
	
	private var _currentActivity: WeakReference<Activity>? = null
	override val currentActivity: Activity?
		get() = _currentActivity?.get()?.takeUnless { it.isFinishing || it.isDestroyed || it.isChangingConfigurations }
	private fun setCurrentActivity(value: Activity) {
		_currentActivity = WeakReference(value)
	}
	
	private val lifecycleCallbacks = object : DefaultLifecycleCallbacks() {
		override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
			setCurrentActivity(activity)
		}
		override fun onActivityResumed(activity: Activity) {
			setCurrentActivity(activity)
		}
	}
	
	/**
	 * Lets repeated start calls register the tracking callbacks only once.
	 */
	private var started = false
	fun start() {
		if (!started) {
			Timber.v("Starting...")
			started = true
			app.registerActivityLifecycleCallbacks(lifecycleCallbacks)
		}
	}
	
	override fun addObserver(observer: Application.ActivityLifecycleCallbacks) {
		app.registerActivityLifecycleCallbacks(observer)
	}
}
