/*
 * Both conversions go through UInt and back to Int. An Int keeps its bits unchanged, and a Long
 * keeps only its low 32 bits, e.g. 0x1_0000_0005L.u is 5.
 */
package com.brasano.util

@Suppress("NOTHING_TO_INLINE")
inline val Int.u: Int
    get() = this.toUInt().toInt()

@Suppress("NOTHING_TO_INLINE")
inline val Long.u: Int
    get() = this.toUInt().toInt()
