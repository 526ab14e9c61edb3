/*
 * Calls health on the model's api and ignores any value it returns.
 */
package ro.priledex.app.ui

internal class HealthCheck(private val model: NavViewModel) {
    suspend fun run() {
        model.api.health()
    }
}
