/*
 * Wraps one Place in a value that kotlinx.serialization can encode and decode.
 */
package ro.priledex.domain

import kotlinx.serialization.Serializable

@Serializable
data class SavedPlace(val place: Place)
