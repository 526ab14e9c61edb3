/*
 * Downloads a gzip-compressed SQLite place index on the IO dispatcher and decompresses it into a
 * temporary file beside the current index. It then checks that the file opens and has a
 * generatedAt meta row, renames it over the index and invalidates vm.offlinePlaces. Callers see
 * the result through noteState, which gets a success string or the exception message, and through
 * loadingState, which the finally block clears.
 */
package ro.priledex.app.ui

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ro.priledex.app.BuildConfig
import ro.priledex.app.R

suspend fun downloadRomaniaPlaces(
    context: Context,
    vm: NavViewModel,
    noteState: MutableState<String?>,
    loadingState: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            // If "/api/" does not occur, the whole base URL is kept.
            val base = BuildConfig.API_BASE_URL.substringBefore("/api/")
            val url = "$base/downloads/romania.sqlite.gz"
            val client = OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
            val response = client.newCall(Request.Builder().url(url).build()).execute()
            response.use {
                check(it.isSuccessful)
                val body = checkNotNull(it.body) { "Empty index" }
                val compressedSize = body.contentLength()
                // contentLength is -1 when the length is not declared, so such responses fail
                // here, as do bodies over 30,000,000 bytes.
                require(compressedSize in 1L..30_000_000L)
                val target = vm.offlinePlaces.file
                val temp = File(target.parentFile, "romania.sqlite.part")
                target.parentFile!!.mkdirs()
                // The 250,000,000-byte free-space demand leaves headroom above the
                // 200,000,000-byte decompressed cap below.
                require(target.parentFile!!.usableSpace > 250_000_000L) { "Not enough free storage" }

                var written = 0L
                GZIPInputStream(body.byteStream()).use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            written += count
                            // The limit counts decompressed bytes, so a small download cannot
                            // inflate without bound.
                            require(written <= 200_000_000L) { "Place index too large" }
                            output.write(buffer, 0, count)
                        }
                    }
                }

                // Make sure the downloaded database is readable before it replaces the current index.
                SQLiteDatabase.openDatabase(temp.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                    db.rawQuery("SELECT value FROM meta WHERE key='generatedAt'", null).use { cursor ->
                        check(cursor.moveToFirst())
                    }
                }
                // The target is replaced only after validation, so a failed download leaves the
                // current index in place.
                check(temp.renameTo(target))
                vm.offlinePlaces.invalidate()
            }
        }
        noteState.value = context.getString(R.string.download_complete)
    } catch (exception: Exception) {
        // The message may be null, which clears the note.
        noteState.value = exception.message
    } finally {
        loadingState.value = false
    }
}
