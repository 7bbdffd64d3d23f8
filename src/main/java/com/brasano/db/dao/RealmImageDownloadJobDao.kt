/*
 * Keeps the queue of image download jobs in Realm, each job pairing a project id with an issue
 * entity. Every method opens the default Realm and closes it through use before returning. Reads
 * run on the caller's thread and skip jobs missing a project id or issue, while writes move to the
 * main dispatcher and change data inside one awaited transaction. clean removes the jobs with no
 * issue that count and findAll ignore.
 */
package com.brasano.db.dao

import com.brasano.core.model.sync.ImageDownloadJob
import com.brasano.db.entity.Entity
import com.brasano.db.entity.ImageDownloadJobEntity
import com.brasano.db.entity.IssueEntity
import com.brasano.db.mapper.toModel
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import io.realm.kotlin.where
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class RealmImageDownloadJobDao: ImageDownloadJobDao {

    /**
     * Counts in the query with the same two null checks findAll applies, so the two differ only
     * when toModel yields null for some job.
     */
    override fun count(): Long {
        return Realm.getDefaultInstance().use { realm ->
            realm.where<ImageDownloadJobEntity>()
                .isNotNull(
                    ImageDownloadJobEntity::projectId.name
                )
                .isNotNull(
                    ImageDownloadJobEntity::issue.name
                )
                .count()
        }
    }

    override fun findAll(): List<ImageDownloadJob> {
        // Models are built inside use because Realm objects cannot be read once the instance is
        // closed; the null checks run in Kotlin after loading every job.
        return Realm.getDefaultInstance().use { realm ->
            realm.where<ImageDownloadJobEntity>().findAll()
                .filter { job ->
                    job.projectId != null && job.issue != null
                }
                .mapNotNull { job ->
                    job.toModel()
                }
        }
    }

    override suspend fun replaceAll(projectId: String, issueIds: List<String>) {
        // The Realm is opened and closed on the same thread, as Realm instances require, and
        // withContext keeps this block on the main dispatcher.
        withContext(Dispatchers.Main) {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAwait { mainRealm ->
                    mainRealm.where<ImageDownloadJobEntity>()
                        .equalTo(ImageDownloadJobEntity::projectId.name, projectId)
                        .findAll()
                        .deleteAllFromRealm()
                    for (issueId in issueIds) {
                        val issue = mainRealm.where<IssueEntity>()
                            .equalTo(
                                Entity.id,
                                issueId
                            )
                            .findFirst()
                        // An unknown id is logged and skipped, so one missing issue does not stop
                        // the remaining ids from being queued.
                        if (issue == null) {
                            Timber.e(
                                "No issue with id $issueId found."
                            )
                            continue
                        }
                        mainRealm.insertOrUpdate(
                            ImageDownloadJobEntity(
                                projectId,
                                issue
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Matches the job through the nested issue id path and removes only the first match, doing
     * nothing when none exists.
     */
    override suspend fun delete(projectId: String, issueId: String) {
        withContext(Dispatchers.Main) {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAwait { mainRealm ->
                    mainRealm.where<ImageDownloadJobEntity>()
                        .isNotNull(
                            ImageDownloadJobEntity::projectId.name
                        )
                        .isNotNull(
                            ImageDownloadJobEntity::issue.name
                        )
                        .equalTo(
                            ImageDownloadJobEntity::projectId.name,
                            projectId
                        )
                        .equalTo(
                            "${ImageDownloadJobEntity::issue.name}.${Entity.id}",
                            issueId
                        )
                        .findFirst()
                        ?.deleteFromRealm()
                }
            }
        }
    }

    /**
     * Removes jobs with a null issue link in all projects; jobs with a null project id but an
     * issue are kept.
     */
    override suspend fun clean() {
        withContext(Dispatchers.Main) {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAwait { mainRealm ->
                    mainRealm.where<ImageDownloadJobEntity>()
                        .isNull(
                            ImageDownloadJobEntity::issue.name
                        )
                        .findAll()
                        .deleteAllFromRealm()
                }
            }
        }
    }
}
