/*
 * Stops navigation through stopNavigation, with the same effect as stopOnDone.
 */
package ro.priledex.app.platform

internal suspend inline fun NavigationService.stopOnError() {
    stopNavigation()
}
