/*
 * Process-wide wrapper over the private "feishunet" preferences file. init must run once before
 * getInstance, or the lateinit instance throws. It keeps only the application context. put writes
 * with apply, so a value is visible to value() at once while reaching disk later.
 */
package com.example.feishunet.helper

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

class SharedPreferenceUtil private constructor(context: Context) {
    val sharedPreferencesInstance: SharedPreferences =
        context.getSharedPreferences("feishunet", Context.MODE_PRIVATE)

    /**
     * Strings are stored as is, null removes the key, anything else is stored as Gson JSON.
     */
    fun put(key: String, value: Any?) {
        val editor = sharedPreferencesInstance.edit()
        when (value) {
            null -> editor.remove(key)
            is String -> editor.putString(key, value)
            else -> editor.putString(key, Gson().toJson(value))
        }
        editor.apply()
    }

    /**
     * Returns default when the key is absent.
     */
    fun value(key: String, default: String): String =
        sharedPreferencesInstance.getString(key, default) ?: default

    companion object {
        private lateinit var instance: SharedPreferenceUtil

        fun init(context: Context) {
            instance = SharedPreferenceUtil(context.applicationContext)
        }

        fun getInstance(): SharedPreferenceUtil = instance
    }
}
