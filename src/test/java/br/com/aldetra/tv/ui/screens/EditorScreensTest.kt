/*
 * Exercises the channel editor, merging and unmerging, variant test playback and variant moving
 * against a synced container. Each test launches a plain activity and composes
 * ScreenTestHost.Content in it. Most tests start at the live placeholder and navigate to the
 * screen under test, so finishing or going back lands on live. Nodes are found by walking the
 * merged semantics tree from the view hierarchy's compose root. They are driven by invoking their
 * semantics actions directly, with idleUntil polling between steps.
 */
package br.com.aldetra.tv.ui.screens

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import androidx.navigation.NavBackStackEntry
import androidx.test.core.app.ActivityScenario
import br.com.aldetra.tv.TestFixture
import br.com.aldetra.tv.TestFixture.idleUntil
import br.com.aldetra.tv.player.PlayerStatus
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.ScreenTestHost
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs in an activity of its own, without a compose test rule, so the screens' coroutines resume on
 * the main thread as in the app (they go back after a save, a merge or a move); the nodes are found
 * and used through the semantics tree.
 */
@RunWith(RobolectricTestRunner::class)
class EditorScreensTest {
    /**
     * JUnit builds a new instance per test, so the fixture, the active profile id and the host are
     * fresh for each test.
     */
    private val fixture = TestFixture.syncedContainer()
    private val container = fixture.first
    private val serverId = fixture.second
    private val library = container.library
    private val profileId = runBlocking { library.activeProfileId() }
    private val host = ScreenTestHost(container)
    private lateinit var scenario: ActivityScenario<ComponentActivity>

