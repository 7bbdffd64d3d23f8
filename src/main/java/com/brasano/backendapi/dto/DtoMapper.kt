/*
 * Converts backend DTOs, whose fields are mostly nullable strings, into core model objects, and
 * returns null whenever a required field is missing or blank. The nested let chains hold that
 * rule, and blank optional text becomes null. ProjectInfo.toModel rebuilds the project tree from a
 * flat list of building elements: it groups them by building part and then by floor, maps each
 * element with BuildingElementDto.toModel and orders the floors with sortFloors. The issue and
 * housekeeping mappers turn status codes and timestamps into enums and states through private
 * helpers at the end.
 */
package com.brasano.backendapi.dto

import androidx.core.text.HtmlCompat
import com.brasano.backendapi.dto.shared.BuildingElementDto
import com.brasano.backendapi.dto.shared.CompanyDto
import com.brasano.backendapi.dto.shared.DocumentDto
import com.brasano.backendapi.dto.shared.FootprintDto
import com.brasano.backendapi.dto.shared.HotelRoomStatusDto
import com.brasano.backendapi.dto.shared.HousekeepingTaskDto
import com.brasano.backendapi.dto.shared.InventoryCategoryDto
import com.brasano.backendapi.dto.shared.IssueDto
import com.brasano.backendapi.dto.shared.ProjectInfoDto
import com.brasano.backendapi.dto.shared.UserCompanyDto
import com.brasano.backendapi.dto.shared.UserDto
import com.brasano.core.model.Rectangle
import com.brasano.core.model.SyncState
import com.brasano.core.model.footprint.Document
import com.brasano.core.model.footprint.Footprint
import com.brasano.core.model.hotel.HousekeepingTask
import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.BuildingPart
import com.brasano.core.model.project.CleaningStatus
import com.brasano.core.model.project.Company
import com.brasano.core.model.project.ElementCounts
import com.brasano.core.model.project.Floor
import com.brasano.core.model.project.HotelRoomStatus
import com.brasano.core.model.project.HotelRoomUnitStatus
import com.brasano.core.model.project.InventoryCategory
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssuePriority
import com.brasano.core.model.project.IssueState
import com.brasano.core.model.project.IssueType
import com.brasano.core.model.project.Module
import com.brasano.core.model.project.Person
import com.brasano.core.model.project.Project
import com.brasano.core.model.project.ProjectInfo
import com.brasano.core.model.project.UserCompany
import com.brasano.core.model.user.Credentials
import com.brasano.core.model.user.User
import com.brasano.core.model.util.dateTimeFormatter
import com.brasano.util.invertYCoordinate
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * Returns null when id or username is absent. The password comes from the caller rather than the
 * DTO, and blank name or permission text becomes null.
 */
fun UserDto.toModel(password: String) =
    id?.let { id ->
        username?.let { username ->
            User(
                id,
                firstName?.takeIf { it.isNotBlank() },
                name?.takeIf { it.isNotBlank() },
                permissions?.toString()?.takeIf { it.isNotBlank() },
                Credentials(username, password)
            )
        }
    }

/**
 * Returns null without id or name. Missing or non-numeric counts fall back to 0, so "abc" gives 0.
 * A feature toggle is on for any present value except "0", so both "1" and "" enable it.
 */
fun ProjectInfoDto.toModel(module: Module) =
    id?.let { id ->
        name?.let { name ->
            ProjectInfo(
                module,
                id,
                name.parseHtml(),
                ElementCounts(
                    nonRoomElementCount?.toIntOrNull() ?: 0,
                    minorIssueCount?.toIntOrNull() ?: 0,
                    majorIssueCount?.toIntOrNull() ?: 0,
                    releasedIssueCount?.toIntOrNull() ?: 0,
                    infoCount?.toIntOrNull() ?: 0
                ),
                featureToggleSanitization != null && featureToggleSanitization != "0",
                featureToggleVentilation != null && featureToggleVentilation != "0"
            )
        }
    }

/**
 * Elements whose building part id or floor id is null are dropped. The inventory categories that
 * fail their own mapping are dropped as well.
 */
