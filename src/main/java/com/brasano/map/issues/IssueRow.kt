/*
 * Pairs an issue with its building element and an optional, reassignable image.
 */
package com.brasano.map.issues

import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.Issue

data class IssueRow(val issue: Issue, val buildingElement: BuildingElement, var image: IssuesVm.Image?)
