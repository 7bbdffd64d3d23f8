package com.brasano.db.migration

/**
 * A company as read from the rows before migration 6→7 rebuilds them.
 */
internal data class Company(val id: String, val name: String)
