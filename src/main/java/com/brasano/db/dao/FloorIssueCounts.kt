/*
 * Pairs a floorId with its ElementCounts; BpIssueCounts holds these per floor.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.ElementCounts

data class FloorIssueCounts(val floorId: String, val counts: ElementCounts)
