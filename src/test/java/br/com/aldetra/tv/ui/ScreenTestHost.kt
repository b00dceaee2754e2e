package br.com.aldetra.tv.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.AppContainer
import br.com.aldetra.tv.ui.theme.SmartIPTVTheme

/**
 * Test helper: composes route screens behind the licence check, the way the NavHost of
 * SmartIPTVApp joins them, with the real container and view model. Routes a test doesn't give
 * show their own pattern and arguments, so a test can see where navigation went.
 */
class ScreenTestHost(val container: AppContainer) {
    val vm = AppViewModel(container, ApplicationProvider.getApplicationContext<Application>())
    lateinit var nav: NavHostController

    fun show(
        rule: AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity>,
        start: String,
        routes: Map<String, @Composable (NavBackStackEntry) -> Unit>,
        placeholders: List<String> = emptyList(),
    ) = rule.setContent { Content(start, routes, placeholders) }

    @Composable
    fun Content(start: String, routes: Map<String, @Composable (NavBackStackEntry) -> Unit>, placeholders: List<String> = emptyList()) {
            SmartIPTVTheme {
                nav = rememberNavController()
                NavHost(nav, startDestination = start) {
                    routes.forEach { (route, screen) -> composable(route) { screen(it) } }
                    placeholders.forEach { route ->
                        composable(route) { entry ->
                            val args = entry.arguments
                            val keys = args?.keySet().orEmpty().filterNot { it.startsWith("android-") }.sorted()
                            Text((listOf(route) + keys.map { "$it=${args?.getString(it)}" }).joinToString(" "))
                        }
                    }
                }
            }
    }
}
