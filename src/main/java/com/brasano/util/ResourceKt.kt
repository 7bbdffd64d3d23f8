@file:JvmName("ResourceKt")

package com.brasano.util

fun <I, O> Resource<I>.map(
        mapping: (I) -> O
): Resource<O> = when (this) {
    is Resource.Success -> Resource.Success(mapping(data))
    is Resource.Failure -> cast<I, O>()
}

fun <I, O> Resource<I>.flatMap(
        mapping: (I) -> Resource<O>
): Resource<O> = when (this) {
    is Resource.Success -> mapping(data)
    is Resource.Failure -> cast<I, O>()
}

fun <I> Resource<I>.onEach(
        action: (I) -> Unit
): Resource<I> = when (this) {
    is Resource.Success -> {
        val data = this.data
        action(data)
        Resource.Success(data)
    }
    is Resource.Failure -> cast<I, I>()
}

/**
 * Null for every Failure, and also for a Success whose data is itself null.
 */
fun <T> Resource<T>.dataOrNull(): T? = (this as? Resource.Success<T>)?.data

/**
 * Failures hold no T, so changing the type rebuilds the same variant with the same fields; the
 * when is exhaustive over the sealed hierarchy.
 */
fun <I, O> Resource.Failure<I>.cast(): Resource.Failure<O> = when (this) {
    is Resource.Failure.Network -> Resource.Failure.Network(cause)
    is Resource.Failure.Server.Http -> Resource.Failure.Server.Http(code, message, cause)
    is Resource.Failure.Server.UnexpectedResponse -> Resource.Failure.Server.UnexpectedResponse(message)
    is Resource.Failure.Cancelled -> Resource.Failure.Cancelled()
}
