/*
 * Converts between the core domain models and the database entities in both directions, one
 * extension function per direction and type. A project is stored as a flat list of building
 * elements and rebuilt on reading into a tree of building parts, floors and elements, keyed by
 * their ids. Issue entities hold links to element, company and category entities that the caller
 * has to supply when writing. Entity fields that can be missing turn image jobs into null, and the
 * user password is never stored, so it has to be passed back in when reading.
 */
package com.brasano.db.mapper

import com.brasano.core.model.Rectangle
import com.brasano.core.model.footprint.Document
import com.brasano.core.model.footprint.Footprint
import com.brasano.core.model.hotel.HousekeepingTask
import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.BuildingPart
import com.brasano.core.model.project.Company
import com.brasano.core.model.project.ElementCounts
import com.brasano.core.model.project.Floor
import com.brasano.core.model.project.HotelRoomUnitStatus
import com.brasano.core.model.project.InventoryCategory
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.Module
import com.brasano.core.model.project.Person
import com.brasano.core.model.project.Project
import com.brasano.core.model.project.ProjectInfo
import com.brasano.core.model.project.UserCompany
import com.brasano.core.model.sync.ImageDownloadJob
import com.brasano.core.model.sync.ImageUploadJob
import com.brasano.core.model.user.Credentials
import com.brasano.core.model.user.User
import com.brasano.db.entity.BuildingElementEntity
import com.brasano.db.entity.CompanyEntity
import com.brasano.db.entity.CurrentUserCompanyEntity
import com.brasano.db.entity.CurrentUserEntity
import com.brasano.db.entity.DocumentEntity
import com.brasano.db.entity.FootprintEntity
import com.brasano.db.entity.ImageDownloadJobEntity
import com.brasano.db.entity.ImageUploadJobEntity
import com.brasano.db.entity.InventoryCategoryEntity
import com.brasano.db.entity.IssueEntity
import com.brasano.db.entity.ModuleEntity
import com.brasano.db.entity.ProjectEntity
import com.brasano.db.entity.ProjectInfoEntity
import com.brasano.db.entity.hotel.HotelRoomUnitStatusEntity
import com.brasano.db.entity.hotel.HousekeepingTaskEntity

import io.realm.RealmList

/**
 * Converts the module by constant name with valueOf, so both enums must declare the same names; a
 * name missing on the model side throws IllegalArgumentException. The flat count columns are
 * gathered into one ElementCounts value.
 */
fun ProjectInfoEntity.toModel() = ProjectInfo(
    module = Module.valueOf(module.name),
    id = projectId,
    name = name,
    elementCounts = ElementCounts(
        elements = elementsCount,
        minorIssues = minorIssuesCount,
        majorIssues = majorIssuesCount,
        releasedIssues = releasedIssuesCount,
        infos = infoIssuesCount,
    ),
    featureToggleSanitization = featureToggleSanitization,
    featureToggleVentilation = featureToggleVentilation,
)

/**
 * Mirrors ProjectInfoEntity.toModel and also converts the module by name with valueOf, so the same
 * rule on matching enum names applies here.
 */
fun ProjectInfo.toEntity() = ProjectInfoEntity(
    module = ModuleEntity.valueOf(module.name),
    projectId = id,
    name = name,
    elementsCount = elementCounts.elements,
    minorIssuesCount = elementCounts.minorIssues,
    majorIssuesCount = elementCounts.majorIssues,
    releasedIssuesCount = elementCounts.releasedIssues,
    infoIssuesCount = elementCounts.infos,
    featureToggleSanitization = featureToggleSanitization,
    featureToggleVentilation = featureToggleVentilation,
)

/**
 * Rebuilds the part, floor and element tree from the flat element list, since the entity stores no
 * separate part or floor rows. For example, elements A(P1,F1), B(P1,F2) and C(P2,F1) become P1
 * with floors F1=[A] and F2=[B], and P2 with floor F1=[C].
 */
