/*
 * Exposes one preferences DataStore, named settings, as a Context extension property that the
 * delegate backs with a single shared instance.
 */
package ro.priledex.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.settingsStore: DataStore<Preferences> by preferencesDataStore("settings")
