/*
 * Applies an Issue's edits to its stored IssueEntity, found by id, as a Realm transaction body
 * passed to executeTransactionAwait. Plain fields are copied over, while the company, the state
 * timestamp and the sync state change only under conditions.
 */
package com.brasano.db.dao

import com.brasano.core.model.SyncState
import com.brasano.core.model.project.Issue
import com.brasano.db.entity.CompanyEntity
import com.brasano.db.entity.Entity
import com.brasano.db.entity.IssueEntity
import io.realm.Realm
import io.realm.kotlin.where
import org.threeten.bp.LocalDateTime

internal class UpdateIssueTransaction(
    private val issue: Issue
) : (Realm) -> Unit {

    override fun invoke(realm: Realm) {
        val entity = realm.where<IssueEntity>()
            .equalTo(Entity.id, issue.id)
            .findFirst()

        // An id with no stored entity makes the update do nothing, with no error.
        if (entity != null) {
            entity.apply {
                // A null company id keeps the current assignment, and an unchanged one skips the
                // query; if no company matches, the assignment becomes null.
                if (issue.assignedCompanyId != null
                    &&
                    issue.assignedCompanyId != assignedCompany?.companyId
                ) {
                    // Limit the company lookup to the issue's project when it is known
                    assignedCompany = realm.where<CompanyEntity>()
                        .run { buildingElement?.projectId?.let { equalTo("projectId", it) } ?: this }
                        .equalTo("companyId", issue.assignedCompanyId)
                        .findFirst()
                }

                description = issue.description
                coords = issue.coords
                priority = issue.priority
                comment = issue.comment

                // Saving the same state again leaves stateChangeDate untouched.
                if (state != issue.state) {
                    state = issue.state
                    stateChangeDate = LocalDateTime.now()
                }
                // An entity still marked Created stays Created, while Unchanged and Updated both
                // become Updated.
                syncState = when (syncState) {
                    SyncState.Unchanged -> SyncState.Updated
                    SyncState.Updated -> SyncState.Updated
                    SyncState.Created -> SyncState.Created
                }
            }
        }
    }
}
