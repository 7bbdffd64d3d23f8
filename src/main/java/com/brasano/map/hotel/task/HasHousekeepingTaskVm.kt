/*
 * Lets a type expose a housekeeping task view model to its users.
 */
package com.brasano.map.hotel.task

interface HasHousekeepingTaskVm {
    val housekeepingTaskVm: HousekeepingTaskVm
}
