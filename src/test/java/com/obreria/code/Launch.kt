package com.obreria.code

import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start (README): MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() = AccountServer().use { server ->
        System.setProperty("obreria.server", server.url)
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(shadowOf(act).contentView as WebView)
        println("Loaded ${web.lastLoadedUrl}, Native.getState() = ${(web.getJavascriptInterface("Native") as Bridge).getState()}")
    }
}
