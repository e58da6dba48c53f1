/*
 * Reads the saved token from SharedPreferences on every access, null when absent; clear removes it
 * through apply.
 */
package auth

import android.content.SharedPreferences

class AuthManager(private val preferences: SharedPreferences) {
    val token: String? get() = preferences.getString(KEY_TOKEN, null)

    fun clear() = preferences.edit().remove(KEY_TOKEN).apply()

    private companion object {
        const val KEY_TOKEN = "token"
    }
}
