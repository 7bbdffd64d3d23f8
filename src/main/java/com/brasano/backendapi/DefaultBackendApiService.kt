/*
 * Implements BackendApiService by running each RetrofitApiService request through callBackend,
 * which checks connectivity and turns IOException and HttpException into Resource failures, and
 * then reshaping the ResultDto payload into a list, a single value or null. Write operations first
 * serialize domain objects (building elements, issues) into one JSON object whose keys are
 * consecutive index strings starting at "0", and send it as a string. The class keeps no mutable
 * state of its own; it reads the app flavor from AppConfiguration, connectivity from
 * ConnectivityService and the current user from UserDao at call time. A few backend HTTP codes are
 * mapped to successes: a missing image and an image that already exists.
 */
package com.brasano.backendapi

import android.webkit.MimeTypeMap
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
import com.brasano.backendapi.dto.shared.ResultDto
import com.brasano.backendapi.dto.shared.UserCompanyDto
import com.brasano.backendapi.dto.shared.UserDto
import com.brasano.core.model.AppConfiguration
import com.brasano.core.model.AppFlavor
import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.CleaningStatus
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssueState
import com.brasano.core.model.project.IssueType
import com.brasano.core.model.util.dateTimeFormatter
import com.brasano.db.dao.UserDao
import com.brasano.util.Resource
import com.brasano.util.cast
import com.brasano.util.invertYCoordinate
import com.github.salomonbrys.kotson.jsonObject
import com.github.salomonbrys.kotson.toJson
import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import org.threeten.bp.LocalDateTime
import retrofit2.HttpException
import timber.log.Timber

/**
 * Every public method returns a Resource instead of throwing for network or HTTP errors; the
 * exceptions that still escape are the room check in createNonRoomBuildingElements and any
 * exception callBackend does not map.
 */