fun ProjectEntity.toModel(): Project {
    // groupBy keeps the order in which each key first appears, so parts and floors keep the stored
    // element order.
    val elementsByPart = buildingElements.groupBy { it.buildingPartId }
    val elementsByPartAndFloor = elementsByPart.mapValues {
        it.value.groupBy { element -> element.floorId }
    }

    // Shadows the entity properties with their converted lists for use in the Project built below.
    val companies = companies.map { it.toModel() }
    val inventoryCategories = inventoryCategories.map { it.toModel() }
    val buildingParts = elementsByPartAndFloor.map { entry ->
        val buildingPartId = entry.key
        // A part has no stored description of its own, so it is read from the first element of its
        // first floor; every element repeats its part description. "-" is used when nothing is
        // found.
        val buildingPartDescription = entry.value.entries.firstOrNull()?.value?.firstOrNull()?.buildingPartDescription ?: "-"

        buildingPartId to BuildingPart(
            id = buildingPartId,
            projectId = id,
            description = buildingPartDescription,
            floorsMap = entry.value.map { floor ->
                val floorId = floor.key
                // The floor description is likewise taken from the first element on that floor,
                // with "-" as the fallback.
                val floorDescription = floor.value.map { it.floorDescription }.firstOrNull() ?: "-"
                floorId to Floor(
                    id = floorId,
                    buildingPartId = buildingPartId,
                    description = floorDescription,
                    buildingElementsMap = floor.value.map { element -> element.id to element.toModel() }.toMap()
                )
            }.toMap()
        )
    }.toMap()

    return Project(
        id = id,
        name = name,
        deviceId = deviceId,
        companies = companies,
        inventoryCategories = inventoryCategories,
        buildingPartsMap = buildingParts,
    )
}

fun CurrentUserCompanyEntity.toModel() = UserCompany(
    projectId = projectId,
    companyId = companyId
)

fun CompanyEntity.toModel() = Company(
    projectId = projectId,
    companyId = companyId,
    name = name
)

/**
 * defective is not stored on the entity and InventoryCategory.toEntity drops it, so reading back
 * always gives false unless the caller passes a value.
 */
fun InventoryCategoryEntity.toModel(defective: Boolean = false) = InventoryCategory(
    projectId = projectId,
    backendId = backendId,
    name = name,
    order = order,
    listId = listId,
    listRoomType = listRoomType,
    defective = defective
)

fun BuildingElementEntity.toModel() = BuildingElement(
    id = id,
    parentId = parentId,
    projectId = projectId,
    buildingPartId = buildingPartId,
    buildingPartDescription = buildingPartDescription,
    description = description,
    numberInternal = numberInternal,
    floorId = floorId,
    floorDescription = floorDescription,
    isRoom = isRoom,
    typeStr = type,
    geometry = geometry,
    groupId = groupId,
    groupNumber = groupNumber,
    zIndex = zIndex,
    syncState = syncState,
)

/**
 * Company and category values are read through the linked entities, so a null link gives null ids
 * and name.
 */
fun IssueEntity.toModel(): Issue = Issue(
    backendId = backendId,
    type = type,
    number = number,
    buildingElementId = buildingElementId,
    buildingElementNrInternal = roomNumInternal,
    buildingElementType = buildingElementType,
    creator = creatorId?.let {
        // A creator is only built when creatorId is present; the first and last names are copied
        // as they are.
        Person(id = it, firstName = creatorFirstName, lastName = creatorLastName)
    },
    priority = priority,
    state = state,
    stateChangeDate = stateChangeDate,
    creationDate = creationDate,
    description = description,
    comment = comment,
    coords = coords,
    assignedCompanyId = assignedCompany?.companyId,
    inventoryCategoryId = inventoryCategory?.id,
    inventoryCategoryBackendId = inventoryCategory?.backendId,
    inventoryCategoryName = inventoryCategory?.name,
    syncState = syncState,
)

/**
 * Flattens the part and floor tree back into one element list, then appends additionalElements
 * after the tree elements.
 */