    private fun show(start: String) {
        val routes = mapOf<String, @Composable (NavBackStackEntry) -> Unit>(
            "home" to { HomeScreen(host.vm, host.nav) },
            "channel-editor/{channelId}" to { ChannelEditorScreen(host.vm, host.nav, it.arguments?.getString("channelId").orEmpty()) },
            "merge/{channelId}" to { MergeChannelsScreen(host.vm, host.nav, it.arguments?.getString("channelId").orEmpty()) },
            "variant-test/{variantId}" to { VariantTestScreen(host.vm, host.nav, it.arguments?.getString("variantId").orEmpty().toLongOrNull() ?: 0L) },
            "variant-move/{variantId}" to { VariantMoveScreen(host.vm, host.nav, it.arguments?.getString("variantId").orEmpty().toLongOrNull() ?: 0L) },
        )
        scenario = ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent { host.Content(start, routes, listOf("live", "adult-content", "player/{channelId}", "player/{channelId}/category/{categoryKey}")) }
        }
    }

    @After
    fun close() = scenario.close()

    /**
     * Starting at live and navigating on leaves live under the screen, which is where saving,
     * merging and moving return.
     */
    private fun open(route: String) {
        show("live")
        waitFor("live")
        host.nav.navigate(route)
    }

    /**
     * Depth-first search down the view tree for the first view that is a compose root; returns
     * null when there is none.
     */
    private fun composeRoot(view: View): ViewRootForTest? =
        view as? ViewRootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { composeRoot(it) }

    /** The nodes of the merged semantics tree that show on screen. */
    private fun nodes(): List<SemanticsNode> {
        var root: SemanticsNode? = null
        // The tree is read inside onActivity so the views are touched on the main thread.
        scenario.onActivity { root = composeRoot(it.window.decorView)?.semanticsOwner?.rootSemanticsNode }
        // Breadth-first walk in which each level is the children of the one before, ending at the
        // first empty level; nodes of zero height are dropped.
        return generateSequence(listOfNotNull(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten().filter { it.boundsInRoot.height > 0 }.toList()
    }

    /**
     * A node matches only when one of its texts equals the string exactly; substrings do not
     * count.
     */
    private fun node(text: String) = nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    private fun waitFor(text: String) = try { idleUntil(text) { node(text) != null } } catch (e: Throwable) {
        nodes().forEach { println("SHOWN ${it.config.getOrNull(SemanticsProperties.Text)}") }; throw e
    }

    /**
     * Compares the destination's route pattern, not the route with its filled-in arguments.
     */
    private fun waitForRoute(route: String) = idleUntil(route) { host.nav.currentBackStackEntry?.destination?.route == route }

    /** Scrolls the screen's vertical list (down, or up with a negative step) until the text is composed. */
    private fun scrollTo(text: String, step: Float = 100f) = idleUntil(text) {
        // Each poll either finds the node or scrolls the first vertically scrollable node by step
        // pixels and returns false; a step of -100 moves the list back up.
        node(text) != null || false.also {
            nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null }?.config?.get(SemanticsActions.ScrollBy)?.action?.invoke(0f, step)
        }
    }

    /**
     * Scrolls until the node is composed, then invokes its OnClick action directly instead of
     * sending a touch.
     */
    private fun click(text: String) {
        scrollTo(text)
        node(text)!!.config[SemanticsActions.OnClick].action!!()
    }

    private fun type(label: String, text: String) {
        waitFor(label)
        // SetText replaces the whole content of the field found by its label text.
        node(label)!!.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    }

    private fun variantsOf(channelId: String) = runBlocking { library.variantsOf(channelId) }

    @Test
    fun editorSavesTheEpgOverrideTheRegionAndHidingFromALongPressOnHome() {
        val globo = "$serverId:globo"
        runBlocking { library.setMembership("$profileId:my-tv", globo, true) }
        show("home")
        // Scrolls only once the row is there to find: scrolling a list still filling in can pass it.
        idleUntil("Minha TV's channels") { host.vm.myTvChannels.value.isNotEmpty() && host.vm.customCategories.value.isNotEmpty() }
        scrollTo("Globo")
        // The editor is reached by a long press on the channel in the home row, through its
        // OnLongClick action.
        node("Globo")!!.config[SemanticsActions.OnLongClick].action!!()
        waitFor("Selecionado: Automático")

        // Filtering by sportv brings sportv.br into the list; the selected label confirms the pick
        // before the other options are set.
        type("Digite para filtrar os EPG IDs", "sportv")
        click("sportv.br")
        waitFor("Selecionado: sportv.br")
        click("Ocultar canal")
        click("AC")
        // Salvar sits above the options just clicked, so the list is scrolled back up to reach it.
        scrollTo("Salvar", -100f)
        click("Salvar")
        waitForRoute("home")

        // The stored customization for this profile and channel must keep all three edits.
        val stored = runBlocking { container.database.liveDao().customization(profileId, globo) }!!
        assertEquals("sportv.br", stored.epgChannelId)
        assertEquals("AC", stored.preferredRegion)
        assertEquals(true, stored.hidden)
        // The channel's guide now comes from the chosen id, and the live data reads the override.
        assertEquals(runBlocking { library.currentAndNext("$serverId:sportv") }, runBlocking { library.currentAndNext(globo) })
        // The view model's customization list must also carry the hidden flag, not only the
        // database.
        idleUntil("customization in the view model") { host.vm.channelCustomizations.value.any { it.logicalChannelId == globo && it.hidden } }
    }

    @Test
    fun editorAddsTheChannelToACustomCategory() {
        val sbt = "$serverId:sbt"
        val category = runBlocking { library.createCustomCategory(profileId, "Esportes favoritos") }
        open(Routes.channelEditor(sbt))
        scrollTo("Esportes favoritos")
        click("Esportes favoritos")
        // The membership flow must then list exactly the SBT channel.
        idleUntil("member") { runBlocking { library.customCategoryMembershipIdsFlow(category.id).first() } == listOf(sbt) }
    }

    @Test
    fun mergeLeavesOneChannelWithBothChannelsVariants() {
        val globo = "$serverId:globo"
        open(Routes.merge(globo))
        click("GloboNews")
        waitForRoute("live")

        // Globo's three variants plus GloboNews's one give the four asserted, and GloboNews no
        // longer exists as a channel.
        assertEquals(4, variantsOf(globo).size)
        assertNull(runBlocking { library.channel("$serverId:globonews") })
    }

    @Test
    fun unmergeInTheEditorSplitsTheChannelsAgain() {
        val globo = "$serverId:globo"
        val sbt = "$serverId:sbt"
        runBlocking { library.mergeChannels(globo, sbt) }
        open(Routes.channelEditor(globo))
        // After the merge Globo lists 3 + 2 = 5 variants; Desmesclar splits them back into Globo's
        // 3 and SBT's 2.
        scrollTo("Globo · 5 variantes", -100f)
        click("Desmesclar")
        waitFor("Globo · 3 variantes")

        assertEquals(2, variantsOf(sbt).size)
        assertEquals(3, variantsOf(globo).size)
    }

    @Test
    fun variantTestPlaysThatVariantAndBackStopsIt() {
        // The variant is picked by its source name, so the test does not depend on generated ids.
        val variant = variantsOf("$serverId:sbt").first { it.sourceName == "BR: SBT HD" }
        open(Routes.variantTest(variant.id))
        // The short stand-in stream may already have played to its end when the loop looks.
        idleUntil("playing") { container.player.state.value.status.let { it == PlayerStatus.Playing || it == PlayerStatus.Ended } }
        // The player's current variant must be the variant under test.
        assertEquals(variant.id, container.player.state.value.currentVariant?.id)
        waitFor("Teste de stream")

        // Back goes through the activity's dispatcher; the screen must both return to live and
        // leave the player Idle.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForRoute("live")
        idleUntil("stopped") { container.player.state.value.status == PlayerStatus.Idle }
    }

    @Test
    fun movingAVariantChangesItsChannel() {
        val variant = variantsOf("$serverId:globo").first { it.sourceName == "BR: Globo RJ HD" }
        open(Routes.variantMove(variant.id))
        scrollTo("SBT")
        click("SBT")
        waitForRoute("live")

        assertEquals("$serverId:sbt", runBlocking { container.database.liveDao().variantById(variant.id) }?.logicalChannelId)
        // Globo keeps two of its three variants after the move.
        assertEquals(2, variantsOf("$serverId:globo").size)

        // An id with no variant behind it shows the not-found message instead of a broken screen.
        host.nav.navigate(Routes.variantMove(999_999))
        waitFor("Variante não encontrada")
    }
}
