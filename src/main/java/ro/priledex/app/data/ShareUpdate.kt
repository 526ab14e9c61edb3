/*
 * Serializable pairing of a write token string with one ShareSnapshot payload.
 */
package ro.priledex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ShareUpdate(
    val writeToken: String,
    val snapshot: ShareSnapshot
)
