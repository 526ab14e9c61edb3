package ro.priledex.domain

/** Incident report matched ahead on the route, with its distance along the route. */
data class RouteAlert(val report: IncidentReport, val distanceMeters: Double)
