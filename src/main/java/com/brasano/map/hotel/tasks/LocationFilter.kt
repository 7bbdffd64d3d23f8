package com.brasano.map.hotel.tasks

/**
 * Location grouping carried by the filter-by-location intent: project or floor.
 */
enum class LocationFilter { Project, Floor }
