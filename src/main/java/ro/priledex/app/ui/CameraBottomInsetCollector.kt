/*
 * Copies each integer the flow emits into the held Compose int state, which holds the camera's
 * bottom inset.
 */
package ro.priledex.app.ui

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.flow.FlowCollector

internal class CameraBottomInsetCollector(
    private val cameraBottomInset: MutableIntState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        cameraBottomInset.intValue = value
    }
}
