/*
 * Produces a live, sorted list of a project's open issues, optionally narrowed by issue type,
 * building part, floor and assigned company. issues() opens the default Realm, adds equality
 * filters to an IssueEntity query, and turns the query results into a flow of domain Issue lists
 * ordered by dao.sortIssues. The Realm stays open while that flow is collected and is closed in
 * onCompletion.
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

internal class BpFloorCompanyIssueFlow(
    private val dao: RealmIssueDao,
    private val projectId: String,
    private val issueType: IssueType?,
    private val buildingPartId: String?,
    private val floorId: String?,
    private val companyId:String?
)  {


    fun issues(): Flow<List<Issue>> = flow {

        // The Realm is opened and the query is built under Dispatchers.Main. withContext returns
        // the mapped flow rather than a value, and emitAll then collects that flow.
        emitAll(withContext(Dispatchers.Main) {
            Realm.getDefaultInstance().let { realm ->


                var query = realm.where(IssueEntity::class.java)
                if (issueType != null) {
                    query = query.equalTo(IssueEntity::typeStr.name, issueType.name)
                }
                // The dotted path filters through the linked building element, so issues without a
                // building element in this project never match.
                query =
                query.equalTo(IssueEntity::buildingElement.name+"."+BuildingElementEntity::projectId.name, projectId)
                // Completed issues are always left out, whatever other filters are set.
                query = query.notEqualTo(IssueEntity::stateStr.name, IssueState.Completed.name)


                if(buildingPartId!=null){
                    query = query.equalTo(IssueEntity::buildingElement.name+"."+BuildingElementEntity::buildingPartId.name, buildingPartId)
                }
                if(floorId!=null){
                    query = query.equalTo(IssueEntity::buildingElement.name+"."+BuildingElementEntity::floorId.name, floorId)
                }
                // With a company filter, issues whose priority is Unrated are also dropped, so
                // only rated issues assigned to that company remain.
                if(companyId!=null){
                    query = query.equalTo(IssueEntity::assignedCompany.name+"."+CompanyEntity::companyId.name,  companyId)
                    query = query.notEqualTo(IssueEntity::priorityStr.name,IssuePriority.Unrated.name)
                }





                 // Each new query result is mapped to models and sorted again. onCompletion closes
                 // the Realm when collection ends, whether it finishes, fails or is cancelled.
                 query.findAllAsFlow().map { issues ->



                        dao.sortIssues(issues.map(IssueEntity::toModel))


}.onCompletion { realm.close() }



                }})
    }
}
