/*
 * Shows a progress bar, then collects the view model's dialogue flow while the activity is
 * started, passing it the retries flow as input. An OK state hides the progress bar and puts the
 * module and project fragments into their containers. An Offline state opens a retry dialog, and
 * its Yes button emits into retries so the view model can try again. The options menu sends the
 * info, delete and logout actions to the view model.
 */
package com.brasano.project

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.lifecycleScope
import com.brasano.appinfo.AppInfo
import com.brasano.core.model.user.fullname
import com.brasano.util.flow.listenerSharedFlow
import com.brasano.util.showSnackBar
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import androidx.appcompat.app.AppCompatActivity

class SelectModuleAndProjectActivity : AppCompatActivity(R.layout.activity_selectproject) {
    private val vm by viewModel<SelectModuleAndProjectVm>()
    /**
     * Each tap on Yes in the retry dialog calls tryEmit on this flow, and the flow is handed to
     * vm.dialogue as its retry signal.
     */
    private val retries: MutableSharedFlow<Unit> = listenerSharedFlow()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        showLoading()
        // Collection pauses while the activity is stopped, so dialogs and fragment transactions
        // only start while it is started.
        lifecycleScope.launchWhenStarted {
            vm.dialogue(retries).collect {
                when (it) {
                    SelectModuleAndProjectVm.ViewState.OK -> {
                        hideLoading()
                        // Because the fragments are added with replace, a later OK puts new
                        // instances into the containers instead of stacking them on the old ones.
                        showFragments()
                    }
                    // The progress bar stays visible behind the dialog until an OK state arrives.
                    SelectModuleAndProjectVm.ViewState.Offline -> showRetryDialog()
                }
            }
        }
    }

    private fun showLoading() {
        findViewById<LinearLayout>(R.id.progress_bar).visibility = View.VISIBLE
    }

    internal fun hideLoading() {
        findViewById<LinearLayout>(R.id.progress_bar).visibility = View.INVISIBLE
    }

    internal fun showFragments() {
        //module selector fragment
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.fragment_select_module, SelectModuleFragment())
            replace(R.id.fragment_select_project, SelectProjectFragment())
            commit()
        }
    }

    /**
     * No only closes the dialog and emits nothing, so no retry is signalled.
     */
    internal fun showRetryDialog() {
        AlertDialog.Builder(this)
            .setCancelable(true)
            .setMessage(R.string.i18n_could_not_find_projects_try_again)
            .setPositiveButton(R.string.i18n_yes) { _, _ ->
                retries.tryEmit(Unit)
            }
            .setNegativeButton(R.string.i18n_no, null)
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.select_project_menu_right, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_info -> {
                AppInfo.showDialog(this, vm.user.fullname)
            }

            R.id.menu_item_delete_all_projects -> {
                // Both deletions run in this coroutine in order, and the snackbar appears only
                // after both calls return.
                lifecycleScope.launch {
                    vm.deleteAllProjects()
                    vm.deleteAllImages()
                    findViewById<CoordinatorLayout>(R.id.coordinator_layout).showSnackBar(R.string.i18n_all_projects_deleted, 0)
                }
            }
            R.id.menu_item_delete_all_images -> {
                // This is called outside a coroutine, so the snackbar appears as soon as the call
                // returns.
                vm.deleteAllImages()
                findViewById<CoordinatorLayout>(R.id.coordinator_layout).showSnackBar(R.string.i18n_all_project_images_deleted, 0)

            }

            R.id.menu_item_logout -> {
                AlertDialog.Builder(this)
                    .setTitle("Logout")
                    .setMessage(R.string.i18n_logout_confirmation)
                    .setPositiveButton(getString(R.string.i18n_yes)) { _, _ ->
                        vm.logout()
                    }
                    .setNegativeButton(getString(R.string.i18n_no), null)
                    .show()

            }
        }

        // The result of the superclass call is returned even for items handled above.
        return super.onOptionsItemSelected(item)
    }
}
