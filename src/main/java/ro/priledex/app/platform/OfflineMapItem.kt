/*
 * One offline map entry: id, name, completion flag and byte count.
 */
package ro.priledex.app.platform

data class OfflineMapItem(val id: Long, val name: String, val complete: Boolean, val bytes: Long)
