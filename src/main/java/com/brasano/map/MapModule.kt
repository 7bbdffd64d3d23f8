/*
 * Registers the map feature's view models with Koin. The project-scoped DefaultMapContextVm is
 * built from a caller-supplied project id, and every other view model here takes a MapContextVm
 * passed in by the caller rather than resolved from the container. A screen therefore has to
 * obtain the context view model first and hand it to each dependent view model, so they all share
 * one context. All remaining constructor arguments come from get().
 */
package com.brasano.map

import com.brasano.images.CameraService
import com.brasano.map.bpfloorselection.SelectBpAndFloorVm
import com.brasano.map.buildingelements.BuildingElementDetailVm
import com.brasano.map.buildingelements.BuildingElementsVm
import com.brasano.map.buildingelements.EditBuildingElementVm
import com.brasano.map.hotel.task.HousekeepingTaskVm
import com.brasano.map.hotel.tasks.HousekeepingTasksVm
import com.brasano.map.issues.EditIssueVm
import com.brasano.map.issues.IssueDetailVm
import com.brasano.map.issues.IssuesVm
import com.brasano.map.map.MapVm
import kotlinx.coroutines.flow.Flow
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val mapModule = module {
    // The project id arrives through parametersOf. The thirteen get() calls resolve by the
    // constructor's parameter types, so reordering constructor parameters of distinct types needs
    // no change here.
    viewModel { (projectId: String) ->
        DefaultMapContextVm(
            projectId,
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }

    viewModel { (mapContextVm: MapContextVm) ->
        IssuesVm(
            mapContextVm,
            get()
        )
    }

    viewModel { (mapContextVm: MapContextVm) ->
        IssueDetailVm(
            get(),
            mapContextVm,
            get(),
            get()
        )
    }

    viewModel { (mapContextVm: MapContextVm) ->
        EditIssueVm(
            get(),
            mapContextVm,
            get(),
            get(),
            get()
        )
    }

    viewModel { (mapContextVm: MapContextVm) ->
        BuildingElementsVm(
            mapContextVm
        )
    }

    viewModel { (mapContextVm: MapContextVm) ->
        BuildingElementDetailVm(
            mapContextVm,
            get()
        )
    }

    viewModel { (mapContextVm: MapContextVm) ->
        EditBuildingElementVm(
            mapContextVm,
            get()
        )
    }

    viewModel { (mapContextVm: MapContextVm) ->
        SelectBpAndFloorVm(
            mapContextVm,
            get()
        )
    }

    viewModel { (mapContextVm: MapContextVm) ->
        HousekeepingTasksVm(
            mapContextVm,
            get()
        )
    }

    // Koin matches destructured parameters by position, so callers must pass the context view
    // model, camera service and lifecycle flow in exactly this order.
    viewModel { (mapContextVm: MapContextVm, cameraService: CameraService, lifecycleIsResumedFlow: Flow<Boolean>) ->
        HousekeepingTaskVm(
            mapContextVm,
            cameraService,
            lifecycleIsResumedFlow,
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }

    // androidContext() supplies the application Context given to Koin at startup.
    viewModel { (mapContextVm: MapContextVm) ->
        MapVm(
            get(),
            androidContext(),
            mapContextVm,
            get()
        )
    }
}
