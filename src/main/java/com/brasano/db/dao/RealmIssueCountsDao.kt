/*
 * Builds per-floor element and issue counts for one project from the default Realm, with the
 * current user's module deciding which issues count. Non-room elements and the matching issues are
 * each grouped by building part, then by floor. The output follows the project's own building
 * parts and floors. Groups for ids the project lacks are dropped, and floors with no data get zero
 * counts.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.ElementCounts
import com.brasano.core.model.project.IssuePriority
import com.brasano.core.model.project.IssueState
import com.brasano.core.model.project.IssueType
import com.brasano.core.model.project.Project
import com.brasano.db.entity.BuildingElementEntity
import com.brasano.db.entity.CurrentUserEntity
import com.brasano.db.entity.IssueEntity
import com.brasano.db.entity.ModuleEntity
import com.brasano.db.realm.suspendingFindAll

import io.realm.Realm
import io.realm.kotlin.where

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RealmIssueCountsDao(
    private val companyDao: CompanyDao,
) : IssueCountsDao {
    /**
     * All counting happens inside the `use` block, so every Realm result is read before the
     * instance is closed.
     */
    override suspend fun getIssueCounts(project: Project): ProjectIssueCounts = withContext(Dispatchers.Main) {
        Realm.getDefaultInstance().use { realm ->
            val ownCompanyId = companyDao.findForUser(project.id)?.companyId

            // Falls back to Quality when there is no current user or no module (a freshly saved
            // user has a blank one). An unknown module name makes `valueOf` throw.
            val module = realm.where<CurrentUserEntity>().findFirst()?.module?.takeIf { it.isNotBlank() }?.let {
                ModuleEntity.valueOf(it)
            } ?: ModuleEntity.Quality

            val elements: Map<String, Map<String, List<BuildingElementEntity>>> = realm.where<BuildingElementEntity>()
                .equalTo("projectId", project.id)
                .equalTo("isRoom", false)
                .suspendingFindAll()
                .groupBy { it.buildingPartId }
                .mapValues { it.value.groupBy { element -> element.floorId } }

            // With no own company id, no issues are loaded, so every issue count is zero while
            // element counts are still filled.
            val issues = ownCompanyId.let { ownCompanyId ->
                if (ownCompanyId == null) return@let emptyList()
                realm.where<IssueEntity>()
                    .equalTo("buildingElement.projectId", project.id)
                    .run {
                        when (module) {
                            ModuleEntity.Quality -> equalTo("typeStr", IssueType.Defect.name)

                            ModuleEntity.Info -> equalTo("typeStr", IssueType.Info.name)

                            ModuleEntity.ElementCreator -> equalTo("typeStr", IssueType.Defect.name)

                            ModuleEntity.Todo -> {
                                isNotNull("assignedCompany")
                                    .equalTo("assignedCompany.companyId", ownCompanyId)
                            }

                            ModuleEntity.Housekeeping -> equalTo("typeStr", IssueType.Defect.name)
                        }
                    }
                    .suspendingFindAll()
            }
            // Issues without a building element are dropped, and the `!!` on the next two lines
            // relies on that filter.
            val issuesPerElementPerFloor = issues.filter { it.buildingElement != null }
                .groupBy { it.buildingElement!!.buildingPartId }
                .mapValues { it.value.groupBy { issue -> issue.buildingElement!!.floorId } }
            ProjectIssueCounts(
                projectId = project.id,
                buildingParts = project.buildingParts.map { buildingPart ->
                    val elementsPerFloor = elements[buildingPart.id] ?: emptyMap()
                    val issuesPerFloor = issuesPerElementPerFloor[buildingPart.id] ?: emptyMap()
                    // `associateBy` keeps the last entry when ids repeat. For example, two floors
                    // sharing an id leave only the second in the map, and the same holds for
                    // building parts.
                    BpIssueCounts(
                        bpId = buildingPart.id,
                        floors = buildingPart.floors.map { floor ->
                            val floorElements = elementsPerFloor[floor.id] ?: emptyList()
                            val floorIssues = issuesPerFloor[floor.id] ?: emptyList()

                            FloorIssueCounts(
                                floorId = floor.id,
                                counts = ElementCounts(
                                    elements = floorElements.size,
                                    minorIssues = floorIssues.count {
                                        // Minor and major are counted only among defects. An Info
                                        // issue with a Major priority adds to neither.
                                        it.type == IssueType.Defect && it.priority == IssuePriority.Minor
                                    },
                                    majorIssues = floorIssues.count {
                                        it.type == IssueType.Defect && it.priority == IssuePriority.Major
                                    },
                                    releasedIssues = floorIssues.count {
                                        // Released is counted for any type, so fields can overlap.
                                        // A released minor defect counts once in minorIssues and
                                        // once in releasedIssues.
                                        it.state == IssueState.Released
                                    },
                                    infos = floorIssues.count {
                                        it.type == IssueType.Info
                                    },
                                ),
                            )
                        }.associateBy { it.floorId },
                    )
                }.associateBy { it.bpId },
            )
        }
    }
}
