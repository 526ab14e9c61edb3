/*
 * Serializable route request; preferences and language fall back to their defaults when omitted.
 */
package ro.priledex.domain

import kotlinx.serialization.Serializable

@Serializable data class RouteRequest(val waypoints: List<Waypoint>, val preferences: RoutingPreferences=RoutingPreferences(), val language: String="en-US")