fun ProjectInfo.toModel(
    companies: List<Company>,
    buildingElements: List<BuildingElementDto>,
    inventoryCategories: List<InventoryCategoryDto>,
    deviceId: String?,
) =
    Project(
        id,
        // Already parsed from HTML when the project info was built.
        name,
        deviceId,
        companies.filterNotNull().toList(),
        inventoryCategories.mapNotNull { inventoryCategoryDto -> inventoryCategoryDto.toModel(id) },
        buildingElements.groupBy { it.buildingPartId }
            .mapValues { (_, elements) -> elements.groupBy { it.floorId } }
            .mapNotNull { (buildingPartId, elementsByFloorId) ->
                buildingPartId?.let {

                    // Uses the first element of the first floor group, without HTML parsing, and
                    // falls back to "-".
                    val buildingPartDescr =
                        elementsByFloorId.values.firstOrNull()?.firstOrNull()?.buildingPartDescription ?: "-"

                    val floors = elementsByFloorId.mapNotNull { (floorId, elements) ->
                        floorId?.let {
                            // Every element in a group shares a floor id, so the first element's
                            // description stands for the floor. It is HTML-decoded, with "-" when
                            // it is absent.
                            val floorDescr = elements.firstOrNull()?.floorDescription?.parseHtml() ?: "-"
                            // Elements rejected by BuildingElementDto.toModel vanish. Because
                            // associateBy keeps the last entry, a duplicate element id replaces
                            // the earlier one.
                            val buildingElements =
                                elements.mapNotNull { it.toModel(id, buildingPartId, floorId) }.associateBy { it.id }
                            floorId to Floor(floorId, buildingPartId, floorDescr, buildingElements)
                        }
                    }
                    // toMap on the sorted pairs keeps their iteration order, so callers see the
                    // floors in sortFloors order.
                    it to BuildingPart(buildingPartId, id, buildingPartDescr, sortFloors(floors).toMap())
                }
            }.toMap(),
    )

/**
 * Both ids must be non-blank, or the result is null.
 */
fun UserCompanyDto.toModel() =
    projectId?.takeIf { it.isNotBlank() }?.let { projectId ->
        companyId?.takeIf { it.isNotBlank() }?.let { companyId ->
            UserCompany(projectId, companyId)
        }
    }

/**
 * Returns null if id or name is null or blank. The project id is supplied by the caller.
 */
fun CompanyDto.toModel(projectId: String) =
    id?.takeIf { it.isNotBlank() }?.let { id ->
        name?.takeIf { it.isNotBlank() }?.let { name ->
            Company(projectId, id, name)
        }
    }

// Numeric floor descriptions are ordered by number descending, all others by text descending
private fun sortFloors(floors: Iterable<Pair<String, Floor>>) = floors.sortedWith { a, b ->
    val aNumber = a.second.description.toIntOrNull()
    // Floor descriptions such as "3" and "1" parse as numbers, while text descriptions give null.
    val bNumber = b.second.description.toIntOrNull()
    if (aNumber != null && bNumber != null) {
        // Reversed subtraction sorts descending: for a = "1" and b = "3" it yields 2, so "3" comes
        // first.
        bNumber - aNumber
    } else {
        // When either description is non-numeric, reversed string comparison is used.
        b.second.description.compareTo(a.second.description)
    }
}

/**
 * Returns null when id is missing, the floor description or geometry is blank, or isRoom is null;
 * return@let aborts the whole constructor call. Only the exact value "1" counts as a room. A blank
 * type becomes the fixed default "71", and a missing internal number becomes an empty string.
 */
fun BuildingElementDto.toModel(projectId: String, buildingPartId: String, floorId: String) =
    id?.let { id ->
        BuildingElement(
            id,
            parentId?.takeIf { it.isNotBlank() },
            projectId,
            buildingPartId,
            buildingPartDescription ?: "-",
            description?.takeIf { it.isNotBlank() },
            numberInternal ?: "",
            floorId,
            floorDescription?.takeIf { it.isNotBlank() } ?: return@let null,
            (isRoom ?: return@let null) == "1",
            type?.takeIf { it.isNotBlank() } ?: "71",
            geometry?.takeIf { it.isNotBlank() } ?: return@let null,
            groupId?.takeIf { it.isNotBlank() },
            groupNumber?.takeIf { it.isNotBlank() },
            zIndex,
            SyncState.Unchanged
        )
    }

/**
 * Requires a project id, id, number, building element id, internal element number and creation
 * date. The label id@ lets the missing-creation-date case discard the whole issue. Coordinates of
 * "0.0,0.0" count as absent; other coordinates go through invertYCoordinate. The category key
 * joins the two ids, so project "P1" and category "7" give "P1_7".
 */
