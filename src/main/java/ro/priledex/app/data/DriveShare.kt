/*
 * Serializable read and write tokens with expiry millis; decoding requires every field.
 */
package ro.priledex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DriveShare(
    val readToken: String,
    val writeToken: String,
    val expiresAtMillis: Long,
)
