/*
 * Declares the Retrofit contract for the backend, where every call goes to the single api.php
 * endpoint and the server routine is picked by the type and function query values fixed in each
 * path. Each suspend method takes key, app_version and android_version query parameters, and their
 * defaults come from lazy values in the companion object. Those values are read from the
 * AppConfiguration in the Koin root scope, so Koin must be started with that object registered
 * before the first call that relies on a default. Structured replies come back wrapped in
 * ResultDto, and file downloads come back as a raw ResponseBody.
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
import com.brasano.backendapi.dto.shared.ResultDto
import com.brasano.backendapi.dto.shared.UserCompanyDto
import com.brasano.backendapi.dto.shared.UserDto
import com.brasano.core.model.AppConfiguration
import com.brasano.core.model.AppFlavor
import com.brasano.util.koin
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime from these annotations, so every path string must
 * be a compile-time constant, which is why only the const withErrorCodeFlag is put into them.
 */
interface RetrofitApiService {

	// ## begin app initialization ##

	@GET("api.php?type=HotelAPI&function=insertDevice$withErrorCodeFlag")
	suspend fun requestDeviceId(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Query("projekt_id") projectId: String, @Query("guid") guid: String
	): ResultDto<DeviceIdDto>

	//  ##  end  app initialization  ##


	// ## begin project types ##

	@GET("api.php?type=ProjektAPI&function=getProjectsForCustomElements$withErrorCodeFlag")
	suspend fun readElementCreatorProjectInfos(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Query("project_type") projectType: String = projectTypeForApp
	): ResultDto<ProjectInfoDto>

	/**
	 * Takes no project or project_type filter, unlike the element-creator and issue-based lookups
	 * around it.
	 */
	@GET("api.php?type=ProjektAPI&function=getDataSets$withErrorCodeFlag")
	suspend fun readHousekeepingProjectInfos(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion
	): ResultDto<ProjectInfoDto>

	/**
	 * Uses the same server function as readQualityProjectInfos and readInfoProjectInfos; the three
	 * differ only in the modul value fixed in the path and, for the quality call, in the HTTP
	 * method.
	 */
	@GET("api.php?type=MangelAPI&function=getAllProjectIssues$withErrorCodeFlag&modul=1")
	suspend fun readTodoProjectInfos(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Query("project_type") projectType: String = projectTypeForApp
	): ResultDto<ProjectInfoDto>

	/**
	 * Sent as POST with no body, so all of its parameters still go out in the query string.
	 */
	@POST("api.php?type=MangelAPI&function=getAllProjectIssues$withErrorCodeFlag&modul=2")
	suspend fun readQualityProjectInfos(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Query("project_type") projectType: String = projectTypeForApp
	): ResultDto<ProjectInfoDto>

	/**
	 * Keep the modul value in the path in step with the server; the result type is the same
	 * ProjectInfoDto as the other two variants.
	 */
	@GET("api.php?type=MangelAPI&function=getAllProjectIssues$withErrorCodeFlag&modul=4")
	suspend fun readInfoProjectInfos(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Query("project_type") projectType: String = projectTypeForApp
	): ResultDto<ProjectInfoDto>

	//  ##  end  project types  ##


	// ## begin (non-)permanent data ##

	@GET("api.php?type=FirmenAPI&function=getMyProjectCompanies$withErrorCodeFlag")
	suspend fun readUserCompanies(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion
	): ResultDto<UserCompanyDto>

	/**
	 * Differs from readUserCompanies by being scoped to one project through projekt_id rather than
	 * to the signed-in key.
	 */
	@GET("api.php?type=FirmenAPI&function=getAllCompaniesByProjektID$withErrorCodeFlag")
	suspend fun readCompanies(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Query("projekt_id") projectId: String
	): ResultDto<CompanyDto>

	/**
	 * Same server function as readRoomsAndBuildingElements, but without with_rooms=true in the
	 * path.
	 */
	@GET("api.php?type=boAPI&function=getElementsForApp$withErrorCodeFlag")
	suspend fun readNonRoomBuildingElements(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Query("projekt_id") projectId: String
	): ResultDto<BuildingElementDto>

	/**
	 * The extra with_rooms=true query value is the only difference from
	 * readNonRoomBuildingElements; both map to BuildingElementDto.
	 */
	@GET("api.php?type=boAPI&function=getElementsForApp&with_rooms=true$withErrorCodeFlag")
	suspend fun readRoomsAndBuildingElements(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Query("projekt_id") projectId: String
	): ResultDto<BuildingElementDto>

	/**
	 * Footprints are fetched per project, like every other call in this block.
	 */
	@GET("api.php?type=boAPI&function=getBoMaps$withErrorCodeFlag")
	suspend fun readFootprints(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Query("projekt_id") projectId: String
	): ResultDto<FootprintDto>

