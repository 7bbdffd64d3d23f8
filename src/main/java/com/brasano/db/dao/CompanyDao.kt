/*
 * Declares reads and whole-list replace writes for a project's companies and for UserCompany
 * assignments.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.Company
import com.brasano.core.model.project.UserCompany

interface CompanyDao {

    fun findAll(projectId: String): List<Company>

    fun findForUser(projectId: String): UserCompany?

    suspend fun replace(projectId: String, companies: List<Company>)

    suspend fun replaceForUser(companies: List<UserCompany>)

}
