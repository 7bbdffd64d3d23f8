/*
 * Displays one issue's details and wires up the buttons on that screen. At construction, the init
 * block creates one mutable State and starts several coroutines. Each coroutine waits until the
 * fragment is STARTED and then feeds either the vm's dialogue flow or a view's click flow into a
 * collector class. Every collector that takes a State receives the same instance, so they share
 * its issue and imagePath fields. The collectors call back into the internal methods showIssue,
 * showImage, showCommentDialog and markAsDone, which update the views and the vm.
 */
package com.brasano.map.issues

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.brasano.core.model.AppConfiguration
import com.brasano.core.model.AppFlavor
import com.brasano.core.model.SyncState
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssuePriority
import com.brasano.core.model.project.IssueState
import com.brasano.core.model.project.IssueType
import com.brasano.core.model.project.Module
import com.brasano.db.entity.BuildingElementEntity
import com.brasano.db.entity.CompanyEntity
import com.brasano.db.entity.Entity
import com.brasano.db.mapper.toModel
import com.brasano.map.HasMapContextVm
import com.brasano.map.R
import com.brasano.map.util.setBackgroundBasedOn
import com.brasano.navigation.NavigationService
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.button.MaterialButton
import io.realm.Realm
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle
import ru.ldralighieri.corbind.view.clicks

/**
 * The layout is passed to the Fragment constructor, so the view is inflated without an
 * onCreateView override.
 */
class IssueDetailFragment : Fragment(R.layout.fragment_issue_detail) {

    /**
     * Only the flavor is read from this, to decide whether a Released issue can still be marked as
     * done.
     */
    internal val config by inject<AppConfiguration>()
    /**
     * The cast needs the host activity to implement HasMapContextVm. It fails with
     * ClassCastException when vm is first accessed if the activity does not.
     */
    internal val vm by viewModel<IssueDetailVm> {
        parametersOf((requireActivity() as HasMapContextVm).mapContextVm)
    }

    internal val navigationService by inject<NavigationService>()

    /**
     * This is mutable and shared by reference, so a field written through one collector is visible
     * to the others.
     */
    internal data class State(var issue: Issue? = null, var imagePath: String? = null)

    /**
     * lifecycleScope already exists at construction time. Each launchWhenStarted block stays
     * suspended until STARTED, so requireView() inside them runs only after the view has been
     * created.
     */
    init {
        val state = State()

        bindVm(state)
        viewImageOnClick(state)
        commentOnClick(state)
        markAsDoneOnClick(state)
        editOnClick()
        deleteOnClick(state)
        goToRoomOnClick(state)
    }

    private fun bindVm(state: State) = lifecycleScope.launchWhenStarted {
        vm.dialogue().collect(IssueDetailBindVmCollector(state, this@IssueDetailFragment))
    }

    private fun viewImageOnClick(state: State) = lifecycleScope.launchWhenStarted {
        requireView().findViewById<View>(R.id.issue_image).clicks()
            .collect(ImagePathCollector(state, this@IssueDetailFragment))
    }

    /**
     * The comment card and the add-comment button both route into one collector. That collector
     * also gets this coroutine's scope, which it can hand on to showCommentDialog.
     */
    private fun commentOnClick(state: State) = lifecycleScope.launchWhenStarted {
        merge(
            requireView().findViewById<View>(R.id.issue_comment_container).clicks(),
            requireView().findViewById<View>(R.id.button_add_comment).clicks()
        ).collect(IssueDetailCommentOnClickCollector(state, this@IssueDetailFragment, this))
    }

    /**
     * The dialog layout is inflated with a null parent because AlertDialog attaches it. The save
     * handler launches the submit in the caller's scope and dismisses the dialog at once, without
     * waiting for the submit to finish.
     */
    internal fun showCommentDialog(scope: CoroutineScope, issue: Issue) {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_comment, null)

        view.findViewById<EditText>(R.id.textfield_comment)?.apply {
            setText(issue.comment)
            // Moves the cursor to the end of the prefilled comment so typing appends to it.
            setSelection(length())
            requestFocus()
        }

