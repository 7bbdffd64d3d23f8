/*
 * Drives a housekeeping checklist and confirmation for the room group selected on the map, then
 * saves the outcome as a task update plus new defect issues. bindChecklist seeds a shared VmState
 * with each room's inventory and merges intent, room-selection and lifecycle flows into one
 * checklist state stream, while toggleDefective and setImage edit that state in place. bindConfirm
 * keeps its sanitized, ventilated and all-checked flags per collection. save reads vmState, which
 * only bindChecklist assigns, so a checklist collection must come first. Clearing the view model
 * deletes the camera service's captured files.
 */
package com.brasano.map.hotel.task

import androidx.lifecycle.ViewModel
import com.brasano.core.model.SyncState
import com.brasano.core.model.hotel.HousekeepingTask
import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.CleaningStatus
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssuePriority
import com.brasano.core.model.project.IssueState
import com.brasano.core.model.project.IssueType
import com.brasano.core.model.project.Person
import com.brasano.db.dao.BuildingElementDao
import com.brasano.db.dao.ImageUploadJobDao
import com.brasano.db.dao.IssueDao
import com.brasano.db.dao.UserDao
import com.brasano.images.CameraService
import com.brasano.images.ImageRepo
import com.brasano.map.MapContextVm
import com.brasano.navigation.NavigationService
import com.brasano.repo.HousekeepingTaskRepo
import com.brasano.sync.SyncService
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import org.threeten.bp.LocalDateTime
import org.threeten.bp.temporal.ChronoUnit
import timber.log.Timber

