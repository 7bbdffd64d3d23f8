/*
 * Receives either a successful result of type T or the Throwable that caused a failure.
 */
package com.brasano.util

interface Callback<in T> {
    fun onSuccess(result: T)
    fun onFailure(t: Throwable)
}
