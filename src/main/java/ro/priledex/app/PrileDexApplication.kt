/*
 * Initialises MapLibre for the process and hands its HTTP layer one OkHttp client, so map requests
 * share the limits and header set here.
 */
package ro.priledex.app

import android.app.Application
import dagger.hilt.android.HiltAndroidApp
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import org.maplibre.android.MapLibre
import org.maplibre.android.module.http.HttpRequestUtil

@HiltAndroidApp
class PrileDexApplication : Hilt_PrileDexApplication() {
    override fun onCreate() {
        super.onCreate()
        MapLibre.getInstance(this)
        // At most four requests run at once, both overall and per host, and the interceptor stamps
        // each one with a fixed User-Agent.
        HttpRequestUtil.setOkHttpClient(
            OkHttpClient.Builder()
                .dispatcher(Dispatcher().apply { maxRequests = 4; maxRequestsPerHost = 4 })
                .addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder().header("User-Agent", "PrileDex/0.11 Android map and offline areas").build())
                }
                .build()
        )
    }
}
