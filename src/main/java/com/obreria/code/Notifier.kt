package com.obreria.code

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Notifications: Gate's questions with one action per option, and ControlService's. */
object Notifier {
    private const val CHANNEL = "control"

    private fun nm(c: Context) = c.getSystemService(NotificationManager::class.java)!!

    /** A notification on the app's channel, which is created on first use. */
    fun builder(c: Context, text: String): Notification.Builder {
        nm(c).createNotificationChannel(
            NotificationChannel(CHANNEL, c.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH))
        return Notification.Builder(c, CHANNEL).setSmallIcon(R.drawable.ic_launcher_fg)
            .setContentTitle(c.getString(R.string.app_name)).setContentText(text)
    }

    /** Posts [question] under [id], an action per option; [ongoing] keeps it from being swiped away. */
    fun showAsk(c: Context, id: String, question: String, options: List<String>, ongoing: Boolean) {
        val b = builder(c, question).setOngoing(ongoing)
        for (o in options) {
            val i = Intent(c, Answer::class.java).putExtra("id", id).putExtra("option", o)
            val pi = PendingIntent.getBroadcast(c, (id + o).hashCode(), i, PendingIntent.FLAG_IMMUTABLE)
            b.addAction(Notification.Action.Builder(null, o, pi).build())
        }
        nm(c).notify(id, 1, b.build())
    }

    fun cancel(c: Context, id: String) = nm(c).cancel(id, 1)
}

/** Hands the option that the user tapped to Gate. */
class Answer : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) = Gate.answer(i.getStringExtra("id") ?: "", i.getStringExtra("option") ?: "")
}
