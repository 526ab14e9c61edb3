/*
 * Wraps ConnectivityManager default-network callbacks in a cold flow. Each collector registers its
 * own callback, gets an immediate reading, and unregisters when collection stops.
 */
package ro.priledex.app.platform

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/** Emits whether the active network is validated, re-checking on every default network change. */
class ConnectionSource @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)

    /**
     * distinctUntilChanged drops repeats, such as several capability changes while the network
     * stays validated.
     */
    fun connected(): Flow<Boolean> = callbackFlow {
        fun report() {
            // Reads the active network rather than the callback's network argument, so every event
            // reports the current default state; null capabilities, as with no active network,
            // count as disconnected.
            val current = manager.getNetworkCapabilities(manager.activeNetwork)
            trySend(current?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
        }
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = report()
            override fun onLost(network: Network) = report()
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = report()
        }
        manager.registerDefaultNetworkCallback(callback)
        // Emits the starting state without waiting for the first callback.
        report()
        awaitClose { manager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()
}
