/*
 * Declares the Koin singletons for the backend layer. The Retrofit instance is built from the app
 * configuration, the Android context and the user DAO. It feeds the RetrofitApiService proxy, and
 * that proxy, the configuration, the connectivity service and the user DAO feed
 * DefaultBackendApiService. Each singleton is built once, on first lookup, except the connectivity
 * service.
 */
package com.brasano.backendapi

import android.os.Build
import com.brasano.core.model.AppConfiguration
import com.brasano.db.dao.UserDao
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import retrofit2.Retrofit

val backendModule = module {
    single<Retrofit> {
        val configuration = get<AppConfiguration>()
        val context = androidContext()
        val userDao = get<UserDao>()
        // Logging is forced to NONE unless the configuration is in debug mode; only then is
        // debugHttpLoglevel used.
        val httpLogLevel = if (!configuration.isDebug) {
            AppConfiguration.HttpLogLevel.NONE
        } else {
            configuration.debugHttpLoglevel
        }
        createRetrofitInstance(
            context = context,
            userDao = userDao,
            url = configuration.serverBaseUrl,
            httpLogLevel = httpLogLevel
        )
    }
    single<RetrofitApiService> {
        val retrofit = get<Retrofit>()
        retrofit.create(RetrofitApiService::class.java)
    }
    single<BackendApiService> {
        DefaultBackendApiService(
            configuration = get(),
            connectivityService = get(),
            retrofitApiService = get(),
            userDao = get()
        )
    }
    // createdAtStart makes Koin build this when the container starts, not on first lookup.
    single<ConnectivityService>(createdAtStart = true) {
        val context = androidContext()
        // API 24 (N) and above get DefaultConnectivityService; older devices get
        // LegacyConnectivityService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DefaultConnectivityService(context = context)
        } else {
            LegacyConnectivityService(context = context)
        }
    }
}
