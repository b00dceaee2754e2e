/*
 * Chooses the app's screen from the licensing state flow. The license check starts once, and a
 * loading state shows while the code is CHECKING. When usage is allowed, the full navigation graph
 * shows with a trial notice over it. Otherwise a blocked screen offers a retry that asks licensing
 * for a new check. The licensed content builds one AppViewModel from the container and passes it
 * to every route of a string-keyed NavHost, together with the nav controller and any route
 * arguments.
 */
package br.com.aldetra.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import br.com.aldetra.tv.AppContainer
import br.com.aldetra.tv.licensing.LicenseCode
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.screens.*

@Composable
fun SmartIPTVApp(container: AppContainer) {
    // Each new licensing state causes recomposition, so the when below changes branch as soon as
    // the check finishes or the result changes.
    val state by container.licensing.state.collectAsStateWithLifecycle()
    // The Unit key starts the check once when this composable enters composition; recomposition
    // does not start it again.
    LaunchedEffect(Unit) { container.licensing.start() }
    when {
        // Verifica della licenza in corso.
        state.code == LicenseCode.CHECKING -> LoadingState("Validando licença...")
        // Licenza che consente l'uso dell'app.
        state.allowsUsage -> Box(contentAlignment = Alignment.TopStart) {
            // Box draws its children in order, so the trial notice below is drawn on top of the
            // app content.
            LicensedAppContent(container)
            TrialStartupNotice(state)
        }
        // Uso non consentito: schermata di blocco con nuovo tentativo.
        else -> LicenseBlockedScreen(state, onRetry = { container.licensing.refreshNow() })
    }
}

/**
 * Hosts every licensed route. Callers may pass their own nav controller; otherwise a remembered
 * one is used.
 */
@Composable
internal fun LicensedAppContent(container: AppContainer, nav: NavHostController = rememberNavController()) {
    // The view model is created outside any destination, so all routes below receive this same
    // instance and share its state.
    val vm: AppViewModel = viewModel(factory = AppViewModelFactory(container))
    NavHost(navController = nav, startDestination = "bootstrap") {
        composable("bootstrap") { BootstrapScreen(vm, nav) }
        composable("servers") { ServerListScreen(vm, nav) }
        // A missing path argument becomes an empty string, never null, before it reaches the
        // screen.
        composable("region/{serverId}") { backStack ->
            RegionScreen(vm, nav, backStack.arguments?.getString("serverId").orEmpty())
        }
        composable("sync/{serverId}") { backStack ->
            SyncScreen(vm, nav, backStack.arguments?.getString("serverId").orEmpty())
        }
        composable("profile-select") { ProfileSelectScreen(vm, nav) }
        composable("home") { HomeScreen(vm, nav) }
        composable("live") { LiveScreen(vm, nav) }
        // This route passes categoryKey as null. The route below passes the category segment from
        // the path instead.
        composable("player/{channelId}") { backStack ->
            LivePlayerScreen(vm, nav, backStack.arguments?.getString("channelId").orEmpty(), categoryKey = null)
        }
        composable("player/{channelId}/category/{categoryKey}") { backStack ->
            LivePlayerScreen(vm, nav, backStack.arguments?.getString("channelId").orEmpty(), backStack.arguments?.getString("categoryKey"))
        }
        composable("guide") { GuideScreen(vm, nav) }
        composable("movies") { MoviesScreen(vm, nav) }
        composable("movie/{itemId}") { MovieDetailScreen(vm, nav, it.arguments?.getString("itemId").orEmpty()) }
        // restart is an optional query argument: "vod-player/42?restart=true" gives true, and
        // "vod-player/42" or any value that is not "true" gives false.
        composable("vod-player/{itemId}?restart={restart}") {
            VodPlayerScreen(
                vm, nav,
                it.arguments?.getString("itemId").orEmpty(),
                it.arguments?.getString("restart")?.toBoolean() ?: false,
            )
        }
        composable("series") { SeriesScreen(vm, nav) }
        composable("series-detail/{itemId}") { SeriesDetailScreen(vm, nav, it.arguments?.getString("itemId").orEmpty()) }
        composable("episode-player/{itemId}") { EpisodePlayerScreen(vm, nav, it.arguments?.getString("itemId").orEmpty()) }
        composable("favorites") { FavoritesScreen(vm, nav) }
        composable("search") { SearchScreen(vm, nav) }
        composable("settings") { SettingsScreen(vm, nav) }
        composable("channel-editor/{channelId}") { ChannelEditorScreen(vm, nav, it.arguments?.getString("channelId").orEmpty()) }
        composable("merge/{channelId}") { MergeChannelsScreen(vm, nav, it.arguments?.getString("channelId").orEmpty()) }
        // A missing or non-numeric id falls back to 0L: "variant-test/abc" opens the screen with
        // 0.
        composable("variant-test/{variantId}") { VariantTestScreen(vm, nav, it.arguments?.getString("variantId").orEmpty().toLongOrNull() ?: 0L) }
        composable("variant-move/{variantId}") { VariantMoveScreen(vm, nav, it.arguments?.getString("variantId").orEmpty().toLongOrNull() ?: 0L) }
        composable("diagnostics") { ServerDiagnosticsScreen(vm, nav) }
        composable("epg-diagnostics") { EpgDiagnosticsScreen(vm, nav) }
        composable("mapping-diagnostics") { MappingDiagnosticsScreen(vm, nav) }
        composable("profiles") { ProfilesScreen(vm, nav) }
        composable("categories") { CategoriesScreen(vm, nav) }
        // Both path segments are read separately, and each becomes an empty string if absent.
        composable("category-editor/{type}/{categoryId}") { backStack ->
            CategoryEditorScreen(
                vm, nav,
                backStack.arguments?.getString("type").orEmpty(),
                backStack.arguments?.getString("categoryId").orEmpty(),
            )
        }
        composable("adult-content") { AdultContentScreen(vm, nav) }
    }
}
