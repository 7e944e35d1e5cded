package com.obreria.code

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.json.JSONObject

/** Carries out ControlService's commands, once the user turns it on in settings. */
class PhoneAccessibilityService : AccessibilityService() {
    public override fun onServiceConnected() { instance = this }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    /** Runs [cmd] ({action, x, y, text}); gives {ok, text} or {ok: false, error}. */
    fun run(cmd: JSONObject): JSONObject {
        val ok = when (val a = cmd.optString("action")) {
            "screen" -> return JSONObject().put("ok", true).put("text", texts(rootInActiveWindow).joinToString("\n"))
            "tap" -> dispatchGesture(GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(
                Path().apply { moveTo(cmd.optDouble("x").toFloat(), cmd.optDouble("y").toFloat()) }, 0, 50)).build(), null, null)
            "type" -> rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT,
                Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, cmd.optString("text")) }) == true
            "back" -> performGlobalAction(GLOBAL_ACTION_BACK)
            "home" -> performGlobalAction(GLOBAL_ACTION_HOME)
            else -> return JSONObject().put("ok", false).put("error", "Action inconnue : $a")
        }
        return if (ok) JSONObject().put("ok", true) else JSONObject().put("ok", false).put("error", "Action impossible.")
    }

    private fun texts(n: AccessibilityNodeInfo?): List<String> = if (n == null) emptyList()
        else listOfNotNull(n.text, n.contentDescription).map { it.toString() } + (0 until n.childCount).flatMap { texts(n.getChild(it)) }

    companion object {
        @Volatile var instance: PhoneAccessibilityService? = null
    }
}
