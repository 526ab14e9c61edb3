/*
 * Holds one record as its kind, id, raw JSON text and update timestamp.
 */
package ro.priledex.app.data

data class StoredRecord(
    val kind: String,
    val id: String,
    val json: String,
    val updatedAt: Long,
)
