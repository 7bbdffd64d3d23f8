package com.brasano.util.flow

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * A shared flow for UI listeners: tryEmit always succeeds, dropping the oldest buffered value
 * when collectors fall behind.
 */
fun <T> listenerSharedFlow(): MutableSharedFlow<T> =
    MutableSharedFlow(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

/**
 * Runs the upstream for its side effects and emits nothing.
 */
fun Flow<*>.swallow(): Flow<Nothing> = flow { this@swallow.collect {} }

/**
 * Builds the flow only when it is collected, once per collection.
 */
fun <T> lazyFlow(block: suspend () -> Flow<T>): Flow<T> = flow { emitAll(block()) }

fun <A, B> combine(a: Flow<A>, b: Flow<B>): Flow<Pair<A, B>> =
    kotlinx.coroutines.flow.combine(a, b) { x, y -> x to y }

data class Tuple6<out A, out B, out C, out D, out E, out F>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D,
    val fifth: E,
    val sixth: F,
)

@Suppress("UNCHECKED_CAST")
fun <A, B, C, D, E, F> combine(
    a: Flow<A>, b: Flow<B>, c: Flow<C>, d: Flow<D>, e: Flow<E>, f: Flow<F>
): Flow<Tuple6<A, B, C, D, E, F>> =
    kotlinx.coroutines.flow.combine(a, b, c, d, e, f) { values ->
        Tuple6(values[0] as A, values[1] as B, values[2] as C, values[3] as D, values[4] as E, values[5] as F)
    }
