/*
 * Contract for a suspending source that returns TrafficObservation values as a list.
 */
package ro.priledex.domain

interface TrafficProvider {
    suspend fun observations(): List<TrafficObservation>
}
