/*
 * Tells Hilt how to build the app-wide JSON codec, the Room database, its DAO and NavApi. The
 * NavApi it provides wraps the Retrofit client in an OfflineAwareApi together with the offline
 * router, local store and offline places, so callers receive that wrapper and not the bare client.
 */
package ro.priledex.app.data

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import ro.priledex.app.BuildConfig

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /**
     * Unknown keys are ignored when decoding, default values are written, and null properties are
     * left out when encoding.
     */
    @Provides @Singleton fun json(): Json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
    @Provides @Singleton fun database(@ApplicationContext context: Context): NavDatabase = Room.databaseBuilder(context, NavDatabase::class.java, "priledex.db").build()
    /**
     * This binding is unscoped, so each injection asks the singleton database for the DAO.
     */
    @Provides fun dao(db: NavDatabase): RecordDao = db.records()
    @Provides @Singleton fun api(json: Json, offline: OfflineRouter, store: LocalStore, places: OfflinePlaces, @ApplicationContext context: Context): NavApi {
        val online = Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .client(OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(50, TimeUnit.SECONDS).callTimeout(55, TimeUnit.SECONDS).build())
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(NavApi::class.java)
        return OfflineAwareApi(online, offline, store, places)
    }
}
