/*
 * Migrates the schema from version 6 to 7 so that each company row belongs to one project instead
 * of being shared. It first copies every project's company list and every issue's assigned company
 * into plain Company values, then deletes all CompanyEntity rows and adds required, indexed
 * companyId and projectId fields. The copies must be taken before the delete, because deleting
 * Realm objects removes them from lists and clears links to them. Projects and issues are then
 * relinked through findOrCreateCompany, which reuses the row for a given project and company pair.
 */
package com.brasano.db.migration

import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.FieldAttribute
import io.realm.RealmList
import java.util.Date

val migrateFrom06To07 = Migration(6, 7) { realm ->
    val projectsWithCompanies = realm.where("ProjectEntity")
        .findAll()
        .map { project ->
            val id = project.getString("id")!!
            val companies = project.getList("companies")
                .map { Company(id = it.getString("id"), name = it.getString("name")) }
            id to companies
        }
        .toMap()

    val issuesWithCompanies = realm.where("IssueEntity")
        .findAll()
        .map { issue ->
            val id = issue.getString("id")!!
            val company = issue.getObject("assignedCompany")
                ?.let { Company(it.getString("id"), it.getString("name")) }
            id to company
        }
        .toMap()

    // The old shared rows are removed so that only the per-project copies created below remain.
    realm.where("CompanyEntity")
        .findAll()
        .deleteAllFromRealm()

    realm.schema.get("CompanyEntity")!!
        .addField("companyId", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
        .addField("projectId", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)

    // Date(0), the epoch, is earlier than any real sync time.
    realm.schema.get("ProjectEntity")!!
        .addField("lastCompaniesSyncTime", Date::class.java, FieldAttribute.REQUIRED)
        .transform { project ->
            project.setDate("lastCompaniesSyncTime", Date(0))
        }
        .transform { project ->
            val projectId = project.getString("id")
            // A project missing from the snapshot gets an empty company list.
            val companies = projectsWithCompanies[projectId] ?: emptyList<Company>()
            val companiesList = RealmList<DynamicRealmObject>().apply {
                addAll(companies.map {
                    findOrCreateCompany(realm, projectId, it)
                })
            }
            project.setList("companies", companiesList)
        }

    realm.schema.get("IssueEntity")!!
        .transform { issue ->
            val assignedElement = issue.getObject("buildingElement")
            val company = issuesWithCompanies[issue.getString("id")]
            // If the issue has no building element or no company, assignedCompany stays as the
            // delete left it, which is empty.
            if (assignedElement != null && company != null) {
                // The project comes from the issue's building element; for example, element
                // project "p1" and company "c9" give the row keyed "p1_c9".
                val assignedProjectId = assignedElement.getString("projectId")
                issue.setObject("assignedCompany", findOrCreateCompany(realm, assignedProjectId, company))
            }
        }
}

/**
 * The lookup uses the projectId and companyId pair. If no row matches, a row is created with
 * primary key "<projectId>_<companyId>", so a company shared by two projects becomes two rows.
 */
private fun findOrCreateCompany(realm: DynamicRealm, projectId: String, company: Company): DynamicRealmObject =
    realm.where("CompanyEntity")
        .equalTo("projectId", projectId)
        .equalTo("companyId", company.id)
        .findFirst()
        ?: realm.createObject("CompanyEntity", "${projectId}_${company.id}").apply {
            setString("projectId", projectId)
            setString("companyId", company.id)
            setString("name", company.name)
        }
