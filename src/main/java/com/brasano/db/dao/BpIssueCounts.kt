/*
 * Groups per-floor FloorIssueCounts, keyed by string, under one bpId; ProjectIssueCounts nests
 * these.
 */
package com.brasano.db.dao

data class BpIssueCounts(val bpId: String, val floors: Map<String, FloorIssueCounts>)
