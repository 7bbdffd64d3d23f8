/*
 * Wires the navigation drawer's filter menu to a stream of filter states for the map screen. It
 * looks up the fixed switch rows, adds one switch row per company from mapContextVm, and turns
 * every switch and the reset button into click flows, bundled in a FilterSources value.
 * filterDialogue takes those flows and emits states. Each emitted state sets the switch check
 * marks, and row visibility comes from mapContextVm.latestModule as read at that moment. All menu
 * lookups run before the launch, so the drawer views must already be inflated when this is called.
 */
package com.brasano.map

import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.Module
import com.brasano.map.R
import com.google.android.material.navigation.NavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import ru.ldralighieri.corbind.view.clicks

/**
 * The activity's layout must hold a NavigationView with id nav_view that carries every menu item
 * id looked up here. The collection this starts lasts as long as the activity's lifecycleScope.
 */
fun AppCompatActivity.handleFilters(
    mapContextVm: MapContextVm
) {
    val menuItemPriorityMinor =
        SwitchMenuItem.fromMenuId(
            findViewById<NavigationView>(R.id.nav_view).menu,
            R.id.menuitem_filter_defects_minor
        )
    val menuItemPriorityMajor =
        SwitchMenuItem.fromMenuId(
            findViewById<NavigationView>(R.id.nav_view).menu,
            R.id.menuitem_filter_defects_major
        )
    val menuItemInfos =
        SwitchMenuItem.fromMenuId(
            findViewById<NavigationView>(R.id.nav_view).menu,
            R.id.menuitem_filter_infos
        )


    // Besides wrapping the row, this labels it as the header of the building element type group.
    // The status and companies "all" rows below get their header text the same way.
    val menuItemBeAll =
        SwitchMenuItem.fromMenuId(findViewById<NavigationView>(R.id.nav_view).menu, R.id.menuitem_filter_be_all)
            .also { it ->
                it.item.actionView.findViewById<TextView>(R.id.text)
                    .setText(R.string.filter_be)
            }
    val menuItemCeilingBreaks =
        SwitchMenuItem.fromMenuId(
            findViewById<NavigationView>(R.id.nav_view).menu,
            R.id.menuitem_filter_be_ceiling_break
        )
    val menuItemDoors =
        SwitchMenuItem.fromMenuId(findViewById<NavigationView>(R.id.nav_view).menu, R.id.menuitem_filter_be_doors)
    val menuItemMonitoringPoints =
        SwitchMenuItem.fromMenuId(
            findViewById<NavigationView>(R.id.nav_view).menu,
            R.id.menuitem_filter_be_monitoring_points
        )
    val menuItemWallBreaks =
        SwitchMenuItem.fromMenuId(findViewById<NavigationView>(R.id.nav_view).menu, R.id.menuitem_filter_be_wall_break)

    val menuItemStatusOpen =
        SwitchMenuItem.fromMenuId(findViewById<NavigationView>(R.id.nav_view).menu, R.id.menuitem_filter_status_open)
    val menuItemStatusRejected =
        SwitchMenuItem.fromMenuId(findViewById<NavigationView>(R.id.nav_view).menu, R.id.menuitem_filter_status_rejected)
    val menuItemStatusReleased =
        SwitchMenuItem.fromMenuId(findViewById<NavigationView>(R.id.nav_view).menu, R.id.menuitem_filter_status_released)

    // The general filters row is only a title: its text is set and its switch is hidden, and no
    // click flow is read from it.
    val menuFilters = findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.menuitem_filters_all).actionView
        .also {
            it.findViewById<TextView>(R.id.text).setText(R.string.filters)
            it.findViewById<SwitchMaterial>(R.id.menu_switch).isGone = true
        }

    // The reset row's action view holds a button, not a switch, so its clicks feed resetClicked
    // directly.
    val buttonReset =
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.menuitem_filter_reset).actionView
            .findViewById<Button>(R.id.button)
            .also {
                it.setText(R.string.filter_reset)
            }

    val menuItemStatusAll =
        SwitchMenuItem.fromMenuId(findViewById<NavigationView>(R.id.nav_view).menu, R.id.menuitem_filter_status_all)
            .also { it ->
                it.item.actionView.findViewById<TextView>(R.id.text)
                    .setText(R.string.filter_issue_status)
            }

    val menuItemCompaniesAll =
        SwitchMenuItem.fromMenuId(findViewById<NavigationView>(R.id.nav_view).menu, R.id.menuitem_filters_companies_all)
            .also { it ->
                it.item.actionView.findViewById<TextView>(R.id.text)
                    .setText(R.string.companies)
            }

    // Empties the companies group before rows are added, so the group holds only the company rows
    // created below plus the without-company row.
    findViewById<NavigationView>(R.id.nav_view).menu.removeGroup(R.id.companies)

    // The company rows are built from this list once, so a company added later gets no row until
    // this function runs again.
    val companies = mapContextVm.companies()
    // clickFlow for every company
    val companyClickFlows = companies.map { company ->
        val menuItem = findViewById<NavigationView>(R.id.nav_view).menu
            .add(R.id.companies, 0, 0, company.name).also { menuItem ->
                val layout = layoutInflater.inflate(R.layout.menu_switchgroup, null)
                // Each row gets its own inflated switch layout as its action view, and
                // SwitchMenuItem reads the row's switch from that layout.
                menuItem.actionView = layout
            }
        val item = SwitchMenuItem(menuItem)
        // Each click is mapped to its company, so after merging, a collector can tell which row
        // was tapped. The pair keeps the row so its check mark can be updated later.
        item to item.clicks().map { company }
    }
    val menuItemCompanies = companyClickFlows.map { it.first }

    // combine all company flows to one generic emitting when any of the company flows click
    // The click follows the company
    val companyClickedFlow =
        companyClickFlows.map { it.second }.let { flows -> merge(*flows.toTypedArray()) }

    // This row is added after all company rows. Its clicks go to withoutCompanyClicked, not to the
    // merged company flow.
    val menuItemCompanyNone =
        findViewById<NavigationView>(R.id.nav_view).menu.add(R.id.companies, 0, 0, getString(R.string.without_company))
            .also { menuItem ->
                val layout = layoutInflater.inflate(R.layout.menu_switchgroup, null)
                menuItem.actionView = layout
            }.let { SwitchMenuItem(it) }

    lifecycleScope.launch {
        // The flows are grouped by filter kind. Building element clicks merge into one typeClicked
        // flow that carries the tapped type, so tapping the door row emits Door.
        val filterSource = FilterSources(
            generic = FilterSources.Generic(
                resetClicked = buttonReset.clicks(),
                priorityMinorClicked = menuItemPriorityMinor.clicks(),
                priorityMajorClicked = menuItemPriorityMajor.clicks(),
                infosClicked = menuItemInfos.clicks()
            ),
            buildingElementType = FilterSources.BuildingElementType(
                allClicked = menuItemBeAll.clicks(),
                typeClicked = merge(
                    menuItemCeilingBreaks.clicks()
                        .map { BuildingElement.Type.CeilingBreak },
                    menuItemDoors.clicks().map { BuildingElement.Type.Door },
                    menuItemMonitoringPoints.clicks()
                        .map { BuildingElement.Type.MonitoringPoint },
                    menuItemWallBreaks.clicks().map { BuildingElement.Type.WallBreak },
                )
            ),
            issueStatus = FilterSources.IssueStatus(
                allClicked = menuItemStatusAll.clicks(),
                openClicked = menuItemStatusOpen.clicks(),
                rejectedClicked = menuItemStatusRejected.clicks(),
                releasedClicked = menuItemStatusReleased.clicks()
            ),
            companies = FilterSources.Companies(
                allClicked = menuItemCompaniesAll.clicks(),
                companyClicked = companyClickedFlow,
                withoutCompanyClicked = menuItemCompanyNone.clicks()
            )
        )

        // collect suspends for the life of the coroutine. Each state is a full snapshot, so every
        // switch is set on each emission, not only the one that changed.
        filterDialogue(mapContextVm, companies, filterSource)
            .collect { state ->
                val latestModule = mapContextVm.latestModule

                // Visibility depends on the module read here, not on the state. A module change
                // therefore shows in the menu only when the next state is emitted.
                val moduleIsQuality = latestModule == Module.Quality
                val moduleIsTodo = latestModule == Module.Todo
                val moduleIsInfos = latestModule == Module.Info
                val moduleIsElementCreator = latestModule == Module.ElementCreator
                val moduleIsHousekeeping = latestModule == Module.Housekeeping


                menuFilters.isVisible = moduleIsHousekeeping.not()
                buttonReset.isVisible = moduleIsHousekeeping.not()
                // Reset can be pressed only when some filter is off; with all filters enabled
                // there is nothing to reset.
                buttonReset.isEnabled = state.allEnabled.not()
                // defects/priority
                menuItemPriorityMinor.item.isVisible = moduleIsQuality || moduleIsTodo
                menuItemPriorityMajor.item.isVisible = moduleIsQuality || moduleIsTodo
                menuItemPriorityMinor.switch.isChecked =
                    state.generic.priorityMinorEnabled
                menuItemPriorityMajor.switch.isChecked =
                    state.generic.priorityMajorEnabled
                // infos
                menuItemInfos.item.isVisible = moduleIsTodo || moduleIsInfos
                menuItemInfos.switch.isChecked = state.generic.infosEnabled

                // be
                menuItemBeAll.item.isVisible = moduleIsHousekeeping.not()
                menuItemBeAll.switch.isChecked = state.buildingElementType.allEnabled
                menuItemCeilingBreaks.item.isVisible = moduleIsHousekeeping.not()
                menuItemCeilingBreaks.switch.isChecked =
                    state.buildingElementType.enabled.getValue(BuildingElement.Type.CeilingBreak)
                menuItemDoors.item.isVisible = moduleIsHousekeeping.not()
                menuItemDoors.switch.isChecked =
                    state.buildingElementType.enabled.getValue(BuildingElement.Type.Door)
                menuItemMonitoringPoints.item.isVisible = moduleIsHousekeeping.not()
                menuItemMonitoringPoints.switch.isChecked =
                    state.buildingElementType.enabled.getValue(BuildingElement.Type.MonitoringPoint)
                menuItemWallBreaks.item.isVisible = moduleIsHousekeeping.not()
                menuItemWallBreaks.switch.isChecked =
                    state.buildingElementType.enabled.getValue(BuildingElement.Type.WallBreak)

                // status
                menuItemStatusAll.item.isVisible = moduleIsQuality || moduleIsTodo
                menuItemStatusAll.switch.isChecked = state.issueStatus.allEnabled
                menuItemStatusOpen.item.isVisible = moduleIsQuality || moduleIsTodo
                menuItemStatusOpen.switch.isChecked = state.issueStatus.openEnabled
                menuItemStatusRejected.item.isVisible = moduleIsQuality || moduleIsTodo
                menuItemStatusRejected.switch.isChecked = state.issueStatus.rejectedEnabled
                menuItemStatusReleased.item.isVisible = moduleIsQuality || moduleIsTodo
                menuItemStatusReleased.switch.isChecked = state.issueStatus.releasedEnabled

                // companies
                menuItemCompaniesAll.item.isVisible =
                    moduleIsElementCreator.not() && moduleIsHousekeeping.not()
                menuItemCompaniesAll.switch.isChecked = state.companies.allEnabled
                menuItemCompanies.forEach {
                    it.item.isVisible = moduleIsElementCreator.not() && moduleIsHousekeeping.not()
                }
                // Rows and values are paired by position, so the iteration order of enabled must
                // follow the companies list. zip stops at the shorter of the two.
                menuItemCompanies.zip(state.companies.enabled.values)
                    .forEach { (menuItemSwitch, enabled) -> menuItemSwitch.switch.isChecked = enabled }
                menuItemCompanyNone.item.isVisible =
                    moduleIsElementCreator.not() && moduleIsHousekeeping.not()
                // The without-company switch is set from its own flag, outside the positional
                // pairing above.
                menuItemCompanyNone.switch.isChecked = state.companies.withoutCompanyEnabled
            }
    }
}
