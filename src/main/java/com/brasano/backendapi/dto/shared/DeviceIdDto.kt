/*
 * Wraps a nullable device identifier serialized under the device_id key.
 */
package com.brasano.backendapi.dto.shared

import com.google.gson.annotations.SerializedName

data class DeviceIdDto(@SerializedName("device_id") val value: String?)
