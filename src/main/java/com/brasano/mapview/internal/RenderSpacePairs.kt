package com.brasano.mapview.internal

import com.brasano.mapview.MapSpace

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Renders a list of space pairs based on the specified [spaces]
 */
internal suspend fun MapView.renderSpacePairs(
    spaces: Iterable<MapSpace>
) = coroutineScope {
    // Results keep the order of spaces; one failed render cancels the others.
    spaces.map { space ->
        async {
            renderSpace(space)
        }
    }.awaitAll()
}
