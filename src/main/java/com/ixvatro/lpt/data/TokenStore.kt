/*
 * Keeps the login token, user name and server base URL in a preferences DataStore, and exposes
 * them both as flows and as a one-time snapshot. The flows emit again after every edit, while load
 * reads the current values once. saveLogin writes all three keys together, and clearLogin removes
 * only the token and user name.
 */
package com.ixvatro.lpt.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The app's settings file: token, user name and server URL. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "lpt")

class TokenStore(private val context: Context) {

    // These key names are the stored entry names, so renaming one stops the app from reading
    // values saved earlier.
    private val keyToken = stringPreferencesKey("token")
    private val keyBaseUrl = stringPreferencesKey("base_url")
    private val keyUsername = stringPreferencesKey("username")

    data class Settings(
        val token: String?,
        val baseUrl: String,
        val username: String?,
    )

    val tokenFlow: Flow<String?> = context.dataStore.data.map { it[keyToken] }
    val baseUrlFlow: Flow<String> = context.dataStore.data.map {
        // Uses a built-in default when no base URL has been saved. load repeats this literal, so
        // both places must change together.
        it[keyBaseUrl] ?: "https://dev-server.example/api"
    }
    val usernameFlow: Flow<String?> = context.dataStore.data.map { it[keyUsername] }

    suspend fun load(): Settings {
        // first() takes one snapshot of the current preferences and returns, instead of collecting
        // later updates.
        val prefs = context.dataStore.data.first()
        return Settings(
            token = prefs[keyToken],
            baseUrl = prefs[keyBaseUrl] ?: "https://dev-server.example/api",
            username = prefs[keyUsername],
        )
    }

    suspend fun saveLogin(token: String, username: String, baseUrl: String) {
        // One edit applies all three writes atomically, so no reader sees a new token paired with
        // an old server URL.
        context.dataStore.edit {
            it[keyToken] = token
            it[keyUsername] = username
            it[keyBaseUrl] = baseUrl
        }
    }

    suspend fun saveBaseUrl(baseUrl: String) {
        context.dataStore.edit { it[keyBaseUrl] = baseUrl }
    }

    // Keeps the base URL so the next login goes to the same server.
    suspend fun clearLogin() {
        context.dataStore.edit {
            it.remove(keyToken)
            it.remove(keyUsername)
        }
    }
}
