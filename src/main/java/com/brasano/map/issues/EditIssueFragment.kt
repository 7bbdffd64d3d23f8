/*
 * Shows and edits a single issue, feeding the fragment's view events into EditIssueVm.dialogue and
 * handing each result to a collector. Construction registers two coroutines that wait until the
 * fragment is STARTED. One streams text, spinner, toggle and switch changes into the view model.
 * The other sends image clicks to a click collector. Both receive the same mutable State, which
 * showIssue and chooseImageAction read. A camera capture is written to a per-project temp file
 * through FileProvider, and onActivityResult reloads that file into the image view.
 */
package com.brasano.map.issues

import android.app.ActivityOptions
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.brasano.core.model.AppConfiguration
import com.brasano.core.model.AppFlavor
import com.brasano.core.model.SyncState
import com.brasano.core.model.project.Company
import com.brasano.core.model.project.InventoryCategory
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssuePriority
import com.brasano.core.model.project.IssueState
import com.brasano.core.model.project.Module
import com.brasano.images.ImageRepo
import com.brasano.map.HasMapContextVm
import com.brasano.map.MapContextVm
import com.brasano.map.R
import com.brasano.map.util.setBackgroundBasedOn
import com.brasano.navigation.NavigationService
import com.brasano.navigation.NavigationTarget
import com.brasano.util.flow.itemSelectionsIgnoringTagged
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.signature.ObjectKey
import java.io.File
import kotlinx.android.synthetic.main.fragment_edit_issue.*
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import ru.ldralighieri.corbind.view.clicks
import ru.ldralighieri.corbind.widget.checkedChanges
import ru.ldralighieri.corbind.widget.textChanges

class EditIssueFragment : Fragment(R.layout.fragment_edit_issue) {
    /**
     * One instance is created in init and passed to both collectors, so a write made along one
     * path is visible to the other for the fragment's lifetime.
     */
    internal data class State(
        var issue: Issue? = null,
        var companies: List<Company> = emptyList(),
        var inventoryCategories: List<InventoryCategory> = emptyList(),
        var imagePath: String? = null
    )

    /**
     * Matched in onActivityResult to recognise the result of the capture intent started by
     * launchCamera.
     */
    private val requestTakePicture = 100

    private val config: AppConfiguration by inject()

    /**
     * Throws if the fragment is detached or if the host activity does not implement
     * HasMapContextVm.
     */
    internal val mapContextVm: MapContextVm
        get() = (requireActivity() as HasMapContextVm).mapContextVm

    /**
     * Resolved lazily on first use, so the activity must be attached by then, because building the
     * view model reads mapContextVm.
     */
    private val vm: EditIssueVm by viewModel {
        parametersOf(mapContextVm)
    }

    private val navigationService: NavigationService by inject()
    private val imageRepo: ImageRepo by inject()

    /**
     * Init runs before any view exists, but launchWhenStarted holds both blocks until STARTED,
     * when the synthetic view references used inside them are available.
     */
    init {
        val state = State()

        bindVm(state)
        handleImageClick(state)
    }

    private fun bindVm(state: State) = lifecycleScope.launchWhenStarted {
        // Identifies the placement hint snack bar so it can be dismissed later
        val snackId = 1955297
        // The onCompletion handler runs the error handler only when the flow ends with a cause; a
        // normal completion does nothing.
        vm.dialogue(
            descriptionChanges = issue_description.textChanges(),
            inventorySelections = spinner_inventory.itemSelectionsIgnoringTagged(),
            responsibleSelections = spinner_responsible.itemSelectionsIgnoringTagged(),
            backClicks = button_back.clicks(),
            saveClicks = button_save.clicks(),
            minorClicks = button_minor.checkedChanges().filter { it }.map { Unit },
            majorClicks = button_major.checkedChanges().filter { it }.map { Unit },
            rejectedChanges = button_rejected.checkedChanges(),
            finishedChanges = button_finished.checkedChanges(),
            withLocationChanges = switch_withlocation.checkedChanges()
        )
            .onCompletion { cause -> if (cause != null) EditIssueErrorHandler(snackId)(this, cause) }
            .collect(EditIssueResultCollector(this@EditIssueFragment, snackId, true, state))
    }

