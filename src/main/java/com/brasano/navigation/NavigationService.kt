/*
 * Navigation contract; the defaults let callers pass just the target, with no options, no finish
 * and no intent changes.
 */
package com.brasano.navigation

import android.content.Intent
import android.os.Bundle

interface NavigationService {
	fun navigateTo(target: NavigationTarget, options: Bundle? = null, finishCurrent: Boolean = false, intentBlock: Intent.() -> Unit = {})
}
