/*
 * Reads and writes single values in the private preferences file named by NAME, opening it again
 * on every call. When a key is absent, the getters fall back to null, 0 or false. Each save makes
 * one edit and commits it with apply.
 */
package com.gc.client.mine.ui

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences 存取
 */
object SharedPreferencesUtils {
    private const val NAME = "gc_client"

    private fun sp(context: Context): SharedPreferences =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun getString(context: Context, key: String): String? = sp(context).getString(key, null)

    fun getLong(context: Context, key: String): Long = sp(context).getLong(key, 0L)

    fun getBoolean(context: Context, key: String): Boolean = sp(context).getBoolean(key, false)

    fun saveString(context: Context, key: String, value: String) {
        // apply updates the in-memory copy at once and writes to disk later, so a getString right
        // after this already sees the new value.
        sp(context).edit().putString(key, value).apply()
    }

    fun saveInt(context: Context, key: String, value: Int) {
        sp(context).edit().putInt(key, value).apply()
    }

    fun saveLong(context: Context, key: String, value: Long) {
        sp(context).edit().putLong(key, value).apply()
    }

    fun saveBoolean(context: Context, key: String, value: Boolean) {
        sp(context).edit().putBoolean(key, value).apply()
    }
}