    /**
     * Each click on the issue image is handed to the collector together with the shared state.
     */
    private fun handleImageClick(state: State) = lifecycleScope.launchWhenStarted {
        issue_image.clicks().collect(HandleImageClickCollector(state, this@EditIssueFragment))
    }

    /**
     * A null or missing file falls back to the placeholder with fitCenter. An existing file is
     * keyed by its lastModified time, so when the same temp path is overwritten by a new photo,
     * Glide's cached copy is not reused.
     */
    internal fun showImage(path: File?) {
        path
            ?.takeIf { it.exists() }
            ?.let { file ->
            Glide.with(this)
                .load(file)
                .signature(ObjectKey(file.lastModified()))
                .placeholder(com.brasano.resources.R.drawable.icons8_full_image_80)
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerCrop()
                .into(issue_image)
            }
            ?: Glide.with(this)
                .load(com.brasano.resources.R.drawable.icons8_full_image_80)
                .transition(DrawableTransitionOptions.withCrossFade())
                .fitCenter()
                .into(issue_image)
    }

    /**
     * Returns without touching any view when no issue is loaded yet; otherwise it suspends for the
     * project before filling the views.
     */
    internal suspend fun showIssue(state: State) {
        val issue = state.issue ?: return

        val project = vm.project()
        val buildingElement = issue.buildingElement(project)

        issue_image.setImageResource(R.drawable.icons8_full_image_80)
        issue_nr.run {
            setTextColor(
                when (issue.priority) {
                    IssuePriority.Major -> Color.WHITE
                    else -> Color.BLACK
                }
            )

            // A blank number hides the badge entirely (GONE), instead of showing an empty coloured
            // box.
            if (issue.number.isBlank()) {
                visibility = View.GONE
            }
            else {
                visibility = View.VISIBLE
                setBackgroundBasedOn(issue)
                text = issue.number
            }
        }

        // Resolves the building element a second time against the map context's project and
        // displays its internal number.
        issue_building_element_description.text = issue.buildingElement(this@EditIssueFragment.mapContextVm.project()).numberInternal

        issue_description.setText(issue.description)
        // The description stays editable while it is still empty or while the issue is only
        // locally created; after that it is read-only.
        issue_description.isEnabled = issue.description.isNullOrBlank() || issue.syncState == SyncState.Created
        spinner_inventory.isEnabled = issue.syncState == SyncState.Created
        // INVISIBLE keeps the evaluation group's layout space while hiding it for issues that are
        // still Created.
        radioEvalue.visibility = when {
            issue.syncState == SyncState.Created -> {
                View.INVISIBLE
            }
            else -> {
                View.VISIBLE
            }
        }
        button_rejected.visibility = when {
            issue.state == IssueState.Released -> {
                View.VISIBLE
            }
            else -> {
                View.INVISIBLE
            }
        }
        radioIssue.visibility = when (this@EditIssueFragment.mapContextVm.latestModule) {
            Module.Quality -> {
                View.VISIBLE
            }
            else -> {
                View.GONE
            }
        }

        // A location counts as present only when coords is non-null and not exactly "0.0,0.0"; for
        // example, "0.0,0.0" leaves the switch off.
        switch_withlocation.isChecked = issue.coords != null && issue.coords != "0.0,0.0"
        container_withlocation.visibility = when {
            // Branches are checked in order. A synced issue outside the Hotel flavor is hidden, as
            // is any non-room element, so a Created issue on a room is shown.
            issue.syncState != SyncState.Created && config.flavor != AppFlavor.Hotel -> View.GONE
            !buildingElement.isRoom -> View.GONE
            else -> View.VISIBLE
        }
        when (issue.priority) {
            IssuePriority.Major -> {
                button_major.isChecked = true
            }
            IssuePriority.Minor -> {
                button_minor.isChecked = true
            }
            IssuePriority.Unrated -> {
                radioIssue.clearCheck()
            }
            else -> {
            }
        }
        // The inventory picker needs both loaded categories and a room element; an empty category
        // list hides it.
        this.inventory_container.visibility = when {
            state.inventoryCategories.isNotEmpty() && buildingElement.isRoom -> {
                View.VISIBLE
            }
            else -> {
                View.GONE
            }
        }
    }

