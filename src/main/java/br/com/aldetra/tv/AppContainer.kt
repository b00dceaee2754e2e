/*
 * Builds the app's shared services for the UI and activity and exposes them as properties. They
 * are created eagerly in declaration order, and later services such as sync and library receive
 * the earlier ones as constructor arguments. Only the player is deferred until its first read.
 * Background stopping touches the player only if it already exists.
 */
package br.com.aldetra.tv

import android.app.Application
import android.util.Log
import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.core.PinManager
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.licensing.LicenseManager
import br.com.aldetra.tv.matcher.CanonicalCatalogRepository
import br.com.aldetra.tv.matcher.ChannelNameNormalizer
import br.com.aldetra.tv.player.SmartPlayerController
import br.com.aldetra.tv.repository.AdultContentPolicy
import br.com.aldetra.tv.repository.CustomizationBackup
import br.com.aldetra.tv.repository.LibraryRepository
import br.com.aldetra.tv.repository.SettingsRepository
import br.com.aldetra.tv.sync.SyncCoordinator
import br.com.aldetra.tv.sync.XmlTvParser
import br.com.aldetra.tv.xtream.XtreamClient

class AppContainer(app: Application) {
    val database: AppDatabase = AppDatabase.create(app)
    val vault: CredentialVault = CredentialVault(app)
    val pinManager: PinManager = PinManager(app)
    val xtream: XtreamClient = XtreamClient()
    val normalizer: ChannelNameNormalizer = ChannelNameNormalizer()
    val catalog: CanonicalCatalogRepository = CanonicalCatalogRepository(app)
    val settings: SettingsRepository = SettingsRepository(app)
    val licensing: LicenseManager = LicenseManager(app)
    val adultContentPolicy: AdultContentPolicy = AdultContentPolicy(app, database)
    /**
     * Property initializers run top to bottom, so every dependency passed here must be declared
     * above it. Moving a line below its users would hand them an uninitialized reference.
     */
    val sync: SyncCoordinator = SyncCoordinator(database, vault, xtream, normalizer, catalog, XmlTvParser())
    val library: LibraryRepository = LibraryRepository(database, xtream, vault, normalizer, sync, adultContentPolicy)
    val backup: CustomizationBackup = CustomizationBackup(database)

    // The player controller is created on first use rather than together with the container.
    private val playerDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // The two marks bracket the constructor in the startup trace. A trace that ends at the
        // first mark shows the failure happened while building the player.
        CrashDiagnostics.mark(app, "Creating SmartPlayerController")
        SmartPlayerController(app, library, settings, database).also {
            CrashDiagnostics.mark(app, "SmartPlayerController created")
        }
    }

    val player: SmartPlayerController by playerDelegate

    /**
     * Checks isInitialized first so that stopping for background never creates a player just to
     * stop it. Failures are logged instead of escaping into the activity's lifecycle callbacks.
     */
    fun stopPlayerForBackgroundIfInitialized() {
        if (playerDelegate.isInitialized()) {
            runCatching { player.stopForBackground() }
                .onFailure { Log.e("AldeTra", "Unable to stop player", it) }
        }
    }
}
