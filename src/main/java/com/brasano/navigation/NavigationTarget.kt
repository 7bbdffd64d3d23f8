/*
 * Each target carries the Intent action string that goes on the launched intent.
 */
package com.brasano.navigation

enum class NavigationTarget(val action: String) {
	Login("login"),
	SelectProject("select-project"),
	Map("view-map"),
	ViewImage("view-image"),
	Housekeeping("housekeeping"),
	;
}