    /**
     * Returns silently if the fragment is detached or no issue is loaded. A missing camera feature
     * or missing capture app ends with a toast instead.
     */
    internal fun chooseImageAction(state: State) {
        val activityNotNull = this.activity ?: return
        val issue = state.issue ?: return

        val packageManager = activityNotNull.packageManager

        val hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

        if (!hasCamera) {
            Toast.makeText(context, getString(com.brasano.quality.R.string.errorNoCamera), Toast.LENGTH_LONG).show()

            return
        }

        val photoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }

        if (photoIntent.resolveActivity(packageManager) == null) {
            Toast.makeText(context, getString(com.brasano.quality.R.string.errorNoCameraApp), Toast.LENGTH_LONG).show()

            return
        }

        this.lifecycleScope.launch {
            val projectId = this@EditIssueFragment.vm.project().id
            val tempFile = this@EditIssueFragment.imageRepo.tempFile(projectId)
            val existingImageFile = this@EditIssueFragment.imageRepo.findLocally(projectId, issue)

            // The choice dialog appears only when there is an image to discard. Position 0 deletes
            // the images, and position 1 deletes them and then takes a new photo, so a new capture
            // never sits beside an old image.
            if (tempFile.exists() || existingImageFile?.exists() == true) {
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.choose_image_action)
                    .setItems(arrayOf(getString(R.string.image_action_delete), getString(R.string.image_action_camera))) { _, pos ->
                        if (pos == 0 || pos == 1) {
                            this@EditIssueFragment.imageRepo.deleteAllTempFiles(projectId)
                            existingImageFile?.delete()
                            showImage(null)
                        }

                        if (pos == 1) {
                            launchCamera(activityNotNull, tempFile, photoIntent)
                        }
                    }
                    .show()
            } else {
                launchCamera(activityNotNull, tempFile, photoIntent)
            }
        }
    }

    /**
     * The authority must match a FileProvider declared under the package name plus
     * ".fileprovider". EXTRA_OUTPUT makes the camera app write the full-size image into tempFile
     * rather than return a thumbnail.
     */
    private fun launchCamera(activityNotNull: FragmentActivity, tempFile: File, photoIntent: Intent) {
        val photoUri: Uri = FileProvider.getUriForFile(activityNotNull, requireContext().packageName + ".fileprovider", tempFile)

        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        startActivityForResult(photoIntent, requestTakePicture)
    }

    internal fun viewFullscreenImage(imgPath: String) {
        val drawable = issue_image.drawable
        // Scales the image currently shown to 76x64 and uses it as the starting frame of the
        // scale-up animation into the fullscreen viewer.
        val thumbnail = drawable.toBitmap(76, 64)
        val options = ActivityOptions.makeThumbnailScaleUpAnimation(issue_image, thumbnail, 0, 0).toBundle()

        navigationService.navigateTo(
            NavigationTarget.ViewImage,
            options,
            intentBlock = FullscreenImageIntent(imgPath)
        )
    }

    /**
     * The result code is not consulted. The temp file is shown if it exists; otherwise showImage
     * falls back to the placeholder.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == requestTakePicture) {
            lifecycleScope.launch {
                showImage(imageRepo.tempFile(vm.project().id))
            }
        }
    }
}
