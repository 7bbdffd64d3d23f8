/*
 * Bundles build, device and server settings into one immutable value, with a nested enum of HTTP
 * logging levels.
 */
package com.brasano.core.model

data class AppConfiguration(
    val flavor: AppFlavor,
    val isDebug: Boolean,
    val osVersion: Int,
    val versionName: String,
    val versionCode: Int,
    val buildTime: Long,
    val serverBaseUrl: String,
    val serverAppKey: String,
    val debugHttpLoglevel: HttpLogLevel,
) {
    enum class HttpLogLevel {
        NONE,
        BASIC,
        HEADERS,
        BODY
    }
}