	/**
	 * Sent as POST with no body, so projekt_id still goes in the query string.
	 */
	@POST("api.php?type=HotelAPI&function=getChecklists$withErrorCodeFlag")
	suspend fun readInventoryCategories(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Query("projekt_id") projectId: String
	): ResultDto<InventoryCategoryDto>

	/**
	 * Returns the room status list for one project.
	 */
	@GET("api.php?type=HotelAPI&function=getRoomStatus$withErrorCodeFlag")
	suspend fun readHotelRoomStatus(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Query("projekt_id") projectId: String
	): ResultDto<HotelRoomStatusDto>

	/**
	 * The cleaner id is sent as zrc_cleaner alongside the project id, so the server can limit the
	 * list to that cleaner.
	 */
	@GET("api.php?type=HotelAPI&function=getRoomsForCleaner$withErrorCodeFlag")
	suspend fun readHousekeepingTasks(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Query("projekt_id") projectId: String,
		@Query("zrc_cleaner") cleanerDeviceId: String
	): ResultDto<HousekeepingTaskDto>

	/**
	 * Defects and infos share IssueDto as their result type even though different server routines
	 * produce them.
	 */
	@GET("api.php?type=MangelAPI&function=getIssuesForApps$withErrorCodeFlag")
	suspend fun readDefects(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Query("projekt_id") projectId: String
	): ResultDto<IssueDto>

	/**
	 * Read counterpart of updateInfos.
	 */
	@GET("api.php?type=InfoAPI&function=getInfosForApps$withErrorCodeFlag")
	suspend fun readInfos(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Query("projekt_id") projectId: String
	): ResultDto<IssueDto>

	/**
	 * Returns the raw OkHttp ResponseBody instead of a ResultDto, so the caller must read and
	 * close it to release the connection.
	 */
	@GET("api.php?type=FilesAPI&function=getDocumentById$withErrorCodeFlag")
	suspend fun readDocument(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Query("projekt_id") projectId: String, @Query("doid") documentId: String
	): ResponseBody

	/**
	 * Returns document metadata as ResultDto, while the file content itself comes from
	 * readDocument.
	 */
	@GET("api.php?type=DocumentsAPI&function=getDocumentsByExtension$withErrorCodeFlag")
	suspend fun readDocuments(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Query("projekt_id") projectId: String
	): ResultDto<DocumentDto>

	//  ##  end  (non-)permanent data  ##


	// ## begin data transmission (transmitting data) ##

	@FormUrlEncoded
	@POST("api.php?type=HotelAPI&function=updateRoomStatus$withErrorCodeFlag")
	suspend fun updateHousekeepingTask(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Field("projekt_id") projectId: String, @Field("zrc_baid") elementGroupId: String,
		@Field("zrc_cleaning_status") cleaningStatus: String,
		@Field("sanitized_time") sanitizedTime: String? = null,
		@Field("ventilated_time") ventilatedTime: String? = null
	)

	/**
	 * FormUrlEncoded puts projekt_id and the already serialized data string into the POST body,
	 * while key and version data stay in the query string.
	 */
	@FormUrlEncoded
	@POST("api.php?type=MangelAPI&function=insertDataSet$withErrorCodeFlag")
	suspend fun updateIssues(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Field("projekt_id") projectId: String,
		@Field("quality") data: String
	): ResultDto<IssueUpdateResultDto>

	/**
	 * Same shape as updateIssues, but the payload goes in the info form field and the reply is
	 * also an IssueUpdateResultDto.
	 */
	@FormUrlEncoded
	@POST("api.php?type=InfoAPI&function=insertInfo$withErrorCodeFlag")
	suspend fun updateInfos(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Field("projekt_id") projectId: String,
		@Field("info") data:  String
	): ResultDto<IssueUpdateResultDto>

	/**
	 * The new elements are passed as one pre-built JSON string in the json form field, and the
	 * server's answer is read as ElementsCreationResultDto.
	 */
	@FormUrlEncoded
	@POST("api.php?type=boAPI&function=insertCustomElements$withErrorCodeFlag")
	suspend fun createNonRoomBuildingElements(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Field("projekt_id") projectId: String,
		@Field("json") data: String
	): ResultDto<ElementsCreationResultDto>
	//  ##  end  data transmission (transmitting data)  ##


	// ## begin file transmission ##

	@POST("api.php?type=MangelAPI&function=uploadImage$withErrorCodeFlag")
	suspend fun createDefectImage(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Query("projekt_id") projectId: String, @Query("issue_id") defectId: String,
		@Query("filename") filename: String, @Body body: RequestBody
	)

