/*
 * Migrates from version 8 to 9 by removing companyId from CurrentUserEntity. It adds elementsCount
 * to project info, set to 0, and adds sync state, description and parentId to building elements,
 * with every existing element marked Unchanged. Every project's lastProjectSyncTime is reset to
 * the epoch. Finally, issue pictures are moved on disk. That step fetches the Android Context from
 * Koin's root scope, so Koin must be running before this migration runs.
 */
package com.brasano.db.migration

import android.content.Context
import android.os.Environment
import com.brasano.core.model.SyncState
import com.brasano.util.koin
import io.realm.DynamicRealm
import io.realm.FieldAttribute
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter
import java.io.File
import java.util.Date

val migrateFrom08To09 = Migration(8, 9) { realm ->

    realm.schema.get("CurrentUserEntity")!!
        .removeField("companyId")

    realm.schema.get("ProjectInfoEntity")!!
        .addField("elementsCount", Int::class.java, FieldAttribute.REQUIRED)
        .transform { it.setInt("elementsCount", 0) }

    realm.schema.get("BuildingElementEntity")!!
        .addField("syncStateStr", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
        .addField("description", String::class.java)
        .addField("parentId", String::class.java, FieldAttribute.INDEXED)
        .transform { it.setString("syncStateStr", SyncState.Unchanged.name) }

    realm.where("ProjectEntity").findAll().forEach {
        it["lastProjectSyncTime"] = Date(0)
    }

    realm.migrateImages()
}

/**
 * Dots stand in for colons in the time part of the pattern, so the formatted value can be used in
 * a file name.
 */
private val imageFileDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH.mm.ss")

// Moves issue pictures from the old "<projectId>IssuePic" layout into "projects/<projectId>/issues", named by issue id.
private fun DynamicRealm.migrateImages() {
    val koin = koin()
    val externalFilesDirectory = koin.scopeRegistry.rootScope.get<Context>()
        .getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
    where("IssueEntity").findAll().forEach { issue ->
        val issueId: String = issue["id"] as String
        // An issue with no building element, or whose element has no projectId, is skipped, and
        // its pictures stay in the old folder.
        val projectId: String = issue.getObject("buildingElement")?.get("projectId") as String? ?: return@forEach
        val roomNumInternal: String = issue["roomNumInternal"] as String
        // The stored ISO local date-time is reformatted to match the old file name
        // "<roomNumInternal> <yyyy-MM-dd HH.mm.ss>.jpg".
        val creationDateStr: String = LocalDateTime.parse(
            issue["creationDateStr"] as String,
            DateTimeFormatter.ISO_LOCAL_DATE_TIME
        ).format(imageFileDateTimeFormatter)
        val oldPicsDirectory = externalFilesDirectory.resolve("${projectId}IssuePic")
        // The cached copy is moved to issues/cache and the original to issues/upload, and both are
        // renamed to "<issueId>.jpg". An issue with neither file is left alone.
        val cacheImage: File? = oldPicsDirectory.resolve("cache/$roomNumInternal $creationDateStr.jpg")
            .takeIf { it.exists() && it.isFile }

        cacheImage?.let {
            val issuesImagesPath = externalFilesDirectory.resolve("projects/$projectId/issues").resolve("cache")
            issuesImagesPath.mkdirs()
            cacheImage.renameTo(issuesImagesPath.resolve("$issueId.jpg"))
        }

        val originalImage: File? = oldPicsDirectory.resolve("$roomNumInternal $creationDateStr.jpg")
            .takeIf { it.exists() && it.isFile }

        originalImage?.let {
            val issuesImagesPath = externalFilesDirectory.resolve("projects/$projectId/issues").resolve("upload")
            issuesImagesPath.mkdirs()
            originalImage.renameTo(issuesImagesPath.resolve("$issueId.jpg"))
        }
    }
}
