/*
 * Generic Gson wrapper mapping a JSON "results" array to values.
 */
package com.brasano.backendapi.dto.shared

import com.google.gson.annotations.SerializedName

data class ResultDto<T>(@SerializedName("results") val values: List<T>?)
