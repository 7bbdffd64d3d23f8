/*
 * Property delegate that reads and writes one key in the app's default SharedPreferences. The
 * stored type is chosen from the runtime class of the default value on read and of the assigned
 * value on write. Reads return the default when the key is absent, and writes are applied through
 * an editor.
 */
package com.brasano.util

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class AndroidPreference<T>(private val context: Context, private val name: String, private val defaultValue: T) :
    ReadWriteProperty<Any?, T> {
    /**
     * Created on first access, so building the delegate never touches storage.
     */
    private val prefs: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(context) }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return findPreference(name, defaultValue)
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        putPreference(name, value)
    }

    @Suppress("IMPLICIT_CAST_TO_ANY", "UNCHECKED_CAST")
    private fun <V> findPreference(name: String, default: V): V = with(prefs) {
        // Only String, Boolean, Float, Int and Long are handled; a null default or any other type
        // throws IllegalArgumentException.
        val value = when (default) {
            is String -> getString(name, default)
            is Boolean -> getBoolean(name, default)
            is Float -> getFloat(name, default)
            is Int -> getInt(name, default)
            is Long -> getLong(name, default)
            else -> throw IllegalArgumentException("This type cannot be saved into Preferences")
        }
        value as V
    }

    private fun <V> putPreference(name: String, value: V) = with(prefs.edit()) {
        when (value) {
            is String -> putString(name, value)
            is Boolean -> putBoolean(name, value)
            is Float -> putFloat(name, value)
            is Int -> putInt(name, value)
            is Long -> putLong(name, value)
            else -> throw IllegalArgumentException("This type cannot be saved into Preferences")
        }.apply()
    }
}
