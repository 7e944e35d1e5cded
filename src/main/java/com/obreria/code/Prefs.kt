package com.obreria.code

import android.content.Context

/** The pairing kept on this phone: the device token and the name the server gave it. */
object Prefs {
    private fun p(c: Context) = c.getSharedPreferences("device", Context.MODE_PRIVATE)

    fun token(c: Context): String = p(c).getString("token", "")!!

    fun deviceName(c: Context): String = p(c).getString("name", "")!!

    fun setDevice(c: Context, token: String, name: String) = p(c).edit().putString("token", token).putString("name", name).apply()

    fun clear(c: Context) = p(c).edit().clear().apply()
}
