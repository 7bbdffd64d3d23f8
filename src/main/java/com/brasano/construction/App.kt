/*
 * Sets up the application process: onCreate initialises the time-zone library, turns on crash
 * reporting and analytics, starts Koin with the app configuration and the feature modules, opens
 * Realm, and schedules the image sync alarm. The order matters because
 * configureDependencyInjection runs before initDatabase, whose coroutine looks up the
 * ImageDownloadJobDao through koin(), and Realm's default configuration is set before that
 * coroutine is launched.
 */
package com.brasano.construction

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import com.brasano.backendapi.backendModule
import com.brasano.db.dao.ImageDownloadJobDao
import com.brasano.db.dbModule
import com.brasano.db.migration.migrateRealm
import com.brasano.documents.documentsModule
import com.brasano.images.imageModule
import com.brasano.login.loginModule
import com.brasano.map.mapModule
import com.brasano.navigation.navigationModule
import com.brasano.project.projectModule
import com.brasano.repo.repoModule
import com.brasano.security.securityModule
import com.brasano.sync.ImageSyncBroadcastReceiver
import com.brasano.sync.syncModule
import com.brasano.util.koin
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.threetenabp.AndroidThreeTen
import io.realm.Realm
import io.realm.RealmConfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module
import timber.log.Timber

class App : Application() {

    override fun onCreate() {
        super.onCreate()

        // Runs first so that ThreeTen date and time code in the later steps has its time-zone
        // rules loaded.
        AndroidThreeTen.init(this)
        configureLoggingAndReporting()
        configureDependencyInjection()
        initDatabase()
        scheduleRegularImageSync()
    }

    private fun configureLoggingAndReporting() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true)

        // From here on every Timber call is sent through CrashlyticsLoggingTree.
        Timber.plant(CrashlyticsLoggingTree())
    }

    private fun configureDependencyInjection() =
            startKoin {
                androidContext(applicationContext)
                modules(
                        module {
                            // Koin builds the configuration once, on first request, and hands the
                            // same instance to every consumer.
                            single { appConfiguration() }
                        }
                        , navigationModule
                        , backendModule
                        , dbModule
                        , documentsModule
                        , imageModule
                        , loginModule
                        , mapModule
                        , projectModule
                        , repoModule
                        , securityModule
                        , syncModule
                )
            }

    private fun initDatabase() {
        Realm.init(applicationContext)
        val config = RealmConfiguration.Builder()
                .schemaVersion(12) // Must be bumped when the schema changes
                .migration(::migrateRealm) // Migration to run instead of throwing an exception
                .allowWritesOnUiThread(true)
                .compactOnLaunch()
                .build()

        // Realm.getDefaultInstance() opens databases with this configuration from now on.
        Realm.setDefaultConfiguration(config)
        // The clean-up runs after onCreate returns, on the main thread, which
        // allowWritesOnUiThread permits for Realm writes.
        GlobalScope.launch(Dispatchers.Main) {
            koin().get<ImageDownloadJobDao>().clean()
        }
    }

    private fun scheduleRegularImageSync() {
        applicationContext.run {
            // RTC_WAKEUP fires the first sync right away and then about every fifteen minutes,
            // waking the device if needed. Each launch builds an equal PendingIntent (same
            // receiver and request code 0), so AlarmManager replaces the earlier alarm instead of
            // adding another.
            getSystemService(AlarmManager::class.java).setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(),
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                    PendingIntent.getBroadcast(this, 0, Intent(this, ImageSyncBroadcastReceiver::class.java), 0))
        }
    }
}
