/*
 * Builds and shows an info dialog with a support contact line, the app flavor, version name, build
 * month and year, a debug marker and optional login and device lines. Build data comes from an
 * AppConfiguration that koin supplies lazily on first use.
 */
package com.brasano.appinfo

import android.content.Context

import androidx.appcompat.app.AlertDialog

import com.brasano.core.model.AppConfiguration
import com.brasano.core.model.AppFlavor

import com.brasano.util.koin

import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime

object AppInfo {
    private val configuration: AppConfiguration by lazy { koin().get<AppConfiguration>() }

    fun showDialog(context: Context, fullUserName: String? = null, deviceId: String? = null) {
        // buildTime holds epoch milliseconds and is read at UTC, so near a month boundary the
        // month shown can differ from the device's local month.
        val buildTime = ZonedDateTime
            .ofInstant(Instant.ofEpochMilli(configuration.buildTime), ZoneId.ofOffset("UTC", ZoneOffset.UTC))
        val flavor = when (configuration.flavor) {
            AppFlavor.Construction -> "construction"
            AppFlavor.Hotel -> "hotel service"
        }
        val message = context.getString(R.string.i18n_contact) + ": support@company.example\n\n" +
            "$flavor v${configuration.versionName} – ${buildTime.monthValue.toString().padStart(2, '0')}/${ buildTime.year }" +
            (if (configuration.isDebug) " (debug)" else "") +
            "\npowered by Example Co" +
            (if (fullUserName != null) "\n\nLogin: $fullUserName" else "") +
            (if (deviceId != null) "\nDevice ID: $deviceId" else "")
        AlertDialog.Builder(context)
            .setTitle("Info")
            .setMessage(message)
            .setPositiveButton(context.getString(R.string.i18n_close), null)
            .show()
    }
}
