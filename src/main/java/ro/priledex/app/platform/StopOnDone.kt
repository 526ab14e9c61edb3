/*
 * Stops navigation through stopNavigation, with the same effect as stopOnError.
 */
package ro.priledex.app.platform

internal suspend inline fun NavigationService.stopOnDone() {
    stopNavigation()
}
