package com.brasano.backendapi

import android.content.Context
import com.brasano.core.model.AppConfiguration
import com.brasano.db.dao.UserDao
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

fun createRetrofitInstance(
    context: Context,
    userDao: UserDao,
    url: String,
    httpLogLevel: AppConfiguration.HttpLogLevel
): Retrofit {
    val retrofitBuilder = Retrofit.Builder()
        .baseUrl(url)

    // The client is built in steps, as the logging interceptor is only added
    // when a log level other than NONE is set.
    val httpClientBuilder = okhttp3.OkHttpClient.Builder()
        .cache(Cache(context.cacheDir, CACHE_FILE_SIZE))
        // Write and read timeouts must be long enough to complete a full upload.
        .connectTimeout(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
        .writeTimeout(WRITE_TIMEOUT_MIN, TimeUnit.MINUTES)
        .readTimeout(READ_TIMEOUT_MIN, TimeUnit.MINUTES)

    // NONE adds no interceptor at all, rather than one that logs nothing.
    if (httpLogLevel != AppConfiguration.HttpLogLevel.NONE) {
        httpClientBuilder.addInterceptor(
            HttpLoggingInterceptor().setLevel(httpLogLevel.toOkHttpLogLevel())
        )
    }
    // Interceptors run in the order added, so the logger sees requests before the Authorization
    // header is added.
    httpClientBuilder.addInterceptor(basicAuthInterceptor(userDao))

    return retrofitBuilder
        .client(httpClientBuilder.build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}

/**
 * The user is read on every request, so credential changes apply without rebuilding the client.
 * With no user or no credentials, the request is sent unchanged.
 */
private fun basicAuthInterceptor(userDao: UserDao): (Interceptor.Chain) -> Response = { chain ->
    val originalRequest: Request = chain.request()

    // Request customization: add the Authorization header when the current user has credentials
    val requestBuilder: Request.Builder? =
        userDao.currentUser()?.credentials?.let { credentials ->
            originalRequest.newBuilder()
                .addHeader(
                    "Authorization", okhttp3.Credentials.basic(
                        credentials.username,
                        credentials.password,
                        Charsets.UTF_8
                    )
                )
        }

    val request: Request = requestBuilder?.build() ?: originalRequest
    chain.proceed(request)
}

/**
 * Maps the app's HTTP log level to the OkHttp logging interceptor level.
 */
private fun AppConfiguration.HttpLogLevel.toOkHttpLogLevel(): HttpLoggingInterceptor.Level {

    // This is an exhaustive when, so a new HttpLogLevel constant will not compile until it is
    // mapped here.
    return when (this) {
        AppConfiguration.HttpLogLevel.NONE -> HttpLoggingInterceptor.Level.NONE
        AppConfiguration.HttpLogLevel.BASIC -> HttpLoggingInterceptor.Level.BASIC
        AppConfiguration.HttpLogLevel.HEADERS -> HttpLoggingInterceptor.Level.HEADERS
        AppConfiguration.HttpLogLevel.BODY -> HttpLoggingInterceptor.Level.BODY
    }
}

/**
 * 25 * 1024 * 1024 = 26,214,400 bytes (25 MiB) of response cache under cacheDir.
 */
private const val CACHE_FILE_SIZE = 1 * 1024 * 1024 * 25L
private const val CONNECT_TIMEOUT_SEC = 30L
/**
 * The unit is minutes: 3 minutes is 180 seconds, unlike the connect timeout in seconds.
 */
private const val WRITE_TIMEOUT_MIN = 3L
private const val READ_TIMEOUT_MIN = 3L
