/*
 * Stores the app's technical playback and display settings as separate preference entries and
 * exposes them together as one TechnicalSettings value. A read maps each preferences snapshot to a
 * TechnicalSettings and fills any missing key with a default. A write stores every field of a
 * TechnicalSettings in one edit. Enums are kept as their name strings, so renaming an enum
 * constant sends older stored values to the defaults on read.
 */
package br.com.aldetra.tv.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import br.com.aldetra.tv.core.CodecPreference
import br.com.aldetra.tv.core.QualityPreference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The flow emits a whole new TechnicalSettings whenever the stored preferences change. With
 * nothing stored, every boolean is true, overlaySeconds is 5, quality and codec are AUTO and
 * startup goes to LIVE.
 */
class SettingsRepository(private val context: Context) {
    // Stored enum names that no longer parse fall back to the defaults
    val technical: Flow<TechnicalSettings> = context.dataStore.data.map { preferences ->
        TechnicalSettings(
            quality = runCatching { QualityPreference.valueOf(preferences[Keys.quality] ?: QualityPreference.AUTO.name) }.getOrDefault(QualityPreference.AUTO),
            codec = runCatching { CodecPreference.valueOf(preferences[Keys.codec] ?: CodecPreference.AUTO.name) }.getOrDefault(CodecPreference.AUTO),
            allowRegionalFallback = preferences[Keys.regionalFallback] ?: true,
            autoFailover = preferences[Keys.autoFailover] ?: true,
            autoUpgrade = preferences[Keys.autoUpgrade] ?: true,
            manualQualityCanDowngrade = preferences[Keys.manualDowngrade] ?: true,
            overlaySeconds = preferences[Keys.overlaySeconds] ?: 5,
            showChannelNumber = preferences[Keys.showNumber] ?: true,
            showQuality = preferences[Keys.showQuality] ?: true,
            circularZapping = preferences[Keys.circularZapping] ?: true,
            autoplayNextEpisode = preferences[Keys.autoplayNext] ?: true,
            startupDestination = runCatching { StartupDestination.valueOf(preferences[Keys.startupDestination] ?: StartupDestination.LIVE.name) }.getOrDefault(StartupDestination.LIVE),
            hideBlockedContent = preferences[Keys.hideBlockedContent] ?: true
        )
    }

    /**
     * All fields are written in a single edit, so readers never see a partly updated set, and the
     * call suspends until the change is persisted.
     */
    suspend fun update(value: TechnicalSettings) {
        context.dataStore.edit { preferences ->
            preferences[Keys.quality] = value.quality.name
            preferences[Keys.codec] = value.codec.name
            preferences[Keys.regionalFallback] = value.allowRegionalFallback
            preferences[Keys.autoFailover] = value.autoFailover
            preferences[Keys.autoUpgrade] = value.autoUpgrade
            preferences[Keys.manualDowngrade] = value.manualQualityCanDowngrade
            // No range check happens here: whatever int is passed is stored and later read back as
            // is.
            preferences[Keys.overlaySeconds] = value.overlaySeconds
            preferences[Keys.showNumber] = value.showChannelNumber
            preferences[Keys.showQuality] = value.showQuality
            preferences[Keys.circularZapping] = value.circularZapping
            preferences[Keys.autoplayNext] = value.autoplayNextEpisode
            // Kept as the enum name so the valueOf on the read side can restore it.
            preferences[Keys.startupDestination] = value.startupDestination.name
            preferences[Keys.hideBlockedContent] = value.hideBlockedContent
        }
    }

    /**
     * These key names identify the stored entries. Renaming one leaves the old value unread, so
     * its field falls back to the default. Each key's type must match the type of the value that
     * update writes to it.
     */
    private object Keys {
        val quality = stringPreferencesKey("quality")
        val codec = stringPreferencesKey("codec")
        val regionalFallback = booleanPreferencesKey("regional_fallback")
        val autoFailover = booleanPreferencesKey("auto_failover")
        val autoUpgrade = booleanPreferencesKey("auto_upgrade")
        val manualDowngrade = booleanPreferencesKey("manual_downgrade")
        val overlaySeconds = intPreferencesKey("overlay_seconds")
        val showNumber = booleanPreferencesKey("show_number")
        val showQuality = booleanPreferencesKey("show_quality")
        val circularZapping = booleanPreferencesKey("circular_zapping")
        val autoplayNext = booleanPreferencesKey("autoplay_next")
        val startupDestination = stringPreferencesKey("startup_destination")
        val hideBlockedContent = booleanPreferencesKey("hide_blocked_content")
    }
}