class DefaultBackendApiService(
    private val configuration: AppConfiguration,
    private val connectivityService: ConnectivityService,
    private val retrofitApiService: RetrofitApiService,
    private val userDao: UserDao,
) : BackendApiService {

    /**
     * Looked up on every call rather than stored, so issue creation uses whichever user UserDao
     * reports as current at request time; a null result makes doCreateIssues stop with Cancelled.
     */
    private fun getUser() = userDao.currentUser()

    /**
     * Succeeds only with the first entry of the returned values; a null or empty list becomes
     * UnexpectedResponse carrying the whole DTO text, and a failure from callBackend is re-typed
     * with cast so it fits the UserDto result.
     */
    override suspend fun login(username: String, password: String): Resource<UserDto> {
        return callBackend {
            retrofitApiService.login(username = username, password = password)
        }.let {
            when (it) {
                is Resource.Success -> {
                    val user = it.data.values?.firstOrNull()
                    if (user != null) {
                        Resource.Success(user)
                    } else {
                        Resource.Failure.Server.UnexpectedResponse("unexpected results: ${it.data}")
                    }
                }
                is Resource.Failure -> it.cast()
            }
        }
    }

    override suspend fun readQualityProjectInfos(): Resource<List<ProjectInfoDto>> {
        return readProjectInfos { retrofitApiService.readQualityProjectInfos() }
    }

    /**
     * The flavor switch runs inside the lambda passed to readProjectInfos, so the filtering
     * happens only after a successful request and a null values list still reaches the
     * UnexpectedResponse check.
     */
    override suspend fun readTodoProjectInfos(): Resource<List<ProjectInfoDto>> {
        return readProjectInfos {
            val projectInfos = retrofitApiService.readTodoProjectInfos()

            // split apps by code depending on required logic
            when (configuration.flavor) {
                AppFlavor.Construction -> projectInfos
                // A project is kept only if defectCount parses as an integer above zero; "3" is
                // kept, while "0", null or a non-numeric text all count as 0 and are dropped.
                AppFlavor.Hotel -> projectInfos.copy(values = projectInfos.values?.filter { (it.defectCount?.toIntOrNull() ?: 0) > 0 })
            }
        }
    }

    override suspend fun readInfoProjectInfos(): Resource<List<ProjectInfoDto>> {
        return readProjectInfos { retrofitApiService.readInfoProjectInfos() }
    }

    override suspend fun readElementCreatorProjectInfos(): Resource<List<ProjectInfoDto>> {
        return readProjectInfos { retrofitApiService.readElementCreatorProjectInfos() }
    }

    /**
     * Shared by all project info reads. Unlike the element and issue reads, which fall back to an
     * empty list, a null values list here is reported as UnexpectedResponse, so callers can tell
     * an empty answer from a malformed one.
     */
    private suspend fun readProjectInfos(call: suspend () -> ResultDto<ProjectInfoDto>): Resource<List<ProjectInfoDto>> {
        return callBackend {
            call()
        }.let {
            when (it) {
                is Resource.Success -> {
                    val data = it.data.values
                    if (data != null) {
                        Resource.Success(data)
                    } else {
                        Resource.Failure.Server.UnexpectedResponse("unexpected results: ${it.data}")
                    }
                }
                is Resource.Failure -> it.cast()
            }
        }
    }

    /**
     * Rooms and building elements arrive in one list whose order is kept as drawing order.
     */
    override suspend fun readRoomsAndBuildingElements(projectId: String): Resource<List<BuildingElementDto>> {
        return callBackend {
            retrofitApiService.readRoomsAndBuildingElements(projectId = projectId)
        }.let {
            when (it) {
                is Resource.Success -> {
                    val values = it.data.values.orEmpty()
                    // Mutates each DTO so zIndex equals its position in the response; with three
                    // elements the last one gets zIndex 2. A null values list yields an empty
                    // success.
                    values.forEachIndexed { index, dto ->
                        dto.zIndex = index
                    }
                    Resource.Success(values)
                }
                is Resource.Failure -> it.cast()
            }
        }
    }

    override suspend fun readNonRoomBuildingElements(projectId: String): Resource<List<BuildingElementDto>> {
        return callBackend {
            retrofitApiService.readNonRoomBuildingElements(projectId = projectId)
        }.let {
            when (it) {
                is Resource.Success -> {
                    Resource.Success(it.data.values.orEmpty())
                }
                is Resource.Failure -> it.cast()
            }
        }
    }

    /**
     * Sends only non-room elements and returns one result per backend entry, with null where the
     * backend assigned no id.
     */
    override suspend fun createNonRoomBuildingElements(
        projectId: String,
        elements: List<BuildingElement>
    ): Resource<List<ElementsCreationResultDto?>> {
        // An empty list returns at once with no request and no room check.
        if (elements.isEmpty()) return Resource.Success(emptyList())
        // rooms must never be sent to the backend
        for (element in elements) {
            // Validation happens before any JSON is built or sent, and the exception propagates to
            // the caller instead of becoming a Resource.Failure.
            if (element.isRoom) {
                throw IllegalArgumentException("Attempted to send room to backend: ID ${element.id}")
            }
        }
        // Builds {"0": {...}, "1": {...}, ...} in list order; for three elements the keys are "0",
        // "1" and "2", because the tail uses index + 1 after dropping the first element. A null
        // description is sent as an empty string.
        val json = jsonObject(
            "0" to jsonObject(
                "uuid" to elements[0].id,
                "coord" to elements[0].geometry,
                "beparent" to elements[0].parentId,
                "betyp" to elements[0].type.code(),
                "bsid" to elements[0].floorId,
                "bedescription" to (elements[0].description ?: ""),
            ),
            *(elements.drop(1).mapIndexed { index, element ->
                (index + 1).toString() to jsonObject(
                    "uuid" to element.id,
                    "coord" to element.geometry,
                    "beparent" to element.parentId,
                    "betyp" to element.type.code(),
                    "bsid" to element.floorId,
                    "bedescription" to (element.description ?: ""),
                )
            }.toTypedArray())
        )
        return callBackend {
            retrofitApiService.createNonRoomBuildingElements(
                projectId = projectId,
                data = json.toString()
            )
        }.let {
            when (it) {
                is Resource.Success -> {
                    // Results are sorted with ElementsCreationResultComparator, then any entry
                    // with beid or bgid equal to "0" is logged and replaced by null, so the list
                    // length matches the response while the failed entries stay visible as nulls.
                    // A null values list gives an empty success.
                    val resultValues = it.data.values
                        ?.sortedWith(ElementsCreationResultComparator())
                        // explicitly set null for results the backend did not assign ids to
                        ?.map { result ->
                            if (result.beid == "0" || result.bgid == "0") {
                                Timber.e("Got beid=0 or bgid=0 for the following building element creation, indicates backend problem: $result")
                                null
                            } else {
                                result
                            }
                        }
                    Resource.Success(resultValues ?: emptyList())
                }
                is Resource.Failure -> it.cast()
            }
        }
    }

    /**
     * Like readInfos below, a null values list is treated as no issues rather than as an error.
     */
    override suspend fun readDefects(projectId: String): Resource<List<IssueDto>> {
        return callBackend {
            retrofitApiService.readDefects(projectId = projectId)
        }.let {
            when (it) {
                is Resource.Success -> Resource.Success(it.data.values.orEmpty())
                is Resource.Failure -> it.cast()
            }
        }
    }

    override suspend fun readInfos(projectId: String): Resource<List<IssueDto>> {
        return callBackend {
            retrofitApiService.readInfos(projectId = projectId)
        }.let {
            when (it) {
                is Resource.Success -> Resource.Success(it.data.values.orEmpty())
                is Resource.Failure -> it.cast()
            }
        }
    }

    /**
     * Defects and infos share one builder; the type decides the endpoint and whether a priority
     * status is sent.
     */
    override suspend fun createIssues(projectId: String, issues: List<Issue>): Resource<List<IssueUpdateResultDto>> {
        return doCreateIssues(projectId = projectId, issues = issues, type = IssueType.Defect)
    }

    /**
     * Returns the backend results sorted with IssueUpdateResultComparator. If no current user
     * exists, the method returns Cancelled before any request is made, because the elvis return
     * inside the JSON builders (including the inline mapIndexed lambda) exits the whole function.
     */
    private suspend fun doCreateIssues(
        projectId: String, issues: List<Issue>, type: IssueType
    ): Resource<List<IssueUpdateResultDto>> {
        // An empty list skips the request and the user lookup.
        if (issues.isEmpty()) return Resource.Success(emptyList())
        // "id_extern" joins buildingElementNrInternal, a space, the inventory category id (empty
        // if null) and the formatted creation date with no separator, e.g. element 12 and category
        // "7" give "12 7" followed by the date text. Missing coords are sent as "0.0,0.0",
        // otherwise coords have their Y coordinate inverted.
        val json = jsonObject(
            "0" to jsonObject(
                "id_extern" to (issues[0].buildingElementNrInternal.toString() + " " + (issues[0].inventoryCategoryBackendId ?: "") + dateTimeFormatter.format(
                    issues[0].creationDate
                )),
                "datum_erstellung" to dateTimeFormatter.format(issues[0].creationDate),
                "erfasser" to (getUser()?.id ?: return Resource.Failure.Cancelled()),
                "objekt_id" to issues[0].buildingElementId,
                "coord" to (issues[0].coords?.invertYCoordinate() ?: "0.0,0.0"),
                "beschreibung" to (issues[0].description ?: ""),
                "comment" to (issues[0].comment ?: ""),
            ).also {
                // A state date is sent only when stateChangeDate is set and the state is Released,
                // Rejected or Completed; each of these three uses its own key, and any other state
                // adds nothing.
                val statusDate = issues[0].stateChangeDate
                if (statusDate != null) {
                    val dateStr = dateTimeFormatter.format(statusDate).toJson()
                    when (issues[0].state) {
                        IssueState.Released -> it.add("freigemeldet", dateStr)
                        IssueState.Rejected -> it.add("abgelehnt", dateStr)
                        IssueState.Completed -> it.add("erledigt", dateStr)
                        else -> {
                        }
                    }
                }
                // Only defects carry a priority status; infos send no "status" key at all.
                when (type) {
                    IssueType.Defect -> it.add("status", issues[0].priority.toBackendCode().toJson())
                    IssueType.Info -> Unit
                }
                // Optional fields are added only when present, so the backend never receives
                // explicit nulls for "defaults_id" or "ve_id".
                issues[0].inventoryCategoryBackendId?.let { invId ->
                    it.add("defaults_id", invId.toJson())
                }
                issues[0].assignedCompanyId?.let { id ->
                    it.add("ve_id", id.toJson())
                }
            },
            *(issues.drop(1).mapIndexed { index, issue ->
                (index + 1).toString() to jsonObject(
                    "id_extern" to (issue.buildingElementNrInternal.toString() + " " + (issue.inventoryCategoryBackendId
                        ?: "") + dateTimeFormatter.format(issue.creationDate)),
                    "datum_erstellung" to dateTimeFormatter.format(issue.creationDate),
                    "erfasser" to (getUser()?.id ?: return Resource.Failure.Cancelled()),
                    "objekt_id" to issue.buildingElementId,
                    "coord" to (issue.coords?.invertYCoordinate() ?: "0.0,0.0"),
                    "beschreibung" to (issue.description ?: ""),
                    "comment" to (issue.comment ?: ""),
                ).also {
                    // The same state date rules as for entry "0" apply to every further issue.
                    val statusDate = issue.stateChangeDate
                    if (statusDate != null) {
                        val dateStr = dateTimeFormatter.format(statusDate).toJson()
                        when (issue.state) {
                            IssueState.Released -> it.add("freigemeldet", dateStr)
                            IssueState.Rejected -> it.add("abgelehnt", dateStr)
                            IssueState.Completed -> it.add("erledigt", dateStr)
                            else -> {
                            }
                        }
                    }
                    when (type) {
                        IssueType.Defect -> it.add("status", issue.priority.toBackendCode().toJson())
                        IssueType.Info -> Unit
                    }
                    issue.inventoryCategoryBackendId?.let { invId ->
                        it.add("defaults_id", invId.toJson())
                    }
                    issue.assignedCompanyId?.let { vendorId ->
                        it.add("ve_id", vendorId.toJson())
                    }
                }
            }.toTypedArray())
        )
        // Creation uses the same update endpoints as doUpdateIssues; only the JSON fields differ.
        return callBackend {
            when (type) {
                IssueType.Defect -> retrofitApiService.updateIssues(projectId = projectId, data = json.toString())
                IssueType.Info -> retrofitApiService.updateInfos(projectId = projectId, data = json.toString())
            }
        }.let {
            // Sorting here makes the result order independent of the order the backend returns.
            when (it) {
                is Resource.Success -> Resource.Success(it.data.values.orEmpty().sortedWith(IssueUpdateResultComparator()))
                is Resource.Failure -> it.cast()
            }
        }
    }

    override suspend fun createInfos(projectId: String, issues: List<Issue>): Resource<List<IssueUpdateResultDto>> {
        return doCreateIssues(projectId = projectId, issues = issues, type = IssueType.Info)
    }

    override suspend fun updateIssues(projectId: String, issues: List<Issue>): Resource<List<IssueUpdateResultDto>> {
        return doUpdateIssues(projectId = projectId, issues = issues, type = IssueType.Defect)
    }

    /**
     * Sends changes for issues that already exist on the backend, identified by backendId;
     * creation-only fields such as "id_extern", "erfasser", "objekt_id" and "defaults_id" are not
     * sent.
     */
    private suspend fun doUpdateIssues(
        projectId: String,
        issues: List<Issue>,
        type: IssueType
    ): Resource<List<IssueUpdateResultDto>> {
        // An empty list returns an empty success without contacting the backend.
        if (issues.isEmpty()) return Resource.Success(emptyList())
        // Same index-keyed layout as the create payload: "0" for the first issue, then "1", "2"
        // and so on in list order.
        val json = jsonObject(
            "0" to jsonObject(
                "id" to issues[0].backendId,
                "coord" to (issues[0].coords?.invertYCoordinate() ?: "0.0,0.0"),
                "beschreibung" to (issues[0].description ?: ""),
                "comment" to (issues[0].comment ?: ""),
            ).also {
                val statusDate = issues[0].stateChangeDate
                if (statusDate != null) {
                    val dateStr = dateTimeFormatter.format(statusDate).toJson()
                    when (issues[0].state) {
                        IssueState.Released -> it.add("freigemeldet", dateStr)
                        IssueState.Rejected -> it.add("abgelehnt", dateStr)
                        IssueState.Completed -> it.add("erledigt", dateStr)
                        else -> {
                        }
                    }
                }
                // As on creation, only defects get a "status" entry derived from priority.
                when (type) {
                    IssueType.Defect -> it.add("status", issues[0].priority.toBackendCode().toJson())
                    IssueType.Info -> Unit
                }
                issues[0].assignedCompanyId?.let { vendorId ->
                    it.add("ve_id", vendorId.toJson())
                }
            },
            *(issues.drop(1).mapIndexed { index, issue ->
                (index + 1).toString() to jsonObject(
                    "id" to issue.backendId,
                    "coord" to (issue.coords?.invertYCoordinate() ?: "0.0,0.0"),
                    "beschreibung" to (issue.description ?: ""),
                    "comment" to (issue.comment ?: ""),
                ).also {
                    val statusDate = issue.stateChangeDate
                    if (statusDate != null) {
                        val dateStr = dateTimeFormatter.format(statusDate).toJson()
                        when (issue.state) {
                            IssueState.Released -> it.add("freigemeldet", dateStr)
                            IssueState.Rejected -> it.add("abgelehnt", dateStr)
                            IssueState.Completed -> it.add("erledigt", dateStr)
                            else -> {
                            }
                        }
                    }
                    when (type) {
                        IssueType.Defect -> it.add("status", issue.priority.toBackendCode().toJson())
                        IssueType.Info -> Unit
                    }
                    issue.assignedCompanyId?.let { id ->
                        it.add("ve_id", id.toJson())
                    }
                }
            }.toTypedArray())
        )
        // Defects and infos are sent to different endpoints with the same JSON string.
        return callBackend {
            when (type) {
                IssueType.Defect -> retrofitApiService.updateIssues(projectId = projectId, data = json.toString())
                IssueType.Info -> retrofitApiService.updateInfos(projectId = projectId, data = json.toString())
            }
        }.let {
            // Unlike doCreateIssues, the results are returned in the order the backend sent them.
            when (it) {
                is Resource.Success -> {
                    Resource.Success(it.data.values.orEmpty())
                }
                is Resource.Failure -> it.cast()
            }
        }
    }

    override suspend fun updateInfos(projectId: String, issues: List<Issue>): Resource<List<IssueUpdateResultDto>> {
        return doUpdateIssues(projectId = projectId, issues = issues, type = IssueType.Info)
    }

    /**
     * Returns the image body, or a success holding null when the backend answers with
     * HTTP_CODE_NOT_EXISTS.
     */
    override suspend fun readImage(
        projectId: String,
        issueType: IssueType,
        issueId: String
    ): Resource<ResponseBody?> {
        return callBackend {
            when (issueType) {
                IssueType.Defect -> retrofitApiService.readDefectImage(projectId = projectId, defectId = issueId)
                IssueType.Info -> retrofitApiService.readInfoImage(projectId = projectId, infoId = issueId)
            }
        }.let {
            when {
                // This branch must come before the general Failure branch, because an Http failure
                // is also a Failure and would otherwise be passed on as an error.
                it is Resource.Failure.Server.Http && it.code == HTTP_CODE_NOT_EXISTS ->
                    // explicitly return `null` on 481, this is the image not found case
                    Resource.Success(null)
                it is Resource.Success ->
                    Resource.Success(it.data)
                it is Resource.Failure ->
                    it.cast()
                else -> throw AssertionError()
            }
        }
    }

    /**
     * Same not-found handling as readImage, but the image is addressed by datetime and inventory
     * category instead of an issue id.
     */
    @Deprecated("use fetchImage", ReplaceWith("fetchImage"))
    override suspend fun readImageLegacy(
        projectId: String,
        datetime: String,
        inventoryCategoryId: String
    ): Resource<ResponseBody?> {
        return callBackend {
            retrofitApiService.readImageLegacy(
                projectId = projectId,
                datetime = datetime,
                defaultsId = inventoryCategoryId
            )
        }.let {
            when {
                it is Resource.Failure.Server.Http && it.code == HTTP_CODE_NOT_EXISTS ->
                    // explicitly return `null` on 481, this is the image not found case
                    Resource.Success(null)
                it is Resource.Success ->
                    Resource.Success(it.data)
                it is Resource.Failure ->
                    it.cast()
                else -> throw AssertionError()
            }
        }
    }

    /**
     * Uploads a file as the image of a defect or an info and reports OK or AlreadyExists.
     */
    override suspend fun createImage(
        projectId: String,
        issueType: IssueType,
        issueId: String,
        file: File
    ): Resource<SendImageResult> {
        return callBackend {
            // The MIME type comes only from the file extension; an unknown extension gives null
            // and the body is sent without a media type.
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
            val mediaType = mime?.toMediaType()
            // The body is built inside callBackend, so nothing is prepared when offline, and an
            // IOException while the file is read for sending is reported as a Network failure.
            val requestBody = file.asRequestBody(mediaType)
            when (issueType) {
                IssueType.Defect -> retrofitApiService.createDefectImage(
                    projectId = projectId, defectId = issueId, filename = file.name, body = requestBody
                )
                IssueType.Info -> retrofitApiService.createInfoImage(
                    projectId = projectId, infoId = issueId, filename = file.name, body = requestBody
                )
            }
            // the response body is not needed; only the code
            Unit
        }.let {
            when {
                it is Resource.Success ->
                    Resource.Success(SendImageResult.OK)
                // Checked after Success but before the general Failure branch, so
                // HTTP_CODE_ALREADY_EXISTS turns into a success instead of an error.
                it is Resource.Failure.Server.Http && it.code == HTTP_CODE_ALREADY_EXISTS ->
                    // explicitly report already exists as not an error
                    Resource.Success(SendImageResult.AlreadyExists)
                it is Resource.Failure ->
                    it.cast()
                else -> throw AssertionError()
            }
        }
    }

    /**
     * Same result mapping as createImage, with the image passed as base64 text under a file name.
     */
    @Deprecated("use sendImage", ReplaceWith("sendImage"))
    override suspend fun createImageLegacy(projectId: String, fileName: String, b64Data: String): Resource<SendImageResult> {
        return callBackend {
            retrofitApiService.createImageLegacy(projectId = projectId, fileName = fileName, b64Data = b64Data)
        }.let {
            when {
                it is Resource.Success ->
                    Resource.Success(SendImageResult.OK)
                it is Resource.Failure.Server.Http && it.code == HTTP_CODE_ALREADY_EXISTS ->
                    // explicitly report already exists as not an error
                    Resource.Success(SendImageResult.AlreadyExists)
                it is Resource.Failure ->
                    it.cast()
                else -> throw AssertionError()
            }
        }
    }

    /**
     * Company lists fall back to an empty list when values is null.
     */
    override suspend fun readUserCompanies(): Resource<List<UserCompanyDto>> {
        return callBackend {
            retrofitApiService.readUserCompanies()
        }.let {
            when (it) {
                is Resource.Success ->
                    Resource.Success(it.data.values.orEmpty())
                is Resource.Failure ->
                    it.cast()
            }
        }
    }

    override suspend fun readCompanies(projectId: String): Resource<List<CompanyDto>> {
        return callBackend {
            retrofitApiService.readCompanies(projectId = projectId)
        }.let {
            when (it) {
                is Resource.Success ->
                    Resource.Success(it.data.values.orEmpty())
                is Resource.Failure ->
                    it.cast()
            }
        }
    }

    /**
     * Like the other project info reads, a null values list after filtering still becomes
     * UnexpectedResponse.
     */
    override suspend fun readHousekeepingProjectInfos(): Resource<List<ProjectInfoDto>> {
        return readProjectInfos {
            // Only entries whose module equals MODULE_CODE_HOTEL are kept; entries with any other
            // or a null module are dropped.
            val tmp = retrofitApiService.readHousekeepingProjectInfos()
            // only projects of the hotel module are kept
            tmp.copy(values = tmp.values?.filter { it.module == MODULE_CODE_HOTEL })
        }
    }

    /**
     * Uses the first returned entry as the device id result; null or empty values become
     * UnexpectedResponse.
     */
    override suspend fun requestDeviceId(projectId: String, guid: String): Resource<DeviceIdDto> {
        return callBackend {
            retrofitApiService.requestDeviceId(projectId = projectId, guid = guid)
        }.let {
            when (it) {
                is Resource.Success -> {
                    val user = it.data.values?.firstOrNull()
                    if (user != null) {
                        Resource.Success(user)
                    } else {
                        Resource.Failure.Server.UnexpectedResponse("unexpected results: ${it.data}")
                    }
                }
                is Resource.Failure -> it.cast()
            }
        }
    }

    override suspend fun readInventoryCategories(projectId: String): Resource<List<InventoryCategoryDto>> {
        return callBackend {
            retrofitApiService.readInventoryCategories(projectId = projectId)
        }.let {
            when (it) {
                is Resource.Success ->
                    Resource.Success(it.data.values.orEmpty())
                is Resource.Failure ->
                    it.cast()
            }
        }
    }

    override suspend fun readHotelRoomStatus(projectId: String): Resource<List<HotelRoomStatusDto>> {
        return callBackend {
            retrofitApiService.readHotelRoomStatus(projectId = projectId)
        }.let {
            when (it) {
                is Resource.Success ->
                    Resource.Success(it.data.values.orEmpty())
                is Resource.Failure ->
                    it.cast()
            }
        }
    }

    override suspend fun readHousekeepingTasks(projectId: String, cleanerDeviceId: String): Resource<List<HousekeepingTaskDto>> {
        return callBackend {
            retrofitApiService.readHousekeepingTasks(projectId = projectId, cleanerDeviceId = cleanerDeviceId)
        }.let {
            when (it) {
                is Resource.Success ->
                    Resource.Success(it.data.values.orEmpty())
                is Resource.Failure ->
                    it.cast()
            }
        }
    }

    /**
     * Reports a cleaning status change and the optional sanitized and ventilated times for one
     * element group.
     */
    override suspend fun updateHousekeepingTask(
        projectId: String,
        elementGroupId: String,
        cleaningStatus: CleaningStatus,
        sanitizedTime: LocalDateTime?,
        ventilatedTime: LocalDateTime?
    ): Resource<Unit> {
        return callBackend {
            // Times are formatted with the shared dateTimeFormatter and passed as null when
            // absent.
            retrofitApiService.updateHousekeepingTask(
                projectId = projectId,
                elementGroupId = elementGroupId,
                cleaningStatus = cleaningStatus.code,
                sanitizedTime = sanitizedTime?.let { dateTimeFormatter.format(it) },
                ventilatedTime = ventilatedTime?.let { dateTimeFormatter.format(it) },
            )
            // The response is discarded so that success means only that the request completed
            // without a mapped error.
            Unit
        }
    }

    override suspend fun readFootprints(projectId: String): Resource<List<FootprintDto>> {
        return callBackend {
            retrofitApiService.readFootprints(projectId = projectId)
        }.let {
            when (it) {
                is Resource.Success ->
                    Resource.Success(it.data.values.orEmpty())
                is Resource.Failure ->
                    it.cast()
            }
        }
    }

    override suspend fun readDocuments(projectId: String): Resource<List<DocumentDto>> {
        return callBackend {
            retrofitApiService.readDocuments(projectId = projectId)
        }.let {
            when (it) {
                is Resource.Success ->
                    Resource.Success(it.data.values.orEmpty())
                is Resource.Failure ->
                    it.cast()
            }
        }
    }

    /**
     * The document body is passed through unchanged, so a success always holds the raw
     * ResponseBody for the caller.
     */
    override suspend fun readDocument(projectId: String, documentId: String): Resource<ResponseBody> {
        return callBackend {
            retrofitApiService.readDocument(projectId = projectId, documentId = documentId)
        }
    }

    /**
     * The log level is sent as the text of its numeric priority.
     */
    @Deprecated(message = "currently broken on server-side")
    override suspend fun log(logLevel: BackendApiService.LogLevel, message: String): Resource<Unit> {
        return callBackend {
            retrofitApiService.log(logLevel = logLevel.priority.toString(), message = message)
        }
    }

    /**
     * Being inline lets the lambda call suspend functions of RetrofitApiService. Offline returns
     * Network() without attempting the request.
     */
    private suspend inline fun <T> callBackend(call: () -> T): Resource<T> {
        if (!connectivityService.isConnected()) {
            return Resource.Failure.Network()
        }
        // Only IOException and HttpException are mapped; every other exception, including
        // coroutine cancellation, is rethrown unchanged.
        return try {
            Resource.Success(call())
        } catch (e: Exception) {
            // HttpException keeps its status code and message in Server.Http so callers such as
            // readImage and createImage can match specific codes.
            when (e) {
                is IOException -> Resource.Failure.Network(e)
                is HttpException -> Resource.Failure.Server.Http(e.code(), e.message(), e)
                else -> throw e
            }
        }
    }

    /**
     * Backend-specific HTTP codes and the module code used for filtering housekeeping projects.
     */
    companion object {
        private const val HTTP_CODE_ALREADY_EXISTS = 483
        private const val HTTP_CODE_NOT_EXISTS = 481
        private const val MODULE_CODE_HOTEL = "2"
    }

}
