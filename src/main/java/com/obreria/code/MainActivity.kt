package com.obreria.code

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/** The start: a WebView on the account's web app, with [Bridge] as window.Native. */
class MainActivity : Activity() {
    private lateinit var bridge: Bridge
    private var pendingLang = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Pages, the login too, stay in the WebView, so its cookie reaches pair().
        web.webViewClient = WebViewClient()
        bridge = Bridge(this, web)
        web.addJavascriptInterface(bridge, "Native")
        setContentView(web)
        web.loadUrl(Api.server)
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    fun setPendingLang(lang: String) { pendingLang = lang }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != 2) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) bridge.beginDictation(pendingLang)
        else bridge.js("dictation_end", JSONObject())
    }

    override fun onDestroy() {
        bridge.release()
        super.onDestroy()
    }
}
