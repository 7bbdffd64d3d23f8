/*
 * Returns the Koin container held by Koin's global context.
 */
package com.brasano.util

import org.koin.core.Koin
import org.koin.core.context.GlobalContext

fun koin(): Koin {
    return GlobalContext.get()
}
