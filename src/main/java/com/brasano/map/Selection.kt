/*
 * Sealed set of map selection events: each data case wraps one project model object, or a building
 * part with its floor, while the Deselection objects carry no data.
 */
package com.brasano.map

sealed class Selection {
  /**
   * The model types are written fully qualified because the nested case names match them and would
   * otherwise shadow them.
   */
  data class BuildingPart(val bp: com.brasano.core.model.project.BuildingPart) : Selection()

  data class BuildingPartAndFloor(
    val bp: com.brasano.core.model.project.BuildingPart,
    val floor: com.brasano.core.model.project.Floor
  ) : Selection()

  data class Floor(val value: com.brasano.core.model.project.Floor) : Selection()
  data class BuildingElement(val value: com.brasano.core.model.project.BuildingElement) : Selection()
  data class RoomGroup(val value: com.brasano.core.model.project.RoomGroup) : Selection()

  sealed class Deselection : Selection() {
    object IssueAndBuildingElement : Deselection()
    object Issue : Deselection()
  }

  data class Issue(val value: com.brasano.core.model.project.Issue) : Selection()
}
