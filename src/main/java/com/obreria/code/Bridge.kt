/*
 * Connects the page's JavaScript to the phone: each @JavascriptInterface method is called from the
 * page, and results go back as events through js(), which calls window.onNative on the UI thread.
 * Pairing sends the WebView's login cookie for Api.server to the pairing endpoint and stores the
 * returned token in Prefs. Arming checks for that token and a live PhoneAccessibilityService
 * before starting ControlService, then re-sends state() after a delay. Speech uses a
 * SpeechRecognizer for dictation and a lazily created TextToSpeech for reading aloud; release()
 * frees both.
 */
package com.obreria.code

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.Locale
import org.json.JSONObject

/** JS ⇄ native bridge plus speech (dictation & read-aloud). */
@Suppress("unused")
class Bridge(private val act: MainActivity, private val web: WebView) {

    // Calls onNative() on the WebView to push events back to the web UI.
    internal fun js(evt: String, data: JSONObject) {
        // JavaScript-interface methods can be called off the UI thread, but evaluateJavascript
        // must run on it, so every event is posted there.
        act.runOnUiThread {
            // The event name is quoted as a JS string and data is inserted as a JSON literal; the
            // onNative&& guard skips the call when the page has not defined a handler.
            web.evaluateJavascript("window.onNative&&window.onNative(${JSONObject.quote(evt)},$data)", null)
        }
    }

    /**
     * Snapshot sent for getState and every "state" event; "a11y" is true only while the
     * accessibility service instance exists.
     */
    private fun state() = JSONObject()
        .put("paired", Prefs.token(act).isNotEmpty())
        .put("deviceName", Prefs.deviceName(act))
        .put("a11y", PhoneAccessibilityService.instance != null)
        .put("armed", ControlService.running)
        .put("sdk", Build.VERSION.SDK_INT)
        .put("model", Build.MODEL)
        .put("version", "1.0.0")

    @JavascriptInterface
    fun getState(): String = state().toString()

    @JavascriptInterface
    fun pair() {
        // Api.call runs its request synchronously, so pairing runs on its own thread and not on
        // the bridge or UI thread.
        Thread {
            // The web session cookie stands in for the token, which does not exist yet; with no
            // cookie the user has not logged in through the page.
            val cookie = CookieManager.getInstance().getCookie(Api.server)
            if (cookie.isNullOrEmpty()) {
                js("error", JSONObject().put("message", "Connecte-toi d'abord dans l'application."))
                return@Thread
            }
            val (code, obj) = Api.call(act, "POST", "/api/device/pair",
                JSONObject()
                    .put("name", (Build.MANUFACTURER + " " + Build.MODEL).trim())
                    .put("model", Build.MODEL),
                cookie = cookie)
            // Pairing succeeds only with status 200 and a non-empty "token"; a network failure
            // returns -1 and falls through to the error branch.
            if (code == 200 && obj != null && obj.optString("token").isNotEmpty()) {
                Prefs.setDevice(act, obj.optString("token"), obj.optString("name"))
                js("state", state())
            } else {
                // A null body, or one lacking "error", gets the fallback text.
                js("error", JSONObject().put("message", obj?.optString("error")?.ifEmpty { null } ?: "Appairage impossible (pas de réseau ?)"))
            }
        }.start()
    }

    @JavascriptInterface
    fun unpair() {
        // Prefs are cleared before ControlService stops, so the state() sent afterwards reports
        // paired as false.
        Prefs.clear(act)
        ControlService.stop(act)
        js("state", state())
    }

