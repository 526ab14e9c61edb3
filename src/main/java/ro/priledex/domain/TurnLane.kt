/*
 * Holds a turn lane's directions, valid and active integers for kotlinx serialization.
 */
package ro.priledex.domain

import kotlinx.serialization.Serializable

/**
 * Missing valid or active fields deserialize as zero.
 */
@Serializable
data class TurnLane(
    val directions: Int,
    val valid: Int = 0,
    val active: Int = 0,
)
