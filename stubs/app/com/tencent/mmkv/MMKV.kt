// Stand-in for Tencent's MMKV key-value store: its served AAR holds only Android native libraries,
// which cannot load on the JVM host here. It keeps the members the app calls and persists for real
// in one SharedPreferences file.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps every value in one SharedPreferences file, where MMKV uses its own memory-mapped files,
 * and stores doubles as prefixed strings.
 */
class MMKV private constructor() {
    private val prefs: SharedPreferences get() = requireNotNull(store)

    fun encode(key: String, value: String?): Boolean = commit { putString(key, value) }
    fun encode(key: String, value: Int): Boolean = commit { putInt(key, value) }
    fun encode(key: String, value: Long): Boolean = commit { putLong(key, value) }
    fun encode(key: String, value: Boolean): Boolean = commit { putBoolean(key, value) }
    fun encode(key: String, value: Double): Boolean = commit { putString(key, DOUBLE + value) }

    fun decodeString(key: String): String? = (prefs.all[key] as? String)?.takeUnless { it.startsWith(DOUBLE) }

    fun decodeInt(key: String, defaultValue: Int): Int = (prefs.all[key] as? Int) ?: defaultValue
    fun decodeLong(key: String, defaultValue: Long): Long =
        when (val v = prefs.all[key]) { is Long -> v; is Int -> v.toLong(); else -> defaultValue }
    fun decodeBool(key: String, defaultValue: Boolean): Boolean = (prefs.all[key] as? Boolean) ?: defaultValue
    fun decodeDouble(key: String, defaultValue: Double): Double =
        (prefs.all[key] as? String)?.removePrefix(DOUBLE)?.toDoubleOrNull() ?: defaultValue

    fun remove(key: String): MMKV = apply { commit { remove(key) } }
    fun clearAll() { commit { clear() } }

    private fun commit(edit: SharedPreferences.Editor.() -> Unit): Boolean = prefs.edit().apply(edit).commit()

    companion object {
        private const val DOUBLE = "\u0000d:"
        private var store: SharedPreferences? = null
        private val instance = MMKV()

        @JvmStatic
        fun initialize(context: Context): String {
            store = context.applicationContext.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE)
            return context.filesDir.absolutePath + "/mmkv"
        }

        // Gives null before initialize has run; MMKV throws IllegalStateException there.
        @JvmStatic
        fun defaultMMKV(): MMKV? = instance.takeIf { store != null }
    }
}
