/*
 * Holds the map screen state: a building part and floor are always required, and the other fields
 * default to null.
 */
package com.brasano.map

import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.BuildingPart
import com.brasano.core.model.project.Floor
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.RoomGroup

data class ViewState(
  val buildingPart: BuildingPart,
  val floor: Floor,
  val roomGroup: RoomGroup? = null,
  val buildingElement: BuildingElement? = null,
  val issue: Issue? = null,
  val locatedRoomGroup: RoomGroup? = null,
  val locatedBuildingElement: BuildingElement? = null,
  val locatedIssue: Issue? = null
)
