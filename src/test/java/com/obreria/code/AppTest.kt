package com.obreria.code

import android.Manifest.permission.RECORD_AUDIO
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.*
import android.content.pm.PackageManager.*
import android.os.*
import android.provider.Settings
import android.speech.*
import android.speech.tts.TextToSpeech
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.*
import java.time.Duration
import java.util.Locale
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit.SECONDS
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** Each job from MainActivity's "Native", against the stand-in account server. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val server = AccountServer()
    private lateinit var act: MainActivity
    private lateinit var web: ShadowWebView
    private lateinit var native: Bridge
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before fun launch() {
        System.setProperty("obreria.server", server.url)
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        web = shadowOf(shadowOf(act).contentView as WebView)
        native = web.getJavascriptInterface("Native") as Bridge
    }

    @After fun stop() {
        ControlService.stop(act)
        PhoneAccessibilityService.instance = null
        server.close()
    }

    private fun until(done: () -> Boolean) {
        repeat(500) { if (done()) return; looper.idle(); Thread.sleep(10) }
        fail("timed out: " + web.lastEvaluatedJavascript)
    }

    /** Waits for the page's last event to contain [text]. */
    private fun event(text: String) = until { web.lastEvaluatedJavascript?.contains(text) == true }

    private fun asks() = shadowOf(act.getSystemService(NotificationManager::class.java)).allNotifications.filter { it.actions != null }

    private fun tap(option: String) {
        until { asks().isNotEmpty() }
        asks()[0].actions.first { it.title == option }.actionIntent.send()
        looper.idle()
    }

    private fun pair(): String {
        CookieManager.getInstance().setCookie(server.url, server.login())
        native.pair()
        event("\"paired\":true")
        return Prefs.token(act)
    }

    private fun connect() = Robolectric.setupService(PhoneAccessibilityService::class.java).apply { onServiceConnected() }

    /** setArmed(true), then the host starts the service that it asked for. */
    private fun arm() {
        native.setArmed(true)
        Robolectric.buildService(ControlService::class.java, shadowOf(act).nextStartedService).create().startCommand(0, 1)
    }

    /** Queues [action], answers [option] to its question, and gives what the server received. */
    private fun command(token: String, action: String, option: String): String {
        server.queue(token, JSONObject().put("id", "1").put("action", action))
        tap(option)
        return server.results.poll(10, SECONDS).toString()
    }

    private fun ask() = FutureTask { Gate.ask(act, "Autoriser ?") }.also { Thread(it).start() }

    @Test fun start() {
        assertEquals(server.url, web.lastLoadedUrl)
        val s = JSONObject(native.getState())
        assertEquals(listOf(false, false, false, "1.0.0"), listOf(s["paired"], s["a11y"], s["armed"], s["version"]))
        assertEquals("1.0.0", native.version())
    }

    @Test fun pairing() {
        native.pair()
        event("Connecte-toi d'abord dans l'application.")
        CookieManager.getInstance().setCookie(server.url, "session=old")
        native.pair()
        event("Session expirée, reconnecte-toi.")
        pair()
        event("\"deviceName\":\"robolectric robolectric\"")
        System.setProperty("obreria.server", server.url + "/none")
        native.pair()
        event("Appairage impossible (pas de réseau ?)")
    }

    @Test fun unpair() {
        pair()
        native.unpair()
        event("\"paired\":false,\"deviceName\":\"\"")
    }

    @Test fun settings() {
        native.openAccessibilitySettings()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(act).nextStartedActivity.action)
        native.openAppSettings()
        assertEquals("package:com.obreria.code", shadowOf(act).nextStartedActivity.dataString)
    }

    @Test fun dictation() {
        shadowOf(act.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "Recognizer" } })
        native.startDictation("fr-FR")
        assertEquals(2, shadowOf(act).lastRequestedPermission.requestCode)
        act.onRequestPermissionsResult(2, arrayOf(RECORD_AUDIO), intArrayOf(PERMISSION_DENIED))
        event("\"dictation_end\"")
        act.onRequestPermissionsResult(2, arrayOf(RECORD_AUDIO), intArrayOf(PERMISSION_GRANTED))
        val sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("fr-FR", sr.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        val said = { t: String -> Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(t)) } }
        sr.triggerOnPartialResults(said("bon"))
        event("{\"text\":\"bon\",\"final\":false}")
        sr.triggerOnResults(said("bonjour"))
        event("{\"text\":\"bonjour\",\"final\":true}")
    }

    @Test fun readAloud() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
        native.speak("a".repeat(3501))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf("a".repeat(3500), "a"), tts.spokenTextList)
        assertEquals(TextToSpeech.QUEUE_ADD, tts.queueMode)
        assertEquals(Locale.FRENCH, tts.currentLanguage)
        repeat(3) { looper.runOneTask() } // both parts start, the first one ends
        assertNull(web.lastEvaluatedJavascript)
        event("\"tts_end\"")
        native.stopSpeak()
        assertTrue(tts.isStopped)
    }

    @Test fun askAndAllow() {
        val answer = ask()
        until { asks().isNotEmpty() }
        assertEquals(listOf("Autoriser", "Refuser"), asks()[0].actions.map { it.title })
        tap("Autoriser")
        assertTrue(answer.get(5, SECONDS))
        assertTrue(asks().isEmpty())
    }

    @Test fun refuseTimeOutInterrupt() {
        val answer = ask()
        tap("Refuser")
        assertFalse(answer.get(5, SECONDS))
        assertFalse(Gate.ask(act, "?", 0))
        val waiting = Thread { try { Gate.ask(act, "?") } catch (e: InterruptedException) {} }.apply { start() }
        until { asks().isNotEmpty() }
        Gate.answer("unknown", "Autoriser")
        waiting.join(200)
        assertTrue(waiting.isAlive)
        waiting.interrupt()
        waiting.join(5000)
        assertTrue(asks().isEmpty())
    }

    @Test fun arming() {
        native.setArmed(true)
        event("Appaire d'abord ce téléphone.")
        pair()
        native.setArmed(true)
        event("Active d'abord le service d'accessibilité ObreriaCode.")
        connect()
        arm()
        looper.idleFor(Duration.ofMillis(700))
        event("\"armed\":true")
    }

    @Test fun remoteControl() {
        val token = pair()
        val a11y = shadowOf(connect())
        arm()
        assertEquals("{\"ok\":true,\"id\":\"1\"}", command(token, "back", "Autoriser"))
        assertEquals("{\"ok\":false,\"error\":\"Refusé sur le téléphone.\",\"id\":\"1\"}", command(token, "back", "Refuser"))
        assertEquals(listOf(GLOBAL_ACTION_BACK), a11y.globalActionsPerformed)
        a11y.setRootInActiveWindow(AccessibilityNodeInfo.obtain().apply { text = "Bonjour"; contentDescription = "Accueil" })
        assertEquals("{\"ok\":true,\"text\":\"Bonjour\\nAccueil\",\"id\":\"1\"}", command(token, "screen", "Autoriser"))
    }

    @Test fun disarm() {
        val token = pair()
        connect()
        arm()
        server.queue(token, JSONObject().put("id", "1").put("action", "home"))
        until { asks().isNotEmpty() }
        native.setArmed(false)
        looper.idleFor(Duration.ofMillis(700))
        event("\"armed\":false")
        until { asks().isEmpty() }
        arm()
        looper.idleFor(Duration.ofMillis(700))
        event("\"armed\":true")
        native.stopAll()
        looper.idleFor(Duration.ofMillis(500))
        event("\"armed\":false")
    }
}
