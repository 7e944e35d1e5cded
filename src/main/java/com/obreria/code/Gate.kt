package com.obreria.code

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Simple approval gate. Shows a notification with quick actions and blocks
 * (up to [timeoutSec]) for the user's answer.
 */
object Gate {
    private val waits = ConcurrentHashMap<String, LinkedBlockingQueue<String>>()

    /** Returns true if allowed. Blocks the calling thread. Auto-denies on timeout. */
    @Throws(InterruptedException::class)
    fun ask(c: Context, question: String, timeoutSec: Long = 60): Boolean {
        // Each call gets its own id and queue, so concurrent asks do not share answers.
        val id = "g" + System.nanoTime()
        val q = LinkedBlockingQueue<String>()
        waits[id] = q
        Notifier.showAsk(c, id, question, listOf("Autoriser", "Refuser"), true)
        try {
            // poll returns null on timeout, which counts as a refusal.
            return q.poll(timeoutSec, TimeUnit.SECONDS) == "Autoriser"
        } finally {
            // The entry is removed whatever the outcome, interrupts included, so a late answer
            // for this id finds nothing.
            waits.remove(id)
            Notifier.cancel(c, id)
        }
    }

    /**
     * Answers for unknown or expired ids are ignored.
     */
    fun answer(id: String, a: String) { waits[id]?.offer(a) }
}
