/*
 * Checks PinManager's lifecycle on the app context. A fresh store has PIN "1234", and setPin
 * replaces it. A second PinManager on the same context sees the change, so the PIN is persisted.
 * PINs that are too short or contain a non-digit throw and leave the stored PIN unchanged. clear
 * removes the PIN, and a new instance does not restore the default.
 */
package br.com.aldetra.tv.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PinManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun startsWith1234ThenChangesAndClears() {
        val pins = PinManager(app)
        assertTrue(pins.hasPin())
        assertTrue(pins.verify("1234"))

        pins.setPin("87654321")
        assertFalse(pins.verify("1234"))
        assertTrue(PinManager(app).verify("87654321"))
        assertThrows(IllegalArgumentException::class.java) { pins.setPin("123") }
        assertThrows(IllegalArgumentException::class.java) { pins.setPin("12a4") }
        assertTrue(pins.verify("87654321"))

        pins.clear()
        assertFalse(pins.hasPin())
        assertFalse(pins.verify("87654321"))
        assertFalse("a cleared PIN is not seeded again", PinManager(app).hasPin())
    }
}