fun IssueDto.toModel(issueType: IssueType): Issue? {
    // The dates are parsed once, before the null checks, so that both the state and the
    // latest-change value see the same instants. A malformed string makes LocalDateTime.parse
    // throw.
    val mappedReleasedDate = releasedDate?.toLocalDateTime()
    val mappedRejectedDate = rejectedDate?.toLocalDateTime()
    val mappedCompletedDate = completedDate?.toLocalDateTime()

    return projectId?.let { projectId ->
        id?.takeIf { it.isNotBlank() }?.let id@{ id ->
            number?.takeIf { it.isNotBlank() }?.let { number ->
                buildingElementId?.takeIf { it.isNotBlank() }?.let { buildingElementId ->
                    buildingElementNrInternal?.takeIf { it.isNotBlank() }?.let { buildingElementNrInternal ->
                        Issue(
                            id,
                            issueType,
                            number,
                            buildingElementId,
                            buildingElementNrInternal,
                            buildingElementType?.takeIf { it.isNotBlank() },
                            creatorId?.takeIf { it.isNotBlank() }
                                ?.let { Person(it, creatorFirstName?.takeIf { it.isNotBlank() }, creatorLastName?.takeIf { it.isNotBlank() }) },
                            priority.toIssuePriority(),
                            toIssueState(mappedReleasedDate, mappedRejectedDate, mappedCompletedDate),
                            listOfNotNull(mappedReleasedDate, mappedRejectedDate, mappedCompletedDate).maxOrNull(),
                            creationDate?.toLocalDateTime() ?: return@id null,
                            description?.parseHtml()?.takeIf { it.isNotBlank() }?.trim(),
                            comment?.takeIf { it.isNotBlank() }?.trim(),
                            coords?.takeUnless { it.isBlank() || it == "0.0,0.0" }?.invertYCoordinate(),
                            assignedCompanyId?.takeIf { it.isNotBlank() },
                            inventoryCategoryId?.let { "${projectId}_$it" },
                            inventoryCategoryId,
                            inventoryCategoryName,
                            SyncState.Unchanged
                        )
                    }
                }
            }
        }
    }
}

fun InventoryCategoryDto.toModel(projectId: String) =
    id?.takeIf { it.isNotBlank() }?.let { id ->
        text?.takeIf { it.isNotBlank() }?.let { text ->
            InventoryCategory(
                projectId,
                id,
                text,
                order?.toIntOrNull(),
                listId?.takeIf { it.isNotBlank() } ?: return@let null,
                listRoomType?.takeIf { it.isNotBlank() } ?: return@let null,
                false
            )
        }
    }

fun HotelRoomStatusDto.toModel(projectId: String) =
    roomGroupId?.takeIf { it.isNotBlank() }?.let { roomGroupId ->
        HotelRoomUnitStatus(
            projectId,
            roomGroupId,
            roomGroupStatus.toHotelRoomStatus(),
            date?.takeIf { it.isNotBlank() }?.toLocalDate() ?: return@let null
        )
    }

/**
 * Rows without a room group id are discarded, and the rest are grouped per room. Each field takes
 * the first non-null value across the group's rows, so one task may combine values from different
 * rows. A group is dropped if it has no room number, has an unrecognised status code, or has a
 * cleaning status that CleaningStatus.fromCode cannot map.
 */
fun Iterable<HousekeepingTaskDto>.toModel(projectId: String) =
    filter { it.roomGroupId != null }
        .groupBy { it.roomGroupId!! }
        .mapNotNull {
            HousekeepingTask(
                projectId,
                it.key,
                it.value.firstNonNull { it.roomGroupNumber } ?: return@mapNotNull null,
                when (it.value.firstNonNull { it.roomGroupStatus }) {
                    "1" -> HotelRoomStatus.Blocked
                    "2" -> HotelRoomStatus.Stayover
                    "3" -> HotelRoomStatus.Departure
                    "4" -> HotelRoomStatus.CheckedOut
                    "5" -> HotelRoomStatus.Beach
                    else -> return@mapNotNull null
                },
                it.value.firstNonNull { it.cleaningStatus }?.let { CleaningStatus.fromCode(it) } ?: return@mapNotNull null,
                it.value.firstNonNull { it.info },
                it.value.firstNonNull { it.sanitizedTime }?.let { LocalDateTime.parse(it, dateTimeFormatter) },
                it.value.firstNonNull { it.ventilatedTime }?.let { LocalDateTime.parse(it, dateTimeFormatter) },
                SyncState.Unchanged
            )
        }