class HousekeepingTaskVm(
    internal val mapContextVm: MapContextVm,
    internal val cameraService: CameraService,
    private val lifecycleIsResumedFlow: Flow<Boolean>,
    private val housekeepingTaskRepo: HousekeepingTaskRepo,
    internal val navigationService: NavigationService,
    private val beDao: BuildingElementDao,
    private val issueDao: IssueDao,
    private val userDao: UserDao,
    private val imageRepo: ImageRepo,
    private val imageUploadJobDao: ImageUploadJobDao,
    private val syncService: SyncService,
) : ViewModel() {

    /**
     * Assigned only inside bindChecklist, and each new collection replaces it; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var vmState: VmState

    fun bindChecklist(intents: SharedFlow<HousekeepingTaskIntent.Checklist>): Flow<HousekeepingTaskState.Checklist> =
        flow<HousekeepingTaskState.Checklist.Room> {
            // With no room group or no task for it, the flow completes without emitting anything.
            val group = mapContextVm.viewState.value.roomGroup ?: return@flow
            val task = housekeepingTaskRepo.findForRoomGroup(group.groupId) ?: return@flow

            // Throws NullPointerException if the map context has no latest room yet; that room is
            // the starting current room.
            vmState = VmState(task, mapContextVm.latestRoom!!)

            // Items the map inventory already reports as defective become Already, so
            // toggleDefective cannot clear them and newDefectiveItems never turns them into issues
            // again.
            val oldDefect = group.rooms.map { room ->
                val items = mapContextVm.inventoryFor(room.id).map {
                    if (it.defective) {
                        InventoryItemState.Defective.Already(it)
                    } else {
                        InventoryItemState.NotDefective(it)
                    }
                }
                room.id to items
            }
            // Keyed by category id, so if one room holds two items with the same category, the
            // later one wins.
            oldDefect.forEach { (roomId, items) ->
                vmState.inventoryPerRoom[roomId] = items.associateBy { it.category.id }.toMutableMap()
            }

            // Every checklist intent takes effect first, then rebuilds the current room's state.
            val effectRooms = ChecklistRoomFlow(
                intents.onEach { handleChecklistEffect(it) }, task, this@HousekeepingTaskVm
            )

            val selectionRooms = ChecklistSelectedRoomFlow(
                BuildingElementFlow(mapContextVm.viewState)
                    .filterNotNull()
                    .distinctUntilChanged()
                    .onEach(RoomSelectionHandler(this@HousekeepingTaskVm)),
                task,
                this@HousekeepingTaskVm
            )

            val resumed = ChecklistInventoryFlow(ChecklistFilterFlow(lifecycleIsResumedFlow), task, this@HousekeepingTaskVm)

            // Drops consecutive equal states, since several merged sources can produce the same
            // state in a row.
            emitAll(merge(selectionRooms, effectRooms, resumed).distinctUntilChanged())
        }

    /**
     * Only a Marked item takes the new image, and null clears it; Already and NotDefective items
     * stay as they are. getValue throws NoSuchElementException for an unknown room or category.
     */
    internal fun VmState.setImage(roomId: String, inventoryCategoryId: String, value: File?) {
        inventoryPerRoom.getValue(roomId).let {
            it[inventoryCategoryId] = when (val item = it.getValue(inventoryCategoryId)) {
                is InventoryItemState.Defective.Marked -> InventoryItemState.Defective.Marked(item.category, value)
                else -> item
            }
        }
    }

    internal fun VmState.toggleDefective(
        roomId: String,
        inventoryCategoryId: String,
    ) {
        with(inventoryPerRoom.getValue(roomId)) {
            // Toggling cycles NotDefective to Marked, carrying any image the camera service
            // already holds for this category, and Marked back to NotDefective, which drops the
            // image. Already never changes, so toggling a pre-existing defect twice still leaves
            // it Already.
            this[inventoryCategoryId] = when (val item = getValue(inventoryCategoryId)) {
                is InventoryItemState.NotDefective ->
                    InventoryItemState.Defective.Marked(
                        item.category,
                        cameraService.previouslyCapturedImage(inventoryCategoryId),
                    )
                is InventoryItemState.Defective.Already -> item
                is InventoryItemState.Defective.Marked -> InventoryItemState.NotDefective(item.category)
            }
        }
    }

    fun bindConfirm(intents: SharedFlow<HousekeepingTaskIntent.Confirm>): Flow<HousekeepingTaskState.Confirm> =
        flow {
            // Same early exit as the checklist: no room group or no task means an empty flow.
            val group = mapContextVm.viewState.value.roomGroup ?: return@flow
            val task = housekeepingTaskRepo.findForRoomGroup(group.groupId) ?: return@flow

            // These flags live only for one collection; sanitized and ventilated start from the
            // task, so saving keeps what was confirmed earlier.
            val sanitized = Ref.BooleanRef()
            val ventilated = Ref.BooleanRef()
            val allChecked = Ref.BooleanRef()

            // Each intent takes effect (save() finishes) before its state is emitted.
            ConfirmFlow(
                intents.onEach { handleConfirm(this@HousekeepingTaskVm, it, sanitized, ventilated, allChecked) },
                task, sanitized, ventilated, allChecked
            )
                .onStart { collectConfirmData(this, task, sanitized, ventilated, allChecked, ::confirmData) }
                .let { emitAll(it) }
        }

    internal suspend fun save(sanitized: Boolean, ventilated: Boolean) {
        val time = LocalDateTime.now()
        val projectId = vmState.task.projectId
        // A false flag writes a null time, so the stored time is cleared rather than kept.
        housekeepingTaskRepo.update(
            vmState.task.copy(
                syncState = SyncState.Updated,
                sanitizedTime = if (sanitized) time else null,
                ventilatedTime = if (ventilated) time else null,
                cleaningStatus = when (vmState.hasDefectiveItems()) {
                    // Already items count here too, so a room whose only defect predates this
                    // visit is still saved as cleaned with issues.
                    true -> CleaningStatus.Cleaned.WithIssues
                    false -> CleaningStatus.Cleaned.WithoutIssues
                },
            ),
            true,
        )

        // Every newly marked defect becomes an issue on its room, paired with its photo if one was taken
        val defects = vmState
            .newDefectiveItems()
            .mapKeys { (roomElementId, _) -> beDao.find(roomElementId).first() }
            .filterKeys { it != null }
            .flatMap { (be, items) -> items.map { be to it } }
            .map { (be, computedDefect) ->
                be!!
                // Rooms whose building element lookup yields null are dropped before this point.
                // The lookup waits for the first emission of the element flow. Each Marked item
                // gives one open major defect issue with a fresh random id and a creation time
                // truncated to seconds. For example, room A with two marks and room B with none
                // yields two issues, both on A. The current user is required once per item.
                Issue(
                    UUID.randomUUID().toString(),
                    IssueType.Defect,
                    "",
                    be.id,
                    be.numberInternal,
                    be.typeStr,
                    userDao.requireCurrentUser()
                        .let { Person(it.id, it.firstName, it.lastName) },
                    IssuePriority.Major,
                    IssueState.Open,
                    null,
                    LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS),
                    null,
                    null,
                    null,
                    null,
                    computedDefect.category.id,
                    computedDefect.category.backendId,
                    computedDefect.category.name,
                    SyncState.Created,
                ) to computedDefect.image
            }

        // Skips building the log string when no Timber tree is planted.
        if (Timber.treeCount() > 0) {
            Timber.wtf("New issues: ${defects.map { it.toString() + "\n\n" }}")
        }

        // Each issue is stored before its photo is queued against it, and items without a photo
        // only get the issue.
        defects.forEach { (iss, img) ->
            issueDao.createIssue(iss)
            if (img != null) {
                imageRepo.queueForUpload(projectId, iss, img)
                imageUploadJobDao.save(projectId)
            }
        }

        // Pushes the updated task and the new issues first, then pulls, so the pull comes after
        // the local changes have been sent.
        syncService.syncToBackend(projectId)
        syncService.syncFromBackend(projectId)
    }

    override fun onCleared() {
        clear()
    }

    /**
     * Public, so callers can release the captured images without waiting for onCleared.
     */
    fun clear() {
        cameraService.deleteAll()
    }

    /**
     * Mutable state shared by the checklist and save: the task, the room being shown, and each
     * room's items keyed by room id, then by inventory category id.
     */
    internal data class VmState(
        val task: HousekeepingTask,
        var currentRoom: BuildingElement,

        val inventoryPerRoom: MutableMap<String, MutableMap<String, InventoryItemState>> =
            mutableMapOf(),

        var allConfirmed: Boolean = false,
    ) {
        fun hasDefectiveItems() =
            inventoryPerRoom
                .flatMap { it.value.values.asIterable() }
                .any { it is InventoryItemState.Defective }

        /**
         * Only Marked items count as new. A room without marks maps to an empty list, which adds
         * no issues in save.
         */
        fun newDefectiveItems() =
            inventoryPerRoom.mapValues {
                it.value.values
                    .filterIsInstance<InventoryItemState.Defective.Marked>()
                    .toList()
            }
    }
}
