/*
 * Closed set of list scopes; only BuildingElement carries data, its type.
 */
package com.brasano.map

sealed class ListContext {
    object Project: ListContext()
    object Floor: ListContext()
    class BuildingElement(val type: com.brasano.core.model.project.BuildingElement.Type): ListContext()
}
