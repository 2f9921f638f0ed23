package storage

import android.content.SharedPreferences
import settings.PrefKey

object PrefAccess {
    fun setString(value: String, key: PrefKey, prefs: SharedPreferences) {
        prefs.edit().putString(key.name, value).apply()
    }

    fun setInt(value: Int, key: PrefKey, prefs: SharedPreferences) {
        prefs.edit().putInt(key.name, value).apply()
    }

    fun getString(key: PrefKey, prefs: SharedPreferences): String = prefs.getString(key.name, "")!!

    fun getInt(key: PrefKey, prefs: SharedPreferences): Int = prefs.getInt(key.name, 0)
}
