/*
 * Checks that the settings repository writes every technical field, so a new instance reads the
 * same values back. It also checks that unknown stored names for quality, codec and startup
 * destination fall back to AUTO, AUTO and LIVE.
 */
package br.com.aldetra.tv.repository

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.core.CodecPreference
import br.com.aldetra.tv.core.QualityPreference
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun writesEveryFieldAndFallsBackOnUnknownNames() = runBlocking {
        val repository = SettingsRepository(app)
        val changed = TechnicalSettings(
            quality = QualityPreference.FHD, codec = CodecPreference.HEVC, allowRegionalFallback = false,
            autoFailover = false, autoUpgrade = false, manualQualityCanDowngrade = false, overlaySeconds = 9,
            showChannelNumber = false, showQuality = false, circularZapping = false, autoplayNextEpisode = false,
            startupDestination = StartupDestination.LAST_CHANNEL, hideBlockedContent = false,
        )
        repository.update(changed)
        // A second repository on the same context reads through the app's DataStore, so this
        // checks what was stored.
        assertEquals(changed, SettingsRepository(app).technical.first())

        // Writes names that no enum value has straight into the preferences, under the keys the
        // repository reads.
        app.dataStore.edit {
            it[stringPreferencesKey("quality")] = "8K"
            it[stringPreferencesKey("codec")] = "VP9"
            it[stringPreferencesKey("startup_destination")] = "GUIDE"
        }
        val read = repository.technical.first()
        // Only the three unknown fields fall back; all the others keep the values written above.
        assertEquals(changed.copy(quality = QualityPreference.AUTO, codec = CodecPreference.AUTO, startupDestination = StartupDestination.LIVE), read)
    }
}