fun Project.toEntity(additionalElements: List<BuildingElement> = emptyList()) = ProjectEntity(
    id = id,
    name = name,
    deviceId = deviceId,
    companies = RealmList<CompanyEntity>().apply { addAll(companies.map { it.toEntity() }) },
    inventoryCategories = RealmList<InventoryCategoryEntity>().apply { addAll(inventoryCategories.map { it.toEntity() }) },
    buildingElements = RealmList<BuildingElementEntity>().apply {
        // Elements from the tree take their part and floor ids and descriptions from the
        // BuildingPart and Floor that contain them, not from their own fields.
        addAll(buildingParts.flatMap { bp -> bp.floors.flatMap { floor -> floor.buildingElements.map { it.toEntity(bp, floor) } } })
        // Extra elements keep their own part and floor fields through the default arguments.
        addAll(additionalElements.map { it.toEntity() })
    }
)

/**
 * Passes the ids and descriptions of the containing part and floor to the overload below.
 */
fun BuildingElement.toEntity(bp: BuildingPart, floor: Floor) = toEntity(bp.id, bp.description, floor.id, floor.description)

/**
 * Each parameter defaults to the element's own value, so a call without arguments copies the
 * element as it is.
 */
fun BuildingElement.toEntity(
    bpId: String = this.buildingPartId,
    bpDescription: String = this.buildingPartDescription,
    floorId: String = this.floorId,
    floorDescription: String = this.floorDescription
) = BuildingElementEntity(
    id = id,
    projectId = projectId,
    parentId = parentId,
    buildingPartId = bpId,
    buildingPartDescription = bpDescription,
    description = description,
    numberInternal = numberInternal,
    floorId = floorId,
    floorDescription = floorDescription,
    isRoom = isRoom,
    type = typeStr,
    geometry = geometry,
    groupId = groupId,
    groupNumber = groupNumber,
    zIndex = zIndex,
    syncState = syncState,
)

fun UserCompany.toEntity() = CurrentUserCompanyEntity(
    projectId = projectId,
    companyId = companyId,
)

fun Company.toEntity() = CompanyEntity(
    projectId = projectId,
    companyId = companyId,
    name = name,
)

/**
 * The caller must look up and pass the linked entities. Issue.toModel reads the company and
 * category ids only through these links, so leaving them null loses those ids when the issue is
 * read back.
 */
fun Issue.toEntity(buildingElement: BuildingElementEntity, assignedCompany: CompanyEntity? = null, inventoryCategory: InventoryCategoryEntity? = null) = IssueEntity(
    backendId = backendId,
    type = type,
    buildingElementId = buildingElementId,
    buildingElement = buildingElement,
    buildingElementType = buildingElementType,
    number = number,
    roomNumInternal = buildingElementNrInternal,
    creatorId = creator?.id,
    creatorFirstName = creator?.firstName,
    creatorLastName = creator?.lastName,
    priority = priority,
    state = state,
    creationDate = creationDate,
    stateChangeDate = stateChangeDate,
    description = description,
    comment = comment,
    coords = coords,
    assignedCompany = assignedCompany,
    inventoryCategory = inventoryCategory,
)

/**
 * The elvis returns inside the argument list leave the function early with null when projectId or
 * the linked issue is missing, so no ImageDownloadJob is built in that case.
 */
fun ImageDownloadJobEntity.toModel(): ImageDownloadJob? {
    return ImageDownloadJob(
        projectId = projectId ?: return null,
        issue = issue?.toModel() ?: return null
    )
}

/**
 * Returns null instead of a job when projectId is missing.
 */
fun ImageUploadJobEntity.toModel(): ImageUploadJob? {
    return ImageUploadJob(
        projectId = projectId ?: return null,
    )
}


/**
 * The password is not persisted, so the caller supplies it to rebuild the credentials.
 */
fun CurrentUserEntity.toModel(password: String) = User(
    id = id,
    firstName = firstName,
    lastName = lastName,
    permissions = permissions,
    credentials = Credentials(
        username = username,
        password = password
    )
)

/**
 * Only the username is persisted from the credentials. isLoggedIn is always set to true here.
 */
fun User.toEntity() = CurrentUserEntity(
    id = id,
    username = credentials.username,
    firstName = firstName,
    lastName = lastName,
    permissions = permissions,
    isLoggedIn = true
)

fun InventoryCategory.toEntity() = InventoryCategoryEntity(
    projectId = projectId,
    categoryId = backendId,
    name = name,
    order = order,
    listId = listId,
    listRoomType = listRoomType
)

