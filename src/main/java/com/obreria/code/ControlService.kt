package com.obreria.code

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import org.json.JSONObject

/** Long-polls the account for commands and runs each one that the user allows. */
class ControlService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(1, Notifier.builder(this, "Contrôle à distance actif").setOngoing(true).build())
        // Set before it starts: a worker runs while it is the one in [worker].
        if (worker == null) Thread(::loop).let { worker = it; it.start() }
        return START_STICKY
    }

    override fun onDestroy() {
        stop(this)
        super.onDestroy()
    }

    private fun loop() {
        val me = Thread.currentThread()
        try {
            while (worker === me) {
                val (code, obj) = Api.call(this, "GET", "/api/device/next", readSec = 60)
                if (code != 200) Thread.sleep(5000)
                else obj?.optJSONObject("command")?.let { Api.call(this, "POST", "/api/device/result", execute(it).put("id", it.opt("id"))) }
            }
        } catch (e: InterruptedException) {
        }
    }

    private fun execute(cmd: JSONObject): JSONObject {
        val error = if (!Gate.ask(this, "Autoriser l'action « ${cmd.optString("action")} » demandée par ton compte ?")) "Refusé sur le téléphone."
            else PhoneAccessibilityService.instance?.let { return it.run(cmd) } ?: "Service d'accessibilité inactif."
        return JSONObject().put("ok", false).put("error", error)
    }

    companion object {
        @Volatile private var worker: Thread? = null
        val running get() = worker != null

        fun start(c: Context) { c.startForegroundService(Intent(c, ControlService::class.java)) }

        fun stop(c: Context) {
            worker?.interrupt()
            worker = null
            c.stopService(Intent(c, ControlService::class.java))
        }
    }
}
