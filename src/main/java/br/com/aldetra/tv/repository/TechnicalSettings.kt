/*
 * Holds the playback and interface settings as one immutable value with a default for each field,
 * and declares the app's preferences DataStore named "settings" on Context.
 */
package br.com.aldetra.tv.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import br.com.aldetra.tv.core.CodecPreference
import br.com.aldetra.tv.core.QualityPreference

/** The playback and interface settings; the defaults are SettingsRepository's. */
data class TechnicalSettings(
    val quality: QualityPreference = QualityPreference.AUTO,
    val codec: CodecPreference = CodecPreference.AUTO,
    val allowRegionalFallback: Boolean = true,
    val autoFailover: Boolean = true,
    val autoUpgrade: Boolean = true,
    val manualQualityCanDowngrade: Boolean = true,
    val overlaySeconds: Int = 5,
    val showChannelNumber: Boolean = true,
    val showQuality: Boolean = true,
    val circularZapping: Boolean = true,
    val autoplayNextEpisode: Boolean = true,
    val startupDestination: StartupDestination = StartupDestination.LIVE,
    val hideBlockedContent: Boolean = true,
)

/**
 * The preferencesDataStore delegate keeps one DataStore per process for this name, so every
 * Context reaches the same instance and the same file.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
