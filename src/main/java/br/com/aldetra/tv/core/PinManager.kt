package br.com.aldetra.tv.core

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Parental PIN, kept as a salted SHA-256 hash in the app's private storage. A fresh install starts
 * with PIN 1234; once cleared, no PIN is set until a new one is saved.
 */
class PinManager(context: Context) {
    private val prefs = context.getSharedPreferences("parental_pin", Context.MODE_PRIVATE)

    init {
        if (!prefs.contains(KEY_HASH) && !prefs.getBoolean(KEY_CLEARED, false)) setPin(INITIAL_PIN)
    }

    fun hasPin(): Boolean = prefs.contains(KEY_HASH)

    fun verify(pin: String): Boolean {
        val hash = prefs.getString(KEY_HASH, null) ?: return false
        val salt = prefs.getString(KEY_SALT, null) ?: return false
        return MessageDigest.isEqual(hash.toByteArray(), hash(pin, salt).toByteArray())
    }

    /** Throws IllegalArgumentException for a PIN that is not 4 to 8 digits. */
    fun setPin(pin: String) {
        require(pin.length in 4..8 && pin.all { it.isDigit() }) { "O PIN deve ter de 4 a 8 dígitos" }
        val salt = Base64.getEncoder().encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) })
        check(prefs.edit().putString(KEY_SALT, salt).putString(KEY_HASH, hash(pin, salt)).putBoolean(KEY_CLEARED, false).commit()) {
            "erro de segurança ao gravar o PIN"
        }
    }

    fun clear() {
        prefs.edit().remove(KEY_HASH).remove(KEY_SALT).putBoolean(KEY_CLEARED, true).apply()
    }

    private fun hash(pin: String, salt: String): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("$salt:$pin".toByteArray()))

    private companion object {
        const val INITIAL_PIN = "1234"
        const val KEY_HASH = "pin_hash"
        const val KEY_SALT = "pin_salt"
        const val KEY_CLEARED = "pin_cleared"
    }
}
