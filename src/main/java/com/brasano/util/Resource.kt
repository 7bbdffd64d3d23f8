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
         * A plain class rather than an object or data class, so two Cancelled instances never
         * compare equal with ==; test with is.
         */
        class Cancelled<out T> : Failure<T>()
    }
}
