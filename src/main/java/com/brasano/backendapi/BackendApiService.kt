/*
 * Declares the suspend calls the app makes to the backend: login, device ID requests, and reading
 * or writing project data such as building elements, issues, infos, defects, housekeeping tasks,
 * documents, images and footprints. Each call returns its payload wrapped in a Resource. LogLevel
 * ties backend log levels to the integer priorities Android's log uses. An internal extension
 * turns an IssuePriority into the code string the backend expects.
 */
package com.brasano.backendapi

import com.brasano.backendapi.dto.shared.BuildingElementDto
import com.brasano.backendapi.dto.shared.CompanyDto
import com.brasano.backendapi.dto.shared.DeviceIdDto
import com.brasano.backendapi.dto.shared.DocumentDto
import com.brasano.backendapi.dto.shared.ElementsCreationResultDto
import com.brasano.backendapi.dto.shared.FootprintDto
import com.brasano.backendapi.dto.shared.HotelRoomStatusDto
import com.brasano.backendapi.dto.shared.HousekeepingTaskDto
import com.brasano.backendapi.dto.shared.InventoryCategoryDto
import com.brasano.backendapi.dto.shared.IssueDto
import com.brasano.backendapi.dto.shared.IssueUpdateResultDto
import com.brasano.backendapi.dto.shared.ProjectInfoDto
import com.brasano.backendapi.dto.shared.UserCompanyDto
import com.brasano.backendapi.dto.shared.UserDto
import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.CleaningStatus
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssueType
import com.brasano.util.Resource

import java.io.File

import okhttp3.ResponseBody

import org.threeten.bp.LocalDateTime
import com.brasano.core.model.project.IssuePriority

/**
 * Abstraction of the service that communicates with the backend.
 */
interface BackendApiService {
    suspend fun readUserCompanies(): Resource<List<UserCompanyDto>>
    suspend fun readElementCreatorProjectInfos(): Resource<List<ProjectInfoDto>>
    suspend fun readNonRoomBuildingElements(projectId: String): Resource<List<BuildingElementDto>>
    /**
     * Each entry in the result list is nullable.
     */
    suspend fun createNonRoomBuildingElements(projectId: String, elements: List<BuildingElement>): Resource<List<ElementsCreationResultDto?>>
    @Suppress("DeprecatedCallableAddReplaceWith") @Deprecated("use sendImage")
    suspend fun createImageLegacy(projectId: String, fileName: String, b64Data: String): Resource<SendImageResult>
    suspend fun createImage(projectId: String, issueType: IssueType, issueId: String, file: File): Resource<SendImageResult>
    @Suppress("DEPRECATION") @Deprecated("currently broken on server-side")
    suspend fun log(logLevel: LogLevel, message: String): Resource<Unit>
    suspend fun createInfos(projectId: String, issues: List<Issue>): Resource<List<IssueUpdateResultDto>>
    suspend fun updateInfos(projectId: String, issues: List<Issue>): Resource<List<IssueUpdateResultDto>>
    suspend fun readInfoProjectInfos(): Resource<List<ProjectInfoDto>>
    suspend fun readInfos(projectId: String): Resource<List<IssueDto>>
    suspend fun readHousekeepingProjectInfos(): Resource<List<ProjectInfoDto>>
    suspend fun readCompanies(projectId: String): Resource<List<CompanyDto>>
    suspend fun readHotelRoomStatus(projectId: String): Resource<List<HotelRoomStatusDto>>
    /**
     * Tasks are read per cleaner device as well as per project.
     */
    suspend fun readHousekeepingTasks(projectId: String, cleanerDeviceId: String): Resource<List<HousekeepingTaskDto>>
    suspend fun readInventoryCategories(projectId: String): Resource<List<InventoryCategoryDto>>
    @Deprecated("use fetchImage", ReplaceWith("fetchImage"))
    suspend fun readImageLegacy(projectId: String, datetime: String, inventoryCategoryId: String): Resource<ResponseBody?>
    suspend fun readImage(projectId: String, issueType: IssueType, issueId: String): Resource<ResponseBody?>
    suspend fun readRoomsAndBuildingElements(projectId: String): Resource<List<BuildingElementDto>>
    /**
     * sanitizedTime and ventilatedTime default to null, so a caller can send only a new cleaning
     * status.
     */
    suspend fun updateHousekeepingTask(projectId: String, elementGroupId: String, cleaningStatus: CleaningStatus, sanitizedTime: LocalDateTime? = null, ventilatedTime: LocalDateTime? = null): Resource<Unit>
    suspend fun readDocuments(projectId: String): Resource<List<DocumentDto>>
    /**
     * Unlike the image reads, the document body is declared non-null.
     */
    suspend fun readDocument(projectId: String, documentId: String): Resource<ResponseBody>
    suspend fun readQualityProjectInfos(): Resource<List<ProjectInfoDto>>
    suspend fun readTodoProjectInfos(): Resource<List<ProjectInfoDto>>
    suspend fun readDefects(projectId: String): Resource<List<IssueDto>>
    suspend fun createIssues(projectId: String, issues: List<Issue>): Resource<List<IssueUpdateResultDto>>
    suspend fun updateIssues(projectId: String, issues: List<Issue>): Resource<List<IssueUpdateResultDto>>
    suspend fun login(username: String, password: String): Resource<UserDto>
    suspend fun readFootprints(projectId: String): Resource<List<FootprintDto>>
    suspend fun requestDeviceId(projectId: String, guid: String): Resource<DeviceIdDto>

    /**
     * The priorities 2 to 7 match android.util.Log's VERBOSE to ASSERT constants, so a raw Android
     * level converts directly.
     */
    enum class LogLevel(val priority: Int) {
        Verbose(2),
        Debug(3),
        Info(4),
        Warn(5),
        Error(6),
        Assert(7);

        companion object {
            /**
             * Overloads the enum's generated valueOf(String) with an Int form. Any value outside
             * 2..7, such as 1 or 8, throws IllegalStateException through error().
             */
            fun valueOf(androidLogLevel: Int): LogLevel = when (androidLogLevel) {
                2 -> Verbose
                3 -> Debug
                4 -> Info
                5 -> Warn
                6 -> Error
                7 -> Assert
                else -> error("unknown log level: $androidLogLevel")
            }
        }
    }
}

// Maps an issue priority to the code expected by the backend.
internal fun IssuePriority.toBackendCode(): String {
    // The when has no else, so a new IssuePriority value will not compile until it is mapped here.
    // For example, Major is sent as "6" and Unrated as "0".
    return when(this){
        IssuePriority.Minor -> "5"
        IssuePriority.Major -> "6"
        IssuePriority.Unrated -> "0"
    }
}
