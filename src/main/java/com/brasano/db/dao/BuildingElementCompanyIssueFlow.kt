/*
 * Produces a live, sorted list of open issues on one building element within a project, optionally
 * narrowed by issue type and assigned company. issues() opens the default Realm, adds filters to
 * an IssueEntity query, and maps each query result to domain Issue models sorted by
 * dao.sortIssues. The Realm is closed when collection of the returned flow ends.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssuePriority
import com.brasano.core.model.project.IssueState
import com.brasano.core.model.project.IssueType
import com.brasano.db.entity.BuildingElementEntity
import com.brasano.db.entity.CompanyEntity
import com.brasano.db.entity.IssueEntity
import com.brasano.db.mapper.toModel
import com.brasano.db.realm.findAllAsFlow
import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.withContext

internal class BuildingElementCompanyIssueFlow(
    private val dao: RealmIssueDao,
    private val projectId: String,
    private val beId:String,
    private val issueType: IssueType?,
    private val companyId:String?
)  {


    fun issues(): Flow<List<Issue>> = flow {


        // The query is built under Dispatchers.Main. withContext hands back a flow, which emitAll
        // then collects.
        emitAll(withContext(Dispatchers.Main) {
            Realm.getDefaultInstance().let { realm ->


                var query = realm.where(IssueEntity::class.java)
                if (issueType != null) {
                    query = query.equalTo(IssueEntity::typeStr.name, issueType.name)
                }
                query =
                    query.equalTo(IssueEntity::buildingElement.name+"."+BuildingElementEntity::projectId.name, projectId)
                // Issues in the Completed state are always excluded.
                query = query.notEqualTo(IssueEntity::stateStr.name, IssueState.Completed.name)

                // This matches the issue's own buildingElementId field, while the project check
                // above goes through the linked building element, so both must agree.
                query = query.equalTo(IssueEntity::buildingElementId.name, beId)

                // A company filter also removes Unrated issues.
                if(companyId!=null){
                    query = query.equalTo(IssueEntity::assignedCompany.name+"."+CompanyEntity::companyId.name,  companyId)
                    query = query.notEqualTo(IssueEntity::priorityStr.name,IssuePriority.Unrated.name)
                }

                     // The mapping and sorting run again on every result update. The Realm stays
                     // open until the flow completes, fails or is cancelled.
                     query.findAllAsFlow().map { issues ->


                        dao.sortIssues(issues.map(IssueEntity::toModel))


              }.onCompletion { realm.close() }


                }})
    }
}