/**
 * This when is exhaustive with no else branch, so adding a Module constant will not compile until
 * a mapping is added here.
 */
fun Module.toEntity(): ModuleEntity = when (this) {
    Module.Quality -> ModuleEntity.Quality
    Module.Todo -> ModuleEntity.Todo
    Module.Info -> ModuleEntity.Info
    Module.ElementCreator -> ModuleEntity.ElementCreator
    Module.Housekeeping -> ModuleEntity.Housekeeping
}

/**
 * Exhaustive inverse of Module.toEntity; a new ModuleEntity constant also needs a branch here.
 */
fun ModuleEntity.toModel(): Module = when (this) {
    ModuleEntity.Quality -> Module.Quality
    ModuleEntity.Todo -> Module.Todo
    ModuleEntity.Info -> Module.Info
    ModuleEntity.ElementCreator -> Module.ElementCreator
    ModuleEntity.Housekeeping -> Module.Housekeeping
}

/**
 * Field-for-field copy; HotelRoomUnitStatusEntity.toModel is its exact inverse.
 */
fun HotelRoomUnitStatus.toEntity() = HotelRoomUnitStatusEntity(
    projectId = projectId,
    unitId = unitId,
    status = status,
    statusDate = statusDate
)

fun HotelRoomUnitStatusEntity.toModel() = HotelRoomUnitStatus(
    projectId = projectId,
    unitId = unitId,
    status = status,
    statusDate = statusDate
)

/**
 * Field-for-field copy including syncState, so sync progress survives a round trip through the
 * database.
 */
fun HousekeepingTask.toEntity() = HousekeepingTaskEntity(
    projectId = projectId,
    roomGroupId = roomGroupId,
    roomGroupNumber = roomGroupNumber,
    roomGroupStatus = roomGroupStatus,
    cleaningStatus = cleaningStatus,
    info = info,
    sanitizedTime = sanitizedTime,
    ventilatedTime = ventilatedTime,
    syncState = syncState,
)

fun HousekeepingTaskEntity.toModel() = HousekeepingTask(
    projectId = projectId,
    roomGroupId = roomGroupId,
    roomGroupNumber = roomGroupNumber,
    roomGroupStatus = roomGroupStatus,
    cleaningStatus = cleaningStatus,
    info = info,
    sanitizedTime = sanitizedTime,
    ventilatedTime = ventilatedTime,
    syncState = syncState,
)

/**
 * The rectangle is stored as four separate columns, which FootprintEntity.toModel joins back
 * together.
 */
fun Footprint.toEntity() =
    FootprintEntity(
        id = id,
        projectId = projectId,
        buildingPartId = buildingPartId,
        floorId = floorId,
        fileId = fileId,
        pageNum = pageNum,
        pageWidth = pageWidth,
        pageHeight = pageHeight,
        rectangleLeft = rectangle.left,
        rectangleTop = rectangle.top,
        rectangleBottom = rectangle.bottom,
        rectangleRight = rectangle.right,
        rotation = rotation
    )

/**
 * Rebuilds the Rectangle from its four columns; the named arguments keep each edge on its matching
 * column.
 */
fun FootprintEntity.toModel() =
    Footprint(
        id = id,
        projectId = projectId,
        buildingPartId = buildingPartId,
        floorId = floorId,
        fileId = fileId,
        pageNum = pageNum,
        pageWidth = pageWidth,
        pageHeight = pageHeight,
        rectangle = Rectangle(
            left = rectangleLeft,
            top = rectangleTop,
            right = rectangleRight,
            bottom = rectangleBottom,
        ),
        rotation = rotation
    )

/**
 * The model id is stored as documentId, and DocumentEntity.toModel maps it back.
 */
fun Document.toEntity() =
    DocumentEntity(
        projectId = projectId,
        documentId = id,
        fileName = fileName,
        folderName = folderName,
        folderPath = folderPath
    )

fun DocumentEntity.toModel() =
    Document(
        projectId = projectId,
        id = documentId,
        fileName = fileName,
        folderName = folderName,
        folderPath = folderPath
    )
