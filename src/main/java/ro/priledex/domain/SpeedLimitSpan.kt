/*
 * Serializable record of a limitKph value covering the span from beginIndex to endIndex.
 */
package ro.priledex.domain

import kotlinx.serialization.Serializable

@Serializable
data class SpeedLimitSpan(
    val beginIndex: Int,
    val endIndex: Int,
    val limitKph: Int,
)
