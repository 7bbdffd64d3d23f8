/*
 * Gives implementers one property through which to expose a MapContextVm.
 */
package com.brasano.map

interface HasMapContextVm {
    val mapContextVm: MapContextVm
}
