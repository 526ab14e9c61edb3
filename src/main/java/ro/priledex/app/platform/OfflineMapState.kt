/*
 * Offline map items with optional progress and error strings, empty by default.
 */
package ro.priledex.app.platform

data class OfflineMapState(
    val items: List<OfflineMapItem> = emptyList(),
    val progress: String? = null,
    val error: String? = null
)
