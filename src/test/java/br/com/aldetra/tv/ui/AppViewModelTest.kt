/*
 * Tests the app view model over a test container and the stub panel. Adding a server checks the
 * login before saving, a sync moves the operation state from Working to Success, and a new profile
 * gets its own Minha TV. The parental button runs its action only after the right PIN. Since the
 * view model updates its flows later, each check polls them through idleUntil.
 */
package br.com.aldetra.tv.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.StubServer
import br.com.aldetra.tv.TestFixture
import br.com.aldetra.tv.TestFixture.idleUntil
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.components.ParentalActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    /**
     * The compose rule hosts only the parental button test; the view model tests render nothing.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val container = TestFixture.container()
    private val vm = AppViewModel(container, app)

    @Test
    fun addServerTestsTheLoginThenSavesOrReportsTheRefusal() {
        var saved: ServerProfileEntity? = null
        // A refused login reports the panel's message as an Error and saves nothing, so the server
        // list stays empty.
        vm.addServer("", StubServer.panel.baseUrl, StubServer.USER, "errada") { saved = it }
        idleUntil("refusal") { vm.operation.value is OperationState.Error }
        assertEquals("Usuário ou senha inválidos", (vm.operation.value as OperationState.Error).message)
        assertEquals(emptyList<ServerProfileEntity>(), vm.servers.value)

        // A successful add saves the server under the given name, makes it active and returns the
        // operation to Idle.
        vm.addServer("Casa", StubServer.panel.baseUrl, StubServer.USER, StubServer.PASSWORD) { saved = it }
        idleUntil("saved") { saved != null && vm.activeServer.value != null }
        assertEquals("Casa", vm.activeServer.value!!.name)
        assertEquals(OperationState.Idle, vm.operation.value)
    }

    @Test
    fun syncGoesFromWorkingToSuccessAndFillsTheLists() {
        var saved: ServerProfileEntity? = null
        vm.addServer("Casa", StubServer.panel.baseUrl, StubServer.USER, StubServer.PASSWORD) { saved = it }
        idleUntil("saved") { saved != null }
        val seen = mutableListOf<OperationState>()
        vm.sync(saved!!.id)
        // Each poll records the state, so the first entry shows that the sync passed through
        // Working before it ended.
        idleUntil("sync") { seen += vm.operation.value; vm.operation.value !is OperationState.Working }
        assertTrue(seen.first() is OperationState.Working)
        val success = vm.operation.value as OperationState.Success
        idleUntil("channels") { vm.live.value.isNotEmpty() && vm.movies.value.size == 3 }
        // The success count is the live list plus the same four extra items the coordinator test
        // expects.
        assertEquals(vm.live.value.size + 3 + 1, success.count)
    }

    @Test
    fun createProfileMakesTheProfileWithItsMinhaTv() {
        idleUntil("first profile") { vm.profiles.value.size == 1 }
        vm.createProfile("Crianças", isKids = true)
        idleUntil("new profile") { vm.profiles.value.size == 2 }
        val kids = vm.profiles.value.single { it.name == "Crianças" }
        assertTrue(kids.isKids)
        vm.activateProfile(kids.id)
        // After activation, the custom categories hold only the kids profile's own my-tv id.
        idleUntil("Minha TV") { vm.customCategories.value.map { it.id } == listOf("${kids.id}:my-tv") }
    }

    @Test
    fun parentalActionButtonRunsOnlyAfterTheRightPin() {
        var ran = 0
        compose.setContent { ParentalActionButton("Desbloquear", container.pinManager, { ran++ }) }
        compose.onNodeWithText("Desbloquear").performClick()
        compose.onNodeWithText("Digite o PIN").assertExists()
        // 9999 is the wrong PIN: the error shows and the action does not run.
        compose.onNodeWithText("PIN").performTextInput("9999")
        compose.onNodeWithText("Confirmar").performClick()
        compose.onNodeWithText("PIN incorreto").assertExists()
        assertEquals(0, ran)

        compose.onNodeWithText("Cancelar").performClick()
        // The second try starts from a fresh prompt; with 1234 the prompt closes and the action
        // runs once.
        compose.onNodeWithText("Desbloquear").performClick()
        compose.onNodeWithText("PIN").performTextInput("1234")
        compose.onNodeWithText("Confirmar").performClick()
        compose.onNodeWithText("Digite o PIN").assertDoesNotExist()
        assertEquals(1, ran)
    }
}