/**
 * A missing or unknown code means Free, whereas the housekeeping mapper drops such rooms.
 */
private fun String?.toHotelRoomStatus() = when (this) {
    "1" -> HotelRoomStatus.Blocked
    "2" -> HotelRoomStatus.Stayover
    "3" -> HotelRoomStatus.Departure
    "4" -> HotelRoomStatus.CheckedOut
    "5" -> HotelRoomStatus.Beach
    else -> HotelRoomStatus.Free
}

/**
 * Only "5" and "6" carry a priority. Null and every other code become Unrated.
 */
private fun String?.toIssuePriority() = when (this) {
    "5" -> IssuePriority.Minor
    "6" -> IssuePriority.Major
    else -> IssuePriority.Unrated
}

/**
 * The state follows whichever date is strictly the latest. For example, released at 10:00 and
 * completed at 12:00 gives Completed. Two equal latest dates satisfy no branch and yield Open, as
 * does the case where all three dates are null.
 */
private fun toIssueState(
    releasedDate: LocalDateTime?,
    rejectedDate: LocalDateTime?,
    completedDate: LocalDateTime?,
) = when {
    listOf(rejectedDate, completedDate).allBefore(releasedDate) -> IssueState.Released
    listOf(releasedDate, completedDate).allBefore(rejectedDate) -> IssueState.Rejected
    listOf(releasedDate, rejectedDate).allBefore(completedDate) -> IssueState.Completed
    else -> IssueState.Open
}

/**
 * A null reference date gives false. Null entries in the list are ignored, so a lone non-null date
 * counts as latest.
 */
private fun Iterable<LocalDateTime?>.allBefore(date: LocalDateTime?) = date?.let { d -> this.filterNotNull().all { it.isBefore(d) } } ?: false

/**
 * All four map values and id, building part, floor and page number must be present. Page width and
 * height must parse as doubles; their return null exits the function directly with the same null
 * result. The rectangle takes mapY + mapHeight as its second argument and mapY as its fourth: x
 * 10, y 20, width 5 and height 8 give (10, 28, 15, 20). A missing rotation becomes 0.
 */
fun FootprintDto.toModel(projectId: String): Footprint? =
    mapX?.toDouble()?.let { mapX ->
        mapY?.toDouble()?.let { mapY ->
            mapWidth?.toDouble()?.let { mapWidth ->
                mapHeight?.toDouble()?.let { mapHeight ->
                    Footprint(
                        id ?: return@let null,
                        projectId,
                        buildingPartId ?: return@let null,
                        floorId ?: return@let null,
                        fileId,
                        pageNum ?: return@let null,
                        pageWidth?.toDoubleOrNull() ?: return null,
                        pageHeight?.toDoubleOrNull() ?: return null,
                        Rectangle(
                            mapX,
                            mapY + mapHeight,
                            mapX + mapWidth,
                            mapY
                        ),
                        mapRotation ?: 0
                    )
                }
            }
        }
    }

/**
 * Needs an id and a file name. The folder fields pass through unchanged, even when null.
 */
fun DocumentDto.toModel(projectId: String) =
    id?.let { id ->
        fileName?.let { fileName ->
            Document(
                id,
                projectId,
                fileName,
                folderName,
                folderPath
            )
        }
    }

/**
 * Transforms every element and then takes the first non-null result. An empty input or all-null
 * results give null.
 */
private fun <T, R> Iterable<T>.firstNonNull(transform: (T) -> R?) = mapNotNull(transform).firstOrNull()

/**
 * Uses the shared dateTimeFormatter and throws on text that does not match it.
 */
private fun String.toLocalDateTime() = LocalDateTime.parse(this, dateTimeFormatter)

/**
 * Expects the ISO year-month-day form and throws on anything else.
 */
private fun String.toLocalDate() = LocalDate.parse(this, DateTimeFormatter.ISO_LOCAL_DATE)

/**
 * Converts HTML markup to plain text in compact mode, stripping tags and decoding entities.
 */
private fun String.parseHtml() = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT).toString()
