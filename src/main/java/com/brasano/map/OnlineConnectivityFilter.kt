package com.brasano.map

import com.brasano.core.model.Connectivity

/**
 * A predicate that is true only for Connectivity.Online, usable as a flow filter.
 */
internal object OnlineConnectivityFilter : (Connectivity) -> Boolean {
    override fun invoke(connectivity: Connectivity): Boolean = connectivity is Connectivity.Online
}
