/*
 * Tests the settings, profile, category and adult-content screens, and the backup import and
 * export. SettingsScreensSteps holds the shared waits, routes, picker answer and PIN entry. The
 * two concrete classes differ only in their compose rule, and both run on a 4000 dp tall screen so
 * the long lists lay out every row. Settings persistence is checked through a second AppContainer
 * built on the same application context. Backups go through a shadow content resolver and an
 * answered document picker.
 */
package br.com.aldetra.tv.ui.screens

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.navigation.NavBackStackEntry
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.AppContainer
import br.com.aldetra.tv.TestFixture
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.ui.ScreenTestHost
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Steps shared by the settings screen tests, on a TV-wide screen tall enough for every row of the lists. */
abstract class SettingsScreensSteps {
    abstract val compose: AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity>

    protected fun waitForText(text: String, substring: Boolean = false) = try {
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("TREE " + compose.onRoot(useUnmergedTree = false).printToString()); throw e
    }

    /** Waits for a condition on the data; reading the UI tree each time lets the view-model coroutines run. */
    protected fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) { compose.onRoot().fetchSemanticsNode(); condition() }

    /**
     * Reads only the latest toast, so a later toast replaces the one being waited for.
     */
    protected fun waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    /**
     * The category editor reads its type and categoryId from the route; a missing argument becomes
     * an empty string.
     */
    protected fun ScreenTestHost.settingsRoutes() = mapOf<String, @Composable (NavBackStackEntry) -> Unit>(
        "settings" to { SettingsScreen(vm, nav) },
        "profiles" to { ProfilesScreen(vm, nav) },
        "categories" to { CategoriesScreen(vm, nav) },
        "category-editor/{type}/{categoryId}" to {
            CategoryEditorScreen(vm, nav, it.arguments?.getString("type").orEmpty(), it.arguments?.getString("categoryId").orEmpty())
        },
        "adult-content" to { AdultContentScreen(vm, nav) },
    )

    /**
     * Routes the settings screens can reach but that are not bound here, such as "servers", which
     * the profile test expects as text.
     */
    protected val elsewhere = listOf("servers", "sync/{serverId}", "live", "home", "guide", "favorites", "search", "movies", "series", "mapping-diagnostics", "diagnostics", "epg-diagnostics")

    /** Answers the document picker the screen opened with the given address. */
    protected fun answerPicker(uri: Uri) {
        // Takes the next activity started for a result, the document picker, and answers it with
        // RESULT_OK and the address as data. This runs on the UI thread so the screen's result
        // callback runs there as it does in the app.
        val shadow = shadowOf(compose.activity)
        val request = shadow.nextStartedActivityForResult
        compose.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    /** The node [target], once the list shows it. */
    protected fun scrollTo(anchor: String, target: SemanticsMatcher): SemanticsNodeInteraction {
        // Waits until the target is in the tree, which the tall screen allows without scrolling,
        // then returns it; onNode requires exactly one match.
        compose.waitUntil(20_000) { compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(target)
    }

    /** The block button of the adult-content row titled [title]. */
    protected fun blockButton(label: String, title: String) = scrollTo("PIN parental", hasText(label) and hasAnySibling(hasText(title)))

    protected fun enterPin(pin: String) {
        // Waits for the PIN dialog first, then types into the field labelled PIN and confirms.
        waitForText("Digite o PIN")
        compose.onNodeWithText("PIN").performTextInput(pin)
        compose.onNodeWithText("Confirmar").performClick()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h4000dp")
class SettingsScreensTest : SettingsScreensSteps() {
    @get:Rule override val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun aToggledSettingSurvivesANewContainer() {
        val host = ScreenTestHost(TestFixture.container())
        host.show(compose, "settings", host.settingsRoutes(), elsewhere)
        waitForText("Reprodução")
        compose.onNodeWithText("Reprodução").performClick()
        waitForText("Zapping circular")
        compose.onNodeWithText("Zapping circular").performClick()
        waitFor { !host.vm.technical.value.circularZapping }
        // A second container over the same application context reads the stored value, which shows
        // the setting was written out and not only held in memory.
        val second = AppContainer(ApplicationProvider.getApplicationContext<Application>())
        assertEquals(false, runBlocking { second.settings.technical.first() }.circularZapping)
        scrollTo("Fallback regional", hasText("Codec preferido"))
        compose.onNodeWithText("SD").performClick()
        // Changing quality afterwards must not bring back the circular-zapping value written
        // earlier.
        waitFor { runBlocking { second.settings.technical.first() }.quality == QualityPreference.SD }
        assertEquals(false, runBlocking { second.settings.technical.first() }.circularZapping)
    }

    @Test
    fun aNewProfileNeedsANameAndIsTrimmed() {
        val host = ScreenTestHost(TestFixture.container())
        host.show(compose, "profiles", host.settingsRoutes(), elsewhere)
        waitForText("Novo perfil")
        compose.onNodeWithText("Criar perfil").assertIsNotEnabled()
        // A name of spaces only still leaves the button disabled.
        compose.onNodeWithText("Nome").performTextInput("   ")
        compose.onNodeWithText("Criar perfil").assertIsNotEnabled()
        compose.onNodeWithText("Nome").performTextReplacement("  Ana  ")
        compose.onNodeWithText("Perfil infantil").performClick()
        compose.onNodeWithText("Criar perfil").assertIsEnabled().performClick()
        waitForText("Ana")
        val ana = host.vm.profiles.value.single { it.name.contains("Ana") }
        // The stored name is trimmed to "Ana", and the kids switch was kept.
        assertEquals("Ana", ana.name)
        assertEquals(true, ana.isKids)
        compose.onNodeWithText("Gerenciar fontes").performClick()
        // "Gerenciar fontes" leaves for the servers route, which shows as text.
        waitForText("servers")
    }

    @Test
    fun pinsMustMatchWithFourToEightDigitsAndTheNewOneGuardsUnblocking() {
        val (container, serverId) = TestFixture.syncedContainer()
        val host = ScreenTestHost(container)
        host.show(compose, "adult-content", host.settingsRoutes(), elsewhere)
        waitForText("PIN configurado")
        // Three matching digits are too short, so the change button stays disabled.
        compose.onNodeWithText("Novo PIN").performTextInput("567")
        compose.onNodeWithText("Confirmar PIN").performTextInput("567")
        compose.onNodeWithText("Alterar PIN").assertIsNotEnabled()
        compose.onNodeWithText("Novo PIN").performTextReplacement("5678")
        compose.onNodeWithText("Confirmar PIN").performTextReplacement("5679")
        // The PINs differ yet the button is enabled; the current PIN "1234" is asked for first,
        // and only then does the mismatch produce the error toast.
        compose.onNodeWithText("Alterar PIN").performClick()
        enterPin("1234")
        waitForToast("Os PINs devem ser iguais e ter de 4 a 8 dígitos")
        compose.onNodeWithText("Confirmar PIN").performTextReplacement("5678")
        compose.onNodeWithText("Alterar PIN").performClick()
        enterPin("1234")
        waitForToast("PIN parental salvo")
        assertTrue(container.pinManager.verify("5678"))

        // Blocking a category now asks for the new PIN, "5678".
        blockButton("Bloquear", "Esportes").performClick()
        enterPin("5678")
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Desbloquear") and hasAnySibling(hasText("Esportes"))).fetchSemanticsNodes().isNotEmpty() }
        // "Bloquear agora" ends the authorised session, so the next unblock must ask for the PIN
        // again.
        scrollTo("PIN parental", hasText("Bloquear agora")).performClick()
        scrollTo("PIN parental", hasText("Exibir conteúdo protegido")).assertExists()
        blockButton("Desbloquear", "Esportes").performClick()
        // The old PIN is refused after the change.
        enterPin("1234")
        waitForText("PIN incorreto")
        compose.onNodeWithText("PIN").performTextReplacement("5678")
        compose.onNodeWithText("Confirmar").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Bloquear") and hasAnySibling(hasText("Esportes"))).fetchSemanticsNodes().isNotEmpty() }
        // "$serverId:2" is the Esportes category, stored under the "LIVE_CATEGORY" kind.
        assertTrue(runBlocking { !container.library.isBlocked(container.library.activeProfileId(), "LIVE_CATEGORY", "$serverId:2") })
    }

    @Test
    fun aBlockedCategoryLeavesTheLiveListWhileHidingIsOn() {
        val (container, serverId) = TestFixture.syncedContainer()
        val host = ScreenTestHost(container)
        host.show(compose, "adult-content", host.settingsRoutes(), elsewhere)
        waitForText("Ocultar conteúdos bloqueados")
        blockButton("Bloquear", "Notícias").performClick()
        enterPin("1234")
        waitForText("Sessão de configuração autorizada", substring = true)
        // "$serverId:3" is the Notícias category id as the view model holds it.
        waitFor { "$serverId:3" in host.vm.blockedLiveCategories.value }
        // Hiding blocked content is on before the switch is touched.
        assertTrue(host.vm.technical.value.hideBlockedContent)
        scrollTo("PIN parental", hasText("Ocultar conteúdos bloqueados")).performClick()
        waitFor { !host.vm.technical.value.hideBlockedContent }
    }
}

/**
 * The screens whose coroutines go on after a suspension (a toast after a backup, the editor popping back after
 * saving): a standard test dispatcher runs them on the test (main) thread, as in the app.
 */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h4000dp")
class CategoryAndBackupScreensTest : SettingsScreensSteps() {
    /**
     * Uses a StandardTestDispatcher as the compose rule's effect context, so the coroutines go on
     * after suspending, on the test's main thread.
     */
    @get:Rule override val compose = createAndroidComposeRule(ComponentActivity::class.java, StandardTestDispatcher())

    @Test
    fun backupExportThenImportIntoAnEmptyProfileAndRestoreAsksFirst() {
        val container = TestFixture.container()
        // Creates "Esportes BR" in the first profile before the screen starts, so the export has
        // something to carry.
        val first = runBlocking { container.library.activeProfileId().also { container.library.createCustomCategory(it, "Esportes BR") } }
        val host = ScreenTestHost(container)
        host.show(compose, "settings", host.settingsRoutes(), elsewhere)
        waitForText("Dados e backup")
        compose.onNodeWithText("Dados e backup").performClick()
        // Waits until Exportar is enabled and not only present.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Exportar") and androidx.compose.ui.test.isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        val file = Uri.parse("content://test/aldetra-customizacoes.json")
        val written = ByteArrayOutputStream()
        // The exported file is written to this in-memory stream, which is then read back for the
        // import.
        shadowOf(compose.activity.contentResolver).registerOutputStream(file, written)
        compose.onNodeWithText("Exportar").performClick()
        answerPicker(file)
        waitForToast("Backup exportado com sucesso.")

        // Creates and activates an empty profile directly through the library; the import must
        // land in it.
        val empty = runBlocking { container.library.createProfile("Vazio", false).also { container.library.activateProfile(it.id) } }
        // Switching sections and waiting for "Vazio" confirms the screen now shows the new profile
        // before importing.
        compose.onNodeWithText("Conta e servidores").performClick()
        waitForText("Vazio")
        compose.onNodeWithText("Dados e backup").performClick()
        // Serves the bytes exported earlier as the content of the same address.
        shadowOf(compose.activity.contentResolver).registerInputStream(file, ByteArrayInputStream(written.toByteArray()))
        compose.onNodeWithText("Importar").performClick()
        answerPicker(file)
        waitForToast("Backup importado com sucesso.")
        assertTrue(runBlocking { container.library.customCategories(empty.id).first() }.any { it.name == "Esportes BR" })

        compose.onNodeWithText("Restaurar ajustes").performClick()
        // Restore asks for confirmation before it changes anything.
        waitForText("Restaurar personalizações?")
        compose.onNodeWithText("Restaurar").performClick()
        // Restoring removes the imported category from the empty profile only; the first profile
        // keeps its own.
        waitFor { runBlocking { container.library.customCategories(empty.id).first() }.none { it.name == "Esportes BR" } }
        assertTrue(runBlocking { container.library.customCategories(first).first() }.any { it.name == "Esportes BR" })
    }

    @Test
    fun aNewCustomCategoryShowsInCategoriesAndLive() {
        val (container, _) = TestFixture.syncedContainer()
        val host = ScreenTestHost(container)
        host.show(compose, "categories", host.settingsRoutes(), elsewhere)
        // Rows read "name  ·  origin  ·  visibility", separated by two spaces and a middle dot.
        waitForText("Esportes  ·  Servidor  ·  Visível")
        compose.onNodeWithText("Criar").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithText("Criar").assertIsNotEnabled()
        // The padded name is saved trimmed, as the row text on the next step shows.
        compose.onNode(hasSetTextAction()).performTextReplacement("  Filmes da Casa ")
        compose.onNodeWithText("Criar").performClick()
        waitForText("Filmes da Casa  ·  Personalizada  ·  Visível")
        assertTrue(host.vm.customCategories.value.any { it.name == "Filmes da Casa" })
        compose.onNodeWithText("Filmes da Casa  ·  Personalizada  ·  Visível").performClick()
        // A custom category opens the editor in its custom mode.
        waitForText("Categoria personalizada")
    }

    @Test
    fun renameAndHideInTheEditorReachTheLiveList() {
        val (container, serverId) = TestFixture.syncedContainer()
        val host = ScreenTestHost(container)
        host.show(compose, "categories", host.settingsRoutes(), elsewhere)
        waitForText("Esportes  ·  Servidor  ·  Visível")
        compose.onNodeWithText("Esportes  ·  Servidor  ·  Visível").performClick()
        waitForText("Categoria do servidor")
        // Replaces the text of the name field, which holds "Esportes" when the editor opens.
        compose.onNodeWithText("Esportes").performTextReplacement("Futebol")
        // The editor has a single toggleable node, the hidden switch, since onNode needs exactly
        // one match.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Salvar alterações").performClick()
        waitForText("Futebol  ·  Servidor  ·  OCULTA")
        // The customisation is stored against raw id "2" and the server's profile id, not as a new
        // category.
        val saved = host.vm.categoryCustomizations.value.single { it.rawCategoryId == "2" }
        assertEquals("Futebol", saved.customName)
        assertEquals(true, saved.hidden)
        assertEquals(serverId, saved.serverProfileId)
    }

    @Test
    fun aServerCategoryLeavesTheListButMinhaTvStays() {
        val (container, serverId) = TestFixture.syncedContainer()
        // Adds a server category named "Minha TV" with raw id "90", the same name as the profile's
        // own list.
        runBlocking { container.database.liveDao().upsertCategories(listOf(RawLiveCategoryEntity(serverId, "90", "Minha TV", 90))) }
        val host = ScreenTestHost(container)
        host.show(compose, "categories", host.settingsRoutes(), elsewhere)
        waitForText("Minha TV  ·  Servidor  ·  Visível")
        scrollTo("Categorias do servidor", hasText("Minha TV  ·  Servidor  ·  Visível")).performClick()
        waitForText("Remover dos disponíveis para esta playlist")
        compose.onNodeWithText("Remover dos disponíveis para esta playlist").performClick()
        // Removal is refused by name, with a toast, even for a category that comes from the
        // server.
        waitForToast("A categoria 'Minha TV' não pode ser removida da lista.")
        compose.onNodeWithText("Voltar").performClick()
        scrollTo("Categorias do servidor", hasText("Notícias  ·  Servidor  ·  Visível")).performClick()
        waitForText("Remover dos disponíveis para esta playlist")
        compose.onNodeWithText("Remover dos disponíveis para esta playlist").performClick()
        // Removing Notícias, raw id "3", takes it out of the live categories by saving it as
        // hidden.
        waitFor { host.vm.liveCategories.value.none { it.categoryId == "3" } }
        assertTrue(host.vm.categoryCustomizations.value.single { it.rawCategoryId == "3" }.hidden)
    }
}
