/*
 * Keeps a project's companies and the current user's companies in the default Realm and reads them
 * back as core models. Each method opens its own Realm instance and closes it through use. Reads
 * convert entities to models before closing. Both replace methods write inside one awaited
 * transaction on the main dispatcher.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.Company
import com.brasano.core.model.project.UserCompany
import com.brasano.db.entity.CompanyEntity
import com.brasano.db.entity.CurrentUserCompanyEntity
import com.brasano.db.entity.Entity
import com.brasano.db.entity.ProjectEntity
import com.brasano.db.mapper.toEntity
import com.brasano.db.mapper.toModel
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.use

class RealmCompanyDao : CompanyDao {

    override suspend fun replace(projectId: String, companies: List<Company>) {
        withContext(Dispatchers.Main) {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAwait { transactionRealm ->
                    // upsert companies
                    val companyEntities = companies.map { company ->
                        transactionRealm.copyToRealmOrUpdate(company.toEntity())
                    }

                    // delete companies that don't exist anymore
                    val idsToKeep = companies.map { company -> company.companyId }.toHashSet()
                    // Only this project's rows whose id is missing from the new list are deleted:
                    // stored A, B, C with new A, C deletes B. An empty list deletes all of them.
                    transactionRealm.where(CompanyEntity::class.java)
                        .equalTo(CompanyEntity::projectId.name, projectId)
                        .findAll()
                        .filter { company -> idsToKeep.contains(company.companyId) == false }
                        .forEach { company -> company.deleteFromRealm() }

                    // update project
                    transactionRealm
                        .where(ProjectEntity::class.java)
                        .equalTo(Entity.id, projectId)
                        .findFirst()
                        ?.run {
                            // Clearing first makes the project's list match the input exactly and
                            // in order, linking the managed copies from the upsert; if no project
                            // has this id, findFirst gives null and nothing is linked.
                            this.companies.clear()
                            this.companies.addAll(companyEntities)
                        }
                }
            }
        }
    }

    override fun findAll(projectId: String): List<Company> {
        // Mapping inside use is needed because managed results can't be read once the instance is
        // closed.
        Realm.getDefaultInstance().use { realm ->
            return realm.where(CompanyEntity::class.java)
                .equalTo(CompanyEntity::projectId.name, projectId)
                .findAll()
                .map { it.toModel() }
        }
    }

    override fun findForUser(projectId: String): UserCompany? {
        // Gives null when nothing is stored for the project, otherwise the first match.
        Realm.getDefaultInstance().use { realm ->
            return realm.where(CurrentUserCompanyEntity::class.java)
                .equalTo(CurrentUserCompanyEntity::projectId.name, projectId)
                .findFirst()
                ?.toModel()
        }
    }

    override suspend fun replaceForUser(companies: List<UserCompany>) {
        withContext(Dispatchers.Main) {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAwait { transactionRealm ->
                    transactionRealm
                        .where(CurrentUserCompanyEntity::class.java)
                        .findAll()
                        .deleteAllFromRealm()

                    // The delete above removes current-user companies for every project, so
                    // afterwards only the given list remains; an empty list leaves none.
                    transactionRealm.insertOrUpdate(
                        companies.map { company -> company.toEntity() }
                    )
                }
            }
        }
    }
}
