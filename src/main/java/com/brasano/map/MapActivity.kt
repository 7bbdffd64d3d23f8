/*
 * Hosts a map screen with a collapsible left panel whose list, detail and edit fragments follow
 * the module picked in a spinner; each fragment is found by tag in the FragmentManager or created
 * anew, and swapped in through transactions. State lives in the injected map-context view model:
 * coroutines started from onCreate collect its module, mode, view-state and connectivity flows and
 * change the UI in response. Entering edit or create sets a Write mode, locks the spinner and
 * drawer, hides the list, detail and floor selection and adds an edit fragment; closing returns to
 * View mode and reverses each step. A Realm instance stays open from onCreate until onDestroy.
 */
package com.brasano.map

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.brasano.appinfo.AppInfo
import com.brasano.core.model.AppConfiguration
import com.brasano.core.model.AppFlavor
import com.brasano.core.model.SyncState
import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.IssueState
import com.brasano.core.model.project.Module
import com.brasano.core.model.user.User
import com.brasano.core.model.user.fullname
import com.brasano.images.CameraService
import com.brasano.login.LoginService
import com.brasano.map.bpfloorselection.SelectBpAndFloorFragment
import com.brasano.map.buildingelements.BuildingElementDetailFragment
import com.brasano.map.buildingelements.BuildingElementsFragment
import com.brasano.map.buildingelements.EditBuildingElementFragment
import com.brasano.map.hotel.task.HasHousekeepingTaskVm
import com.brasano.map.hotel.task.HousekeepingChecklistFragment
import com.brasano.map.hotel.task.HousekeepingTaskConfirmFragment
import com.brasano.map.hotel.task.HousekeepingTaskVm
import com.brasano.map.hotel.tasks.HousekeepingTasksFragment
import com.brasano.map.issues.EditIssueFragment
import com.brasano.map.issues.IssueDetailFragment
import com.brasano.map.issues.IssuesFragment
import com.brasano.map.map.MapFragment
import com.brasano.sync.SyncResult
import com.brasano.util.RecyclerViewBaseAdapter
import com.brasano.util.flow.itemSelectionsIgnoringTagged
import com.brasano.util.showSnackBarWithOkButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import io.realm.Realm
import kotlin.jvm.internal.Ref
import kotlinx.android.synthetic.main.activity_map.*
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import ru.ldralighieri.corbind.view.clicks
import splitties.lifecycle.coroutines.isResumedFlow

/**
 * Serves as its own NavigationView listener, registered in onCreate, and exposes both view models
 * through the two Has... interfaces.
 */
