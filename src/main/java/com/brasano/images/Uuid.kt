package com.brasano.images

/**
 * Matches UUID.randomUUID().toString(), the temporary backend id of a locally created issue.
 */
internal val uuidRegex = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
