package com.brasano.core.model.project

/**
 * parentFor is keyed by child id, childrenFor by room id.
 */
class BuildingElementHierarchy(
    val parentFor: Map<String, BuildingElement>,
    val childrenFor: Map<String, List<BuildingElement>>,
)
