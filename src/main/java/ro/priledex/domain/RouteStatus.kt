/*
 * Fixed set of route states, covering GPS quality, off-route, stops, arrival and end.
 */
package ro.priledex.domain

enum class RouteStatus { WAITING_FOR_GPS, ACTIVE, POOR_GPS, STALE_GPS, OFF_ROUTE, AT_STOP, ARRIVED, ENDED }
