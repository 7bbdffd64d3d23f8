/*
 * Pairs two mutable string-keyed maps: one leads to a parent building element, the other to a list
 * of child elements.
 */
package com.brasano.core.model.project

class MutableBuildingElementHierarchy(
    val parentFor: MutableMap<String, BuildingElement> = mutableMapOf(),
    val childrenFor: MutableMap<String, MutableList<BuildingElement>> = mutableMapOf()
)
