/*
 * Models an operation's outcome as a success that carries data, or as one of several failure
 * kinds: network, HTTP error, unexpected response or cancelled. The extension functions run a
 * lambda only on a success and pass any failure along as the same kind. cast rebuilds a failure
 * under the new type parameter by copying its fields, which lets map, flatMap and onEach return
 * the target type unchanged.
 */
package com.brasano.util

sealed class Resource<out T> {
    data class Success<out T>(val data: T) : Resource<T>()
    sealed class Failure<out T> : Resource<T>() {
        data class Network<out T>(val cause: Exception? = null) : Failure<T>()
        sealed class Server<out T> : Failure<T>() {
            data class Http<out T>(val code: Int,
                                   val message: String,
                                   val cause: Exception) : Server<T>()

            data class UnexpectedResponse<out T>(val message: String) : Server<T>()
        }

        /**
         * Cancelled is a plain class, so equality is by identity and two Cancelled instances are
         * never equal.
         */
        class Cancelled<out T> : Failure<T>()
    }
}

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
 * Any failure yields null, so a null result cannot tell a failure apart from a success holding
 * null.
 */
fun <T> Resource<T>.dataOrNull(): T? = (this as? Resource.Success<T>)?.data

fun <I, O> Resource.Failure<I>.cast(): Resource.Failure<O> = when (this) {
    is Resource.Failure.Network -> Resource.Failure.Network(cause)
    is Resource.Failure.Server.Http -> Resource.Failure.Server.Http(code, message, cause)
    is Resource.Failure.Server.UnexpectedResponse -> Resource.Failure.Server.UnexpectedResponse(message)
    is Resource.Failure.Cancelled -> Resource.Failure.Cancelled()
}
