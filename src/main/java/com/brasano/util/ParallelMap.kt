package com.brasano.util

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Mapping function that'll perform the transformation with a new [kotlinx.coroutines.Deferred],
 * and then wait on all those results.
 *
 * @param O output type of the mapping function
 * @param I input type for the [Iterable] class.
 * @param transform suspension transform function
 */
suspend fun <I, O> Iterable<I>.parallelMap(transform: suspend (I) -> O): List<O> = coroutineScope {
    // Every transform starts before any is awaited, and results keep input order. Inside
    // coroutineScope, one failure cancels the others and is rethrown.
    map { async { transform(it) } }.awaitAll()
}

/**
 * Flatmapping function that'll perform the flatmapping with a new [kotlinx.coroutines.Deferred],
 * and then wait on all those results.
 *
 * @param O output type of the flatmapping function
 * @param I input type for the [Iterable] class.
 * @param transform suspension flatmapping function
 */
suspend fun <I, O> Iterable<I>.parallelFlatMap(transform: suspend (I) -> Iterable<O>): List<O> = coroutineScope {
    // Results are awaited in input order, so they are concatenated in input order whatever order
    // they finish in.
    map { async { transform(it) } }.flatMap { it.await() }
}
