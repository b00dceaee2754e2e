package br.com.aldetra.tv.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import br.com.aldetra.tv.TestFixture
import br.com.aldetra.tv.TestFixture.idleUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** In an activity of its own (no compose test rule), so the screens' coroutines resume on the main thread as in the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class NavigationRoutesTest {
    /** Behind the licence check: every route of the app's NavHost opens its screen on a synced server. */
    @Test
    fun everyRouteOpensItsScreen() {
        val (container, serverId) = TestFixture.syncedContainer()
        val profile = runBlocking { container.library.activeProfileId() }
        val variant = runBlocking { container.library.variantsOf("$serverId:globo") }.first().id
        lateinit var nav: NavHostController
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent { nav = rememberNavController(); LicensedAppContent(container, nav) }
        }.use {
            // The start screen leaves first (on this fake clock it may not wait for the server list).
            idleUntil("the start") { nav.currentDestination?.route != "bootstrap" }
            val routes = listOf(
                "servers" to "servers", Routes.region(serverId) to "region/{serverId}", "profile-select" to "profile-select",
                "home" to "home", "live" to "live", Routes.player("$serverId:globo") to "player/{channelId}",
                Routes.player("$serverId:globo", "server:1") to "player/{channelId}/category/{categoryKey}", "guide" to "guide",
                "movies" to "movies", Routes.movie("$serverId:201") to "movie/{itemId}",
                Routes.vodPlayer("$serverId:201") to "vod-player/{itemId}?restart={restart}", "series" to "series",
                Routes.seriesDetail("$serverId:301") to "series-detail/{itemId}", Routes.episodePlayer("$serverId:3011") to "episode-player/{itemId}",
                "favorites" to "favorites", "search" to "search", "settings" to "settings",
                Routes.channelEditor("$serverId:globo") to "channel-editor/{channelId}", Routes.merge("$serverId:globo") to "merge/{channelId}",
                Routes.variantTest(variant) to "variant-test/{variantId}", Routes.variantMove(variant) to "variant-move/{variantId}",
                "diagnostics" to "diagnostics", "epg-diagnostics" to "epg-diagnostics", "mapping-diagnostics" to "mapping-diagnostics",
                "profiles" to "profiles", "categories" to "categories",
                Routes.categoryEditor("custom", "$profile:my-tv") to "category-editor/{type}/{categoryId}", "adult-content" to "adult-content",
                Routes.sync(serverId) to "sync/{serverId}",
            )
            routes.forEach { (route, pattern) ->
                nav.navigate(route)
                // A moment of the screen's own work (loading, playing) on the main looper.
                val until = System.currentTimeMillis() + 300
                idleUntil(route) { System.currentTimeMillis() > until }
                assertEquals(route, pattern, nav.currentDestination?.route)
            }
        }
    }
}
