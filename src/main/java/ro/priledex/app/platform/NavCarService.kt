/*
 * Android Auto entry point: Hilt injects the app singletons, and each car session opens a
 * CarNavigationScreen built from them.
 */
package ro.priledex.app.platform

import android.content.Intent

import androidx.car.app.CarAppService
import androidx.car.app.R
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import ro.priledex.app.BuildConfig
import ro.priledex.app.data.LocalStore
import ro.priledex.app.data.NavApi

@AndroidEntryPoint
class NavCarService : Hilt_NavCarService() {
  @Inject lateinit var api: NavApi
  @Inject lateinit var locations: LocationSource
  @Inject lateinit var runtime: NavigationRuntime
  @Inject lateinit var store: LocalStore

  /**
   * Debug builds accept any host; release builds accept only the hosts in the allowlist array
   * resource from androidx.car.app.
   */
  override fun createHostValidator(): HostValidator = if (BuildConfig.DEBUG) {
    HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
  } else {
    HostValidator.Builder(this).addAllowedHosts(R.array.hosts_allowlist_sample).build()
  }

  /**
   * Each session gets a new screen, but all sessions share the same injected runtime, store, api
   * and location source.
   */
  override fun onCreateSession(): Session = object : Session() {
    override fun onCreateScreen(intent: Intent): Screen =
      CarNavigationScreen(carContext, runtime, store, api, locations)
  }
}
