/*
 * Names the two app variants, each carrying a lowercase string name that can be parsed back into
 * the object.
 */
package com.brasano.core.model

sealed class AppFlavor(val name: String) {

    object Construction : AppFlavor("construction")

    object Hotel : AppFlavor("hotel")

    companion object {
        /**
         * Only the exact strings "construction" and "hotel" match; any other name, including a
         * different case, throws IllegalStateException through error().
         */
        fun valueOf(name: String): AppFlavor {
            return when (name) {
                Construction.name -> Construction
                Hotel.name -> Hotel
                else -> error("invalid flavor: $name")
            }
        }
    }
}