class MapActivity :
    AppCompatActivity(R.layout.activity_map),
    NavigationView.OnNavigationItemSelectedListener,
    HasMapContextVm,
    HasHousekeepingTaskVm {

    internal val config by inject<AppConfiguration>()
    private val loginService by inject<LoginService>()
    /**
     * Lazy, so requireCurrentUser runs only when a dialog first reads the user's name, not while
     * the activity is constructed.
     */
    private val user: User by lazy { loginService.requireCurrentUser() }
    /**
     * The activity itself is passed as the parameter to the CameraService definition.
     */
    private val cameraService: CameraService by inject { parametersOf(this) }
    /**
     * Built from vm, the camera service and a flow of the lifecycle's resumed state, so the first
     * read also creates vm.
     */
    override val housekeepingTaskVm: HousekeepingTaskVm by viewModel {
        parametersOf(vm, cameraService, lifecycle.isResumedFlow())
    }

    /**
     * The project id comes from the launching intent's "projectId" extra; getStringExtra gives
     * null when that extra is absent.
     */
    internal val vm: DefaultMapContextVm by viewModel {
        parametersOf(intent.getStringExtra("projectId"))
    }

    /**
     * Same instance as vm, returned under the HasMapContextVm interface.
     */
    override val mapContextVm: DefaultMapContextVm
        get() = vm

    /**
     * Assigned in onCreate from the layout's static fragments; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var fragmentMap: MapFragment
    private lateinit var fragmentBpAndFloorSelection: Fragment

    /**
     * ElementCreator and Housekeeping have their own list; every other module shares the issues
     * list. The getter it picks searches the tag from listFragmentName, so both whens must keep
     * the same cases.
     */
    internal fun listFragment(module: Module): Fragment = when (module) {
        Module.ElementCreator -> buildingElementsFragment
        Module.Housekeeping -> housekeepingTasksFragment
        else -> issuesFragment
    }

    /**
     * Only ElementCreator has its own detail; Housekeeping and all other modules use the issue
     * detail.
     */
    internal fun detailFragment(module: Module): Fragment = when (module) {
        Module.ElementCreator -> buildingElementDetailFragment
        else -> issueDetailFragment
    }

    /**
     * Null means no edit fragment with that tag is in the manager, which onBackPressed and the
     * close methods read as not editing. The Housekeeping getter creates a new instance when none
     * is tagged, so for that module the result is never null.
     */
    internal fun editDetailFragment(module: Module): Fragment? = when (module) {
        Module.ElementCreator -> editBuildingElementFragment
        Module.Housekeeping -> housekeepingChecklistFragment
        else -> editIssueFragment
    }

    /**
     * These tags must equal the strings the getters below search for; for example Housekeeping
     * gives "housekeepingTasks", which housekeepingTasksFragment looks up.
     */
    internal fun listFragmentName(module: Module) = when (module) {
        Module.ElementCreator -> "buildingElements"
        Module.Housekeeping -> "housekeepingTasks"
        else -> "issues"
    }

    internal fun detailFragmentName(module: Module) = when (module) {
        Module.ElementCreator -> "buildingElementDetail"
        else -> "issueDetail"
    }

    private fun editFragmentName(module: Module) = when (module) {
        Module.ElementCreator -> "editBuildingElement"
        Module.Housekeeping -> "housekeepingChecklist"
        else -> "editIssue"
    }

    /**
     * Evaluated on every read: the fragment already added under this tag, or else a new unattached
     * instance, so two reads before the tag is added give different objects.
     */
    private val issuesFragment: Fragment
        get() = supportFragmentManager.findFragmentByTag("issues") ?: IssuesFragment()

    private val issueDetailFragment: Fragment
        get() = supportFragmentManager.findFragmentByTag("issueDetail") ?: IssueDetailFragment()

    /**
     * No fallback instance: stays null until goToEdit or goToCreate adds a fragment under
     * "editIssue".
     */
    private val editIssueFragment: Fragment?
        get() = supportFragmentManager.findFragmentByTag("editIssue")

    private val buildingElementsFragment: Fragment
        get() = supportFragmentManager.findFragmentByTag("buildingElements") ?: BuildingElementsFragment()

    private val buildingElementDetailFragment: Fragment
        get() = supportFragmentManager.findFragmentByTag("buildingElementDetail") ?: BuildingElementDetailFragment()

    private val editBuildingElementFragment: Fragment?
        get() = supportFragmentManager.findFragmentByTag("editBuildingElement")

    private val housekeepingTasksFragment: Fragment
        get() = supportFragmentManager.findFragmentByTag("housekeepingTasks") ?: HousekeepingTasksFragment()

    private val housekeepingChecklistFragment: Fragment
        get() = supportFragmentManager.findFragmentByTag("housekeepingChecklist") ?: HousekeepingChecklistFragment()

    private val housekeepingTaskConfirmFragment: Fragment
        get() = supportFragmentManager.findFragmentByTag("housekeepingTaskConfirm") ?: HousekeepingTaskConfirmFragment()

    /**
     * Opened in onCreate and closed in onDestroy, so it spans the activity's lifetime.
     */
    private var realmInstance: Realm? = null
    /**
     * Reset to false whenever edit or create starts; while true, leaving the edit screen by back
     * press asks for confirmation first.
     */
    var userPerformedChanges: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setSupportActionBar(toolbar)
        nav_view.itemIconTintList = null
        nav_view.setNavigationItemSelectedListener(this)
        // The title is set once the suspending project() call returns; this launch is not limited
        // to the started state.
        lifecycleScope.launch {
            title = vm.project().name
        }
        ActionBarDrawerToggle(
            this,
            drawer,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close,
        ).also { drawer.addDrawerListener(it) }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        // Both casts throw ClassCastException if the layout holds a fragment of another type under
        // these ids.
        fragmentMap = supportFragmentManager.findFragmentById(R.id.fragment_map) as MapFragment
        fragmentBpAndFloorSelection =
            supportFragmentManager.findFragmentById(R.id.fragment_bpfloor_selection) as SelectBpAndFloorFragment
        realmInstance = Realm.getDefaultInstance()
        // Each handler below launches its own coroutines, so they run side by side rather than in
        // this order.
        handleModuleSelection()
        handleMapMode()
        navigateOnSelections()
        handleExpandAndCollapse()
        showMessageIfOffline()
        showDeviceId()

        handleFilters(mapContextVm)
    }

    /**
     * Runs two coroutines: one mirrors vm.module into the spinner and the left panel, the other
     * turns user picks in the spinner into module changes.
     */
    private fun handleModuleSelection() {
        // Options
        lifecycleScope.launchWhenStarted {
            // The module list is read once per launch; with zero or one module the spinner stays
            // disabled, and enableModuleSelection later checks the count the same way.
            val modules = vm.accessibleModules()
            spinner_module.adapter = RecyclerViewBaseAdapter(ModuleSelectionAdapter(modules))
            if (modules.size < 2) {
                disableModuleSelection()
            }
            // Repeated equal modules are dropped so the transaction below does not rerun; indexOf
            // returns -1 if the module is missing from the list.
            vm.module.distinctUntilChangedBy { it }.collect { module ->
                spinner_module.setSelection(modules.indexOf(module))
                val list = listFragment(module)
                val detail = detailFragment(module)
                // replace removes every fragment in fragment_left, including the previous module's
                // detail, before the new list is shown and the new detail is added hidden.
                supportFragmentManager.beginTransaction().apply {
                    replace(R.id.fragment_left, list, listFragmentName(module))
                    show(list)
                    add(R.id.fragment_left, detail, detailFragmentName(module))
                    hide(detail)
                }.commit()
            }
        }
        // Events
        lifecycleScope.launchWhenStarted {
            // Local to this launch, so the first emission is skipped again each time the coroutine
            // restarts.
            var yetToLaunch = true
            // The handler receives a reference holding the module current when this coroutine
            // starts.
            val moduleChange = ModuleChangeHandler(Ref.ObjectRef<Module>().apply { element = vm.latestModule }, vm)
            spinner_module.itemSelectionsIgnoringTagged().collect { position ->
                // The initial selection of the spinner is not a user choice
                if (yetToLaunch) {
                    yetToLaunch = false
                    return@collect
                }
                // The adapter's items are Module values; any other item type would fail this cast.
                val module = spinner_module.getItemAtPosition(position) as Module
                // The reset comes first, so the new module's own default filter stays.
                moduleChange(module)
                vm.selectModule(module)
            }
        }
    }

    private fun handleMapMode() {
        // Any Write mode opens the left panel; View leaves it as the user set it.
        lifecycleScope.launchWhenStarted {
            vm.mode.collect { mode ->
                if (mode != MapContextVm.Mode.View) {
                    expandLeftFragment()
                }
            }
        }
        // The map follows the mode: locked to the room with the preview marker while writing.
        lifecycleScope.launchWhenStarted {
            // A separate collector receives the same mode flow and the activity itself.
            vm.mode.collect(ModeCollector(this@MapActivity))
        }
    }

    private fun navigateOnSelections() {
        lifecycleScope.launchWhenStarted {
            // Each view-state emission goes to a collector holding the activity, which can call
            // its internal navigation methods.
            vm.viewState.collect(NavigateOnSelectionsCollector(this@MapActivity))
        }
    }

    /**
     * Does nothing when the detail is already visible; otherwise the list is hidden and the detail
     * shown, each in its own faded transaction.
     */
    internal fun goToDetails() {
        val module = vm.latestModule
        val detailFragment = detailFragment(module)
        if (!detailFragment.isVisible) {
            val twoList = listFragment(module)

            supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out,
                    android.R.anim.fade_in,
                    android.R.anim.fade_out,
                )
                hide(twoList)
            }.commit()

            supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out,
                    android.R.anim.fade_in,
                    android.R.anim.fade_out,
                )
                show(detailFragment)
            }.commit()
        }
    }

    /**
     * Precondition: the view state holds a building element for ElementCreator or an issue for
     * other non-Housekeeping modules, else the !! throws NullPointerException. Housekeeping counts
     * as Unchanged and always takes the ChangeSynced branch; an issue whose syncState is Created
     * gets ChangeUnsynced instead.
     */
    fun goToEdit() {
        userPerformedChanges = false

        val module = vm.latestModule

        // Spinner and drawer stay locked until closeEdit or closeCreate unlocks them.
        disableModuleSelection()
        disableDrawer()

        val syncState = when (module) {
            Module.ElementCreator -> mapContextVm.viewState.value
                .buildingElement!!
                .syncState
            Module.Housekeeping -> SyncState.Unchanged
            else -> mapContextVm.viewState.value
                .issue!!
                .syncState
        }

        if (syncState == SyncState.Created) {
            vm.mode.value = MapContextVm.Mode.Write.ChangeUnsynced(
                when (module) {
                    // ElementCreator needs both latestRoom and latestBuildingElement set; either
                    // being null throws here.
                    Module.ElementCreator -> MapContextVm.Mode.EntityType.BuildingElement(
                        roomId = vm.latestRoom!!.id,
                        type = vm.latestBuildingElement!!.type,
                    )
                    else -> MapContextVm.Mode.EntityType.Issue(
                        roomId = vm.latestBuildingElement?.takeIf { it.isRoom }?.id,
                    )
                },
            )
        } else {
            vm.mode.value = MapContextVm.Mode.Write.ChangeSynced(
                when (module) {
                    Module.ElementCreator -> MapContextVm.Mode.EntityType.BuildingElement(
                        roomId = vm.latestRoom!!.id,
                        type = vm.latestBuildingElement!!.type,
                    )
                    else -> MapContextVm.Mode.EntityType.Issue(
                        roomId = vm.latestBuildingElement?.takeIf { it.isRoom }?.id,
                    )
                },
            )
        }

        // The first transaction hides the floor selection, list and detail; the second adds a
        // fresh edit fragment under editFragmentName's tag so editDetailFragment finds it later.
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
            hide(fragmentBpAndFloorSelection)
            hide(listFragment(module))
            hide(detailFragment(module))
        }.commit()
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(
                android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out
            )
            add(
                R.id.fragment_left,
                when (vm.latestModule) {
                    Module.ElementCreator -> EditBuildingElementFragment()
                    Module.Housekeeping -> HousekeepingChecklistFragment()
                    else -> EditIssueFragment()
                },
                editFragmentName(module)
            )

            // Housekeeping also gets a confirm fragment in fragment_bottom under the tag that
            // backToListFragment and closeEdit remove.
            if (vm.latestModule == Module.Housekeeping) {
                add(
                    R.id.fragment_bottom,
                    HousekeepingTaskConfirmFragment(),
                    "housekeepingTaskConfirm"
                )
            }
        }.commit()
    }

    /**
     * A new building element starts as MonitoringPoint in latestRoom, which must be non-null for
     * ElementCreator.
     */
    fun goToCreate() {
        userPerformedChanges = false

        val module = vm.latestModule

        disableModuleSelection()
        disableDrawer()

        vm.mode.value = MapContextVm.Mode.Write.Create(
            when (module) {
                Module.ElementCreator -> MapContextVm.Mode.EntityType.BuildingElement(
                    roomId = vm.latestRoom!!.id,
                    type = BuildingElement.Type.MonitoringPoint,
                )
                else -> MapContextVm.Mode.EntityType.Issue(
                    roomId = vm.latestBuildingElement?.takeIf { it.isRoom }?.id,
                )
            },
        )

        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
            hide(fragmentBpAndFloorSelection)
            hide(listFragment(module))
            hide(detailFragment(module))
        }.commit()
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
            // Only ElementCreator gets its own create fragment here; every other module gets
            // EditIssueFragment, tagged by editFragmentName so onBackPressed and closeCreate can
            // find it.
            add(
                R.id.fragment_left,
                when (vm.latestModule) {
                    Module.ElementCreator -> EditBuildingElementFragment()
                    else -> EditIssueFragment()
                },
                editFragmentName(module)
            )
        }.commit()
    }

    private fun disableDrawer() {
        // Locked closed until enableDrawer unlocks it.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    private fun disableModuleSelection() {
        // selectedView can be null when the spinner shows no item, hence the safe call; the 0.7
        // alpha is undone to 1 by enableModuleSelection.
        spinner_module.isEnabled = false
        spinner_module.selectedView?.isEnabled = false
        spinner_module.alpha = 0.7f
    }

    /**
     * Acts only while the detail is visible; otherwise nothing changes.
     */
    internal fun backToListFragment() {
        val module = vm.latestModule

        val fragmentTodoList = listFragment(module)
        val fragmentInfo = detailFragment(module)

        if (fragmentInfo.isVisible) {

            supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out,
                    android.R.anim.fade_in,
                    android.R.anim.fade_out,
                )
                hide(fragmentInfo)
            }.commit()

            supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out,
                    android.R.anim.fade_in,
                    android.R.anim.fade_out,
                )
                show(fragmentTodoList)
                if (module == Module.Housekeeping) {
                    // The confirm fragment is removed only when one is found under its tag and is
                    // still added.
                    supportFragmentManager.findFragmentByTag("housekeepingTaskConfirm")
                        ?.let {
                            if (it.isAdded) {
                                this@apply.remove(housekeepingTaskConfirmFragment)
                            }
                        }
                }
            }.commit()

            // The housekeeping task VM is cleared before the selection goes back to the list.
            lifecycleScope.launch {
                // Runs in a coroutine after both transactions are committed.
                if (module == Module.Housekeeping) {
                    housekeepingTaskVm.clear()
                }
                selectBackToList(module)
            }
        }
    }

    internal fun expandLeftFragment() {
        // The panel and the two buttons switch together: while expanded, the expand button is
        // INVISIBLE and keeps its space.
        fragment_left.visibility = View.VISIBLE
        todo_button_expand.visibility = View.INVISIBLE
        todo_button_collapse.visibility = View.VISIBLE
    }

    private fun handleExpandAndCollapse() {
        // Each button's clicks are collected for as long as the activity is started.
        lifecycleScope.launchWhenStarted {
            todo_button_collapse
                .clicks()
                .collect { collapseLeftFragment() }
        }
        lifecycleScope.launchWhenStarted {
            todo_button_expand
                .clicks()
                .collect { expandLeftFragment() }
        }
    }

    internal fun collapseLeftFragment() {
        // GONE removes the panel from layout entirely, unlike the INVISIBLE buttons.
        fragment_left.visibility = View.GONE
        todo_button_expand.visibility = View.VISIBLE
        todo_button_collapse.visibility = View.INVISIBLE
    }

    private fun showDeviceId() {
        lifecycleScope.launchWhenStarted {
            // Construction hides the device id; Hotel shows it only when the project has a
            // non-null deviceId.
            when (config.flavor) {
                AppFlavor.Construction -> {
                    device_id_container.visibility = View.GONE
                }
                AppFlavor.Hotel -> {
                    val deviceId = vm.project().deviceId
                    if (deviceId != null) {
                        device_id_number.text = deviceId
                        device_id_container.visibility = View.VISIBLE
                        // Collecting clicks suspends here for as long as the activity stays
                        // started, opening the app-info dialog on each tap.
                        device_id_container
                            .clicks()
                            .collect {
                                AppInfo.showDialog(this@MapActivity, user.fullname, deviceId)
                            }
                    }
                }
            }
        }
    }

    private fun showMessageIfOffline() {
        // View id of the offline snackbar
        val snackId = 32487665
        lifecycleScope.launchWhenStarted {
            // Emissions pass only when the key from OnlineConnectivityFilter changes, so repeated
            // equal states show no new snackbar.
            vm.connectivity
                .distinctUntilChangedBy(OnlineConnectivityFilter)
                .collect(ShowMessageIfOfflineCollector(this@MapActivity, snackId))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Adds the info and logout items to the toolbar.
        menuInflater.inflate(R.menu.menu_right, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_info -> {
                // Launched because project() suspends before the dialog can show the device id.
                lifecycleScope.launch {
                    AppInfo.showDialog(this@MapActivity, user.fullname, vm.project().deviceId)
                }
            }
            R.id.menu_item_logout -> {
                // Logout runs only after the positive button; the negative button just dismisses.
                AlertDialog.Builder(this)
                    .setTitle(R.string.logout)
                    .setMessage(R.string.i18n_logout_confirmation)
                    .setPositiveButton(getString(R.string.i18n_yes)) { _, _ ->
                        loginService.logout()
                    }
                    .setNegativeButton(getString(R.string.i18n_no), null)
                    .show()
            }
        }

        // Returns the superclass result for every item, including the two handled here.
        return super.onOptionsItemSelected(item)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The drawer closes first for every item.
        drawer.closeDrawer(GravityCompat.START)

        when (item.itemId) {
            R.id.nav_project -> {
                // Finishing returns the user to whatever screen started this activity.
                finish()
            }
            R.id.nav_sync -> {
                // The panel goes back to the list before syncing; every result other than Synced
                // shows the failure message, then the progress bar is hidden.
                backToListFragment()
                showLoading()
                lifecycleScope.launch {
                    when (vm.sync()) {
                        SyncResult.Synced -> {
                            coordinator_layout.showSnackBarWithOkButton(R.string.i18n_synchronized_data)
                        }
                        else -> {
                            coordinator_layout.showSnackBarWithOkButton(R.string.i18n_synchronize_failure)
                        }
                    }
                    hideLoading()
                }
            }
            R.id.nav_download_pictures -> {
                lifecycleScope.launch {
                    vm.downloadAllPictures()
                }
            }
        }

        // True marks the item as handled, whatever its id.
        return true
    }

    private fun showLoading() {
        progress_bar.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        progress_bar.visibility = View.GONE
    }

    /**
     * Checked in order: an open drawer closes, a visible edit asks to close, a visible detail
     * returns to the list, and anything else falls to the default back behavior.
     */
    override fun onBackPressed() {
        val module = vm.latestModule

        when {
            drawer.isDrawerOpen(GravityCompat.START) -> {
                drawer.closeDrawer(GravityCompat.START)
            }
            editDetailFragment(module)?.isVisible == true -> {
                confirmCloseEditCreate()
            }
            detailFragment(module).isVisible -> {
                backToListFragment()
            }
            else -> super.onBackPressed()
        }
    }

    /**
     * Create mode closes the create flow; any other mode, including the two change modes, closes
     * the edit flow.
     */
    private fun MapActivity.closeEditOrCreate() {
        if (vm.mode.value is MapContextVm.Mode.Write.Create) {
            closeCreate()
        } else {
            closeEdit()
        }
    }

    private fun confirmCloseEditCreate() {
        // Without changes the edit closes immediately; otherwise a dialog asks, and its negative
        // button only dismisses it.
        if (!userPerformedChanges) {
            closeEditOrCreate()
            return
        }

        AlertDialog.Builder(this)
            .setMessage(R.string.cancel_editing)
            .setPositiveButton(R.string.i18n_yes) { _, _ ->
                closeEditOrCreate()
            }
            .setNegativeButton(R.string.i18n_no) { _, _ -> }
            .show()
    }

    fun closeEdit() {
        // Runs in a coroutine because updateCoords and issue() suspend; returns after clearing the
        // coords when no edit fragment is found.
        lifecycleScope.launch {
            mapContextVm.updateCoords(null)

            val module = vm.latestModule
            val editFragment = editDetailFragment(module) ?: return@launch

            vm.mode.value = MapContextVm.Mode.View

            val issueId = vm.viewState.value.issue?.id
            // A null issue id gives null, which is not Completed, so isCompleted is false and the
            // detail is shown again.
            val isCompleted = issueId?.let { vm.issue(it).first()?.state } == IssueState.Completed

            supportFragmentManager.beginTransaction().apply {
                remove(editFragment)
                when (vm.latestModule) {
                    // Housekeeping drops its confirm fragment, clears the task view model and
                    // always returns to the list; other modules return to the list only for a
                    // completed issue.
                    Module.Housekeeping -> {
                        remove(housekeepingTaskConfirmFragment)
                        housekeepingTaskVm.clear()
                        show(listFragment(module))
                    }
                    else -> when {
                        isCompleted -> {
                            show(listFragment(module))
                        }
                        else -> {
                            show(detailFragment(module))
                        }
                    }
                }
                show(fragmentBpAndFloorSelection)
            }.commit()

            enableModuleSelection()
            enableDrawer()
        }
    }

    private fun enableModuleSelection() {
        // The spinner is re-enabled only with more than one item, matching the check in
        // handleModuleSelection.
        spinner_module.takeIf { it.count > 1 }?.also {
            spinner_module.isEnabled = true
            spinner_module.selectedView?.isEnabled = true
            spinner_module.alpha = 1f
        }
    }

    private fun enableDrawer() {
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    fun closeCreate() {
        // Coords are cleared, and for Housekeeping the selection is dropped, in a coroutine; the
        // steps below run without waiting for it.
        lifecycleScope.launch {
            mapContextVm.updateCoords(null)

            if (vm.latestModule == Module.Housekeeping) {
                mapContextVm.select(Selection.Deselection.IssueAndBuildingElement)
            }
        }
        val module = vm.latestModule

        val editFragment = editDetailFragment(module) ?: return

        vm.mode.value = MapContextVm.Mode.View

        // Create always returns to the list, never to a detail.
        supportFragmentManager.beginTransaction().apply {
            remove(editFragment)
            show(fragmentBpAndFloorSelection)
            show(listFragment(module))
        }.commit()

        enableModuleSelection()
        enableDrawer()
    }

    override fun onDestroy() {
        // Nulled after closing, so a later call finds nothing to close.
        realmInstance?.close()
        realmInstance = null
        super.onDestroy()
    }
}
