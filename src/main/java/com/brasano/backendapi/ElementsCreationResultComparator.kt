/*
 * Orders creation results numerically by request_key, so a key of "10" sorts after "9" rather than
 * before it as strings would.
 */
package com.brasano.backendapi

import com.brasano.backendapi.dto.shared.ElementsCreationResultDto
import java.util.Comparator
import kotlin.comparisons.compareValues

class ElementsCreationResultComparator : Comparator<ElementsCreationResultDto> {
    override fun compare(element1: ElementsCreationResultDto, element2: ElementsCreationResultDto): Int {
        // parseInt throws NumberFormatException for non-numeric keys or keys outside the int
        // range.
        val value1 = Integer.parseInt(element1.request_key)
        val value2 = Integer.parseInt(element2.request_key)
        return compareValues(value1, value2)
    }
}
