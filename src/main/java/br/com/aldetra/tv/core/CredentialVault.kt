package br.com.aldetra.tv.core

import android.content.Context

/**
 * Each server's Xtream username and password, kept in the app's private storage apart from the
 * database, so that neither the database nor a backup of the customisations carries them.
 */
class CredentialVault(context: Context) {
    data class Credentials(val username: String, val password: String)

    private val prefs = context.getSharedPreferences("xtream_credentials", Context.MODE_PRIVATE)

    fun save(serverId: String, username: String, password: String) {
        prefs.edit().putString("$serverId.user", username).putString("$serverId.pass", password).apply()
    }

    fun get(serverId: String): Credentials? {
        val user = prefs.getString("$serverId.user", null) ?: return null
        return Credentials(user, prefs.getString("$serverId.pass", null).orEmpty())
    }

    fun remove(serverId: String) {
        prefs.edit().remove("$serverId.user").remove("$serverId.pass").apply()
    }
}