    @JavascriptInterface
    fun openAccessibilitySettings() {
        act.runOnUiThread { act.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    @JavascriptInterface
    fun openAppSettings() {
        act.runOnUiThread {
            act.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${act.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Arm/disarm the remote-control service. */
    @JavascriptInterface
    fun setArmed(on: Boolean) {
        act.runOnUiThread {
            if (on) {
                // Arming has two preconditions, checked in order: a stored token, then a running
                // accessibility service; either failure sends an error and starts nothing.
                if (Prefs.token(act).isEmpty()) { js("error", JSONObject().put("message", "Appaire d'abord ce téléphone.")); return@runOnUiThread }
                if (PhoneAccessibilityService.instance == null) { js("error", JSONObject().put("message", "Active d'abord le service d'accessibilité ObreriaCode.")); return@runOnUiThread }
                ControlService.start(act)
            } else ControlService.stop(act)
            // The state is read 700 ms later so ControlService.running has time to reflect the
            // start or stop before the snapshot.
            web.postDelayed({ js("state", state()) }, 700)
        }
    }

    @JavascriptInterface
    fun stopAll() {
        act.runOnUiThread { ControlService.stop(act); web.postDelayed({ js("state", state()) }, 500) }
    }

    // -------- speech --------

    @JavascriptInterface
    fun startDictation(lang: String) {
        act.runOnUiThread {
            // Without microphone permission, the language is handed to the activity and permission
            // is requested with request code 2 instead of starting.
            if (act.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                act.setPendingLang(lang)
                act.requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 2)
                return@runOnUiThread
            }
            beginDictation(lang)
        }
    }

    /**
     * Must run on the UI thread, as it does from startDictation; any previous recognizer is
     * destroyed first so only one listens.
     */
    fun beginDictation(lang: String) {
        if (!SpeechRecognizer.isRecognitionAvailable(act)) {
            js("error", JSONObject().put("message", "La reconnaissance vocale n'est pas disponible sur ce téléphone."))
            js("dictation_end", JSONObject()); return
        }
        sr?.destroy()
        sr = SpeechRecognizer.createSpeechRecognizer(act).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onResults(b: Bundle?) {
                    // A final result sends the first candidate, or an empty string when there is
                    // none; only onError sends dictation_end.
                    val t = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: ""
                    js("dictation", JSONObject().put("text", t).put("final", true))
                }
                override fun onPartialResults(b: Bundle?) {
                    b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let {
                        js("dictation", JSONObject().put("text", it).put("final", false))
                    }
                }
                override fun onError(e: Int) { js("dictation_end", JSONObject()) }
                override fun onBeginningOfSpeech() {}
                override fun onBufferReceived(b: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onEvent(t: Int, b: Bundle?) {}
                override fun onReadyForSpeech(p: Bundle?) {}
                override fun onRmsChanged(v: Float) {}
            })
        }
        sr?.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true))
    }

    @JavascriptInterface
    fun stopDictation() { act.runOnUiThread { try { sr?.stopListening() } catch (e: Exception) {} } }

    /**
     * sr and tts are created on demand and reused; ttsReady stays false until the engine reports
     * successful initialisation.
     */
    private var sr: SpeechRecognizer? = null
    internal var tts: TextToSpeech? = null
    private var ttsReady = false
    internal var lastUtt = ""

    @JavascriptInterface
    fun speak(text: String) {
        act.runOnUiThread {
            // Text is split into chunks of 3500 characters: the first chunk flushes the queue and
            // the rest are appended. lastUtt names the last chunk's id, for example 8000
            // characters gives u0, u1, u2 and lastUtt "u2". Empty text yields no chunks, so
            // tts_end is sent at once.
            val go = {
                if (text.isEmpty()) js("tts_end", JSONObject())
                text.chunked(3500).forEachIndexed { i, part ->
                    lastUtt = "u${text.chunked(3500).size - 1}"
                    tts?.speak(part, if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, "u$i")
                }
            }
            // The engine is created on first use, or recreated after a failed init; speech starts
            // only from the init callback.
            if (tts == null || !ttsReady) {
                tts?.shutdown()
                tts = TextToSpeech(act) { st ->
                    ttsReady = (st == TextToSpeech.SUCCESS)
                    if (ttsReady) {
                        // pick the device's French voice
                        tts?.language = Locale.FRENCH
                        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                            override fun onStart(id: String?) {}
                            // Only the final chunk's completion ends reading, so the page gets one
                            // tts_end per speak call.
                            override fun onDone(id: String?) { if (id == lastUtt) js("tts_end", JSONObject()) }
                            @Deprecated("Deprecated in Java") override fun onError(id: String?) { js("tts_end", JSONObject()) }
                        })
                        go()
                    } else js("tts_end", JSONObject())
                }
            } else go()
        }
    }

    @JavascriptInterface
    fun stopSpeak() { act.runOnUiThread { try { tts?.stop() } catch (e: Exception) {} } }

    /**
     * Each release step is wrapped separately so a failure in one does not skip the other.
     */
    fun release() {
        try { sr?.destroy() } catch (e: Exception) {}
        try { tts?.shutdown() } catch (e: Exception) {}
    }

    @JavascriptInterface
    fun version(): String = "1.0.0"
}
