/*
 * A mutable holder that pairs a displayed point with its observation and a simulation flag. Each
 * of these starts unset or false.
 */
package ro.priledex.app.ui

import ro.priledex.domain.GeoCoordinate
import ro.priledex.domain.LocationObservation

class DisplayedPosition { var point: GeoCoordinate? = null; var fix: LocationObservation? = null; var simulation = false }