        AlertDialog.Builder(requireContext())
            .setView(view)
            .setPositiveButton(getString(R.string.i18n_save)) { dialog, _ ->
                scope.launch {
                    CommentSubmitter(view, this@IssueDetailFragment, issue).submit()
                }
                dialog.dismiss()
            }
            .show()
    }

    private fun markAsDoneOnClick(state: State) = lifecycleScope.launchWhenStarted {
        requireView().findViewById<View>(R.id.button_mark_as_done).clicks()
            .collect(IssueDetailMarkAsDoneCollector(state, this@IssueDetailFragment))
    }

    /**
     * The issue is marked done first, and only then is its building element selected again through
     * the vm.
     */
    internal suspend fun markAsDone(issue: Issue) {
        vm.markAsDone(issue)
        vm.selectBuildingElement(issue.buildingElement(vm.project()))
    }

    private fun editOnClick() = lifecycleScope.launchWhenStarted {
        requireView().findViewById<View>(R.id.button_edit).clicks()
            .collect(IssueDetailEditOnClickCollector(this@IssueDetailFragment))
    }

    private fun deleteOnClick(state: State) = lifecycleScope.launchWhenStarted {
        requireView().findViewById<View>(R.id.button_delete).clicks()
            .collect(IssueDetailDeleteOnClickCollector(state, this@IssueDetailFragment))
    }

    /**
     * Follows the same pattern as the other click bindings but uses a block body, so it returns
     * Unit instead of the Job.
     */
    private fun goToRoomOnClick(state: State) {
        lifecycleScope.launchWhenStarted {
            requireView().findViewById<View>(R.id.button_to_room_element).clicks()
                .collect(IssueDetailGoToRoomOnClickCollector(state, this@IssueDetailFragment))
        }
    }

    /**
     * The file's lastModified time is used as the Glide signature. It becomes part of the cache
     * key, so rewriting the same path with a new image produces a fresh load instead of the cached
     * bitmap.
     */
    internal fun showImage(result: IssueDetailVm.Result.Image) {

        Glide
            .with(this)
            .load(result.value.file)
            .signature(ObjectKey(result.value.file.lastModified()))
            .placeholder(R.drawable.icons8_full_image_80)
            .transition(DrawableTransitionOptions.withCrossFade())
            .centerCrop()
            .into(requireView().findViewById<ImageView>(R.id.issue_image))
    }

    /**
     * Each Realm lookup opens the default instance and closes it through use. The result is mapped
     * or read (toModel, name) inside the block, so only plain values leave it. If no row matches,
     * findFirst yields null, and the value is null.
     */
    internal suspend fun showIssue(issue: Issue) {

        val buildingElement = Realm
            .getDefaultInstance()
            .use {
                it
                    .where(BuildingElementEntity::class.java)
                    .equalTo(Entity.id, issue.buildingElementId)
                    .findFirst()
                    ?.toModel()
            }

        // The company is queried only when the issue has an assigned company id. Both a missing id
        // and an unmatched id leave responsibleName null.
        val responsibleName = issue.assignedCompanyId?.let { companyId ->
            Realm
                .getDefaultInstance()
                .use {
                    it
                        .where(CompanyEntity::class.java)
                        .equalTo("companyId", companyId)
                        .findFirst()
                        ?.name
                }
        }

        val project = vm.project()

        val inventoryCategories = project.inventoryCategories

        requireView().let {

            // Resets the image to the placeholder. The real image arrives separately through
            // showImage.
            it.findViewById<ImageView>(R.id.issue_image).setImageResource(R.drawable.icons8_full_image_80)
            it.findViewById<TextView>(R.id.issue_nr).let {

                // White text is used only for a Defect with Major priority; every other
                // combination gets black text on the background chosen by setBackgroundBasedOn.
                it.setTextColor(
                    if (issue.type == IssueType.Defect && issue.priority == IssuePriority.Major) {
                        Color.WHITE
                    } else {
                        Color.BLACK
                    }
                )

                it.setBackgroundBasedOn(issue)

                it.text = issue.number
            }
            it.findViewById<TextView>(R.id.issue_building_element_description).let {
                it.text = issue
                    .buildingElement(vm.project())
                    .numberInternal
            }
            // The creation date is formatted with the device locale's MEDIUM date-time style.
            it.findViewById<TextView>(R.id.issue_date).text = DateTimeFormatter
                .ofLocalizedDateTime(FormatStyle.MEDIUM)
                .format(issue.creationDate)
            it.findViewById<TextView>(R.id.issue_description).apply {
                // A null or blank description hides the field entirely.
                visibility = if (issue.description.isNullOrBlank()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                text = issue.description
            }
            // Only a null comment hides the card, so an empty or blank comment still shows it.
            // button_add_comment is not touched in the non-null branch; the module switch below
            // sets it for the modules it lists.
            if (issue.comment != null) {
                it.findViewById<TextView>(R.id.issue_comment).text = issue.comment
                it.findViewById<CardView>(R.id.issue_comment_container).visibility = View.VISIBLE
            } else {
                it.findViewById<CardView>(R.id.issue_comment_container).visibility = View.GONE
                it.findViewById<MaterialButton>(R.id.button_add_comment).visibility = View.VISIBLE
            }

            val creator = issue.creator
            // The creator row is shown only in the Quality module and only when the issue has a
            // creator.
            if (creator != null && vm.module == Module.Quality) {
                it.findViewById<TextView>(R.id.issue_creator).text = creator.fullName
                it.findViewById<LinearLayout>(R.id.issue_creator_container).visibility = View.VISIBLE
            } else {
                it.findViewById<LinearLayout>(R.id.issue_creator_container).visibility = View.GONE
            }

            // The inventory row needs the project to define categories and the issue to carry a
            // non-blank category name.
            if (inventoryCategories.isNotEmpty() && !issue.inventoryCategoryName.isNullOrBlank()) {

                it.findViewById<LinearLayout>(R.id.inventory_container).visibility = VISIBLE
                it.findViewById<TextView>(R.id.issue_inventory).text = issue.inventoryCategoryName

            } else {

                it.findViewById<LinearLayout>(R.id.inventory_container).visibility = GONE
            }

            if (responsibleName == null) {

                it.findViewById<LinearLayout>(R.id.responsible_container).visibility = GONE
            } else {

                it.findViewById<LinearLayout>(R.id.responsible_container).visibility = VISIBLE
                it.findViewById<TextView>(R.id.issue_responsible).text = responsibleName
            }

            // The label reads Room only when the element was found and isRoom is true. A missing
            // element falls back to Element.
            it.findViewById<MaterialButton>(R.id.button_to_room_element).apply {
                text = requireContext().getString(
                    if (buildingElement != null && buildingElement.isRoom) {

                        R.string.i18n_room
                    } else {

                        R.string.i18n_element
                    }
                )
            }

            it.findViewById<MaterialButton>(R.id.button_mark_as_done).apply {
                // With the Hotel flavor or an Info issue, Released also counts as open for marking
                // done. For example, a Released Defect under another flavor leaves the button
                // disabled.
                isEnabled = if (config.flavor == AppFlavor.Hotel || issue.type == IssueType.Info) {

                    listOf(IssueState.Open, IssueState.Rejected, IssueState.Released).contains(
                        issue.state
                    )
                } else {

                    listOf(IssueState.Open, IssueState.Rejected).contains(issue.state)
                }
            }
        }

        // This runs after the view block, so its visibility choices replace any set above for the
        // add-comment and mark-as-done buttons. In Quality, Info and ElementCreator the
        // mark-as-done button is hidden whatever its enabled state.
        when (vm.module) {
            Module.Quality, Module.Info, Module.ElementCreator -> {
                requireView().findViewById<MaterialButton>(R.id.button_add_comment).visibility = View.GONE
                requireView().findViewById<MaterialButton>(R.id.button_mark_as_done).visibility = View.GONE
                requireView().findViewById<MaterialButton>(R.id.button_edit).visibility = View.VISIBLE
                // Delete is offered only while the issue's syncState is still Created.
                requireView().findViewById<MaterialButton>(R.id.button_delete).visibility = if (issue.syncState == SyncState.Created) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            Module.Housekeeping, Module.Todo -> {
                requireView().findViewById<MaterialButton>(R.id.button_add_comment).visibility = View.VISIBLE
                requireView().findViewById<MaterialButton>(R.id.button_mark_as_done).visibility = View.VISIBLE
                requireView().findViewById<MaterialButton>(R.id.button_edit).visibility = View.GONE
                requireView().findViewById<MaterialButton>(R.id.button_delete).visibility = View.GONE
            }
        }
    }
}
