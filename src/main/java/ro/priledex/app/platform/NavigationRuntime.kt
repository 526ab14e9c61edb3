/*
 * Holds navigation state shared across the app: writers call publish, and readers collect the
 * read-only state flow, which always holds the latest RuntimeState.
 */
package ro.priledex.app.platform

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import ro.priledex.domain.NavigationSession

@Singleton
class NavigationRuntime @Inject constructor() {
  private val mutable = MutableStateFlow(RuntimeState())
  val state: StateFlow<RuntimeState> = mutable.asStateFlow()
  /**
   * Plain vars, unlike state, so changing them notifies no collector.
   */
  var replacement: NavigationSession? = null
  var replacementOriginal: NavigationSession? = null

  fun publish(value: RuntimeState) {
    mutable.value = value
  }
}