	/**
	 * Unlike createImageLegacy, the image is sent as the raw request body, and the ids and
	 * filename travel in the query string.
	 */
	@POST("api.php?type=InfoAPI&function=uploadImage$withErrorCodeFlag")
	suspend fun createInfoImage(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Query("projekt_id") projectId: String, @Query("info_id") infoId: String,
		@Query("filename") filename: String, @Body body: RequestBody
	)

	/**
	 * Marked Deprecated, so Kotlin warns at each call site; length defaults to the character count
	 * of the base64 text, not the decoded size, so 4 image bytes give 8 base64 characters and
	 * length=8.
	 */
	@FormUrlEncoded
	@POST("api.php?type=FilesAPI&function=fileUpload$withErrorCodeFlag")
	@Deprecated("use createDefectImage / createInfoImage")
	suspend fun createImageLegacy(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Field("projekt_id") projectId: String, @Field("filename") fileName: String,
		@Field("b64file") b64Data: String, @Field("length") length: Int = b64Data.length,
		@Field("foldername") folderName: String = "Quality", @Field("description") description: String = "",
		@Field("class") imageClass: String = "cl"
	)

	/**
	 * The bare resize flag in the path is sent with no value, and the image comes back as a raw
	 * ResponseBody that the caller must close.
	 */
	@GET("api.php?type=MangelAPI&function=downloadImage&resize$withErrorCodeFlag")
	suspend fun readDefectImage(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Query("projekt_id") projectId: String, @Query("issue_id") defectId: String
	): ResponseBody

	/**
	 * Mirrors readDefectImage, keyed by info_id instead of issue_id.
	 */
	@GET("api.php?type=InfoAPI&function=downloadImage&resize$withErrorCodeFlag")
	suspend fun readInfoImage(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Query("projekt_id") projectId: String, @Query("info_id") infoId: String
	): ResponseBody

	/**
	 * Finds the image by datetime and defaults_id instead of an issue or info id.
	 */
	@GET("api.php?type=FilesAPI&function=getMangelImageByDateTime&resize$withErrorCodeFlag")
	@Deprecated("use readDefectImage / readInfoImage")
	suspend fun readImageLegacy(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Query("projekt_id") projectId: String, @Query("datetime") datetime: String,
		@Query("defaults_id") defaultsId: String
	): ResponseBody

	//  ##  end  file transmission  ##


	// ## begin logging ##

	@FormUrlEncoded
	@POST("api.php?type=InternAPI&function=appLog$withErrorCodeFlag")
	@Deprecated("currently broken on server-side")
	suspend fun log(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Field("level") logLevel: String, @Field("message") message: String
	)
	//  ##  end  logging  ##


	// ## begin security / login ##

	@FormUrlEncoded
	@POST("api.php?type=LoginAPI&function=login$withErrorCodeFlag")
	suspend fun login(
		@Query("key") key: String = appKey, @Query("app_version") version: String = appVersion,
		@Query("android_version") osVersion: String = androidVersion,
		@Field("login") username: String, @Field("pw") password: String
	): ResultDto<UserDto>
	//  ##  end  security / login  ##


	companion object {
		// Appended to every path in this interface so that each server call gets error_code=true,
		// and it must stay const to be allowed inside annotation arguments.
		private const val withErrorCodeFlag = "&error_code=true"


		// ## begin app initialization ##

		// server-side project type of the current app flavor
		private val projectTypeForApp: String by lazy {
			// The when has no else branch, so adding a value to AppFlavor stops this from
			// compiling until a project type is mapped for it.
			when (koin().scopeRegistry.rootScope.get<AppConfiguration>().flavor) {
				// A hotel build sends this value as project_type in the project-info calls.
				AppFlavor.Hotel        -> "2"
				// A construction build sends this value instead.
				AppFlavor.Construction -> "3"
			}
		}

		// Like the other lazy values here, it is read from Koin on first access and then cached,
		// so later changes to AppConfiguration are not picked up by requests.
		private val appKey: String by lazy {
			// Sent as the key query parameter on every request that keeps its default.
			koin().scopeRegistry.rootScope.get<AppConfiguration>().serverAppKey
		}

		// Joins flavor, version name and version code; for example flavor Hotel, versionName 1.2
		// and versionCode 12 give "Hotel 1.2 (12)".
		private val appVersion: String by lazy {
			// Fetched once into a local so that all three fields come from the same
			// AppConfiguration instance.
			val appConfig = koin().scopeRegistry.rootScope.get<AppConfiguration>()
			"${appConfig.flavor.name} ${appConfig.versionName} (${appConfig.versionCode})"
		}

		// Sent as android_version on every request.
		private val androidVersion: String by lazy {
			// toString is applied because the query parameter is typed String, whatever type
			// osVersion has in AppConfiguration.
			koin().scopeRegistry.rootScope.get<AppConfiguration>().osVersion.toString()
		}
		//  ##  end  app initialization  ##
	}
}
