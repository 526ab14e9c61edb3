package ro.priledex.app.ui

import ro.priledex.domain.GeoCoordinate

fun parseCoordinate(value: String): GeoCoordinate? {
    // A non-numeric part returns null from the whole function, e.g. "45.1,x".
    val parts = value.split(',').map(String::trim).map { it.toDoubleOrNull() ?: return null }
    if (parts.size != 2) return null
    // Any exception from GeoCoordinate is turned into null.
    return runCatching {
        GeoCoordinate(parts[0], parts[1])
    }.getOrNull()
}
