/*
 * Starts the activity for a NavigationTarget from whatever activity the tracker reports, and can
 * finish that activity afterwards.
 */
package com.brasano.navigation

import android.content.Intent
import android.os.Bundle
import com.brasano.util.requireMainThread
import timber.log.Timber

class DefaultNavigationService(private val activityTracker: ActivityTracker) : NavigationService {
	
	override fun navigateTo(target: NavigationTarget, options: Bundle?, finishCurrent: Boolean, intentBlock: Intent.() -> Unit) {
		Timber.v("Navigating to: $target")
		requireMainThread()
		// Without a live activity the call is logged and dropped, so no navigation happens.
		val activity = activityTracker.currentActivity ?: run {
			// Should never happen
			Timber.e("Attempted navigation to $target without having an activity. This should never happen.")
			return
		}
		
		val intent = Intent().apply {
			`package` = activity.packageName
			this.setExtrasClassLoader(NavigationTarget::class.java.classLoader)
			addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
			intentBlock()
			
			// Assigned after intentBlock, so the target's action replaces any action the block
			// set.
			action = target.action
		}
		activity.startActivity(intent, options)
		if (finishCurrent) {
			activity.finish()
		}
	}
}
