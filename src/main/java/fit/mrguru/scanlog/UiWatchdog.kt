/*
 * Watches the main thread from one daemon thread, using a counter of posted pings and the number
 * of the last ping the main thread ran. While a stall is open, every 100 ms tick adds a trimmed
 * stack sample and extends its length. Stalls are kept in a shared synchronized list that other
 * threads read for reports; the list only grows, up to its cap.
 */
package fit.mrguru.scanlog

import android.os.Handler
import android.os.Looper
import java.util.Collections

// UI stall watchdog. Pings the main looper every 100ms; once 5 pings in a row go unanswered the
// main thread is stalled, and until it answers again its stack is sampled into the open stall.
object UiWatchdog {
    /**
     * atMs is an uptime estimate of when the stall began; gapMs grows on each stalled tick until
     * the main thread answers.
     */
    class Stall(val atMs: Long) {
        val samples: MutableList<List<String>> = Collections.synchronizedList(mutableListOf())
        @Volatile var gapMs = 0L
    }
    /**
     * Synchronized because the watchdog thread appends while other threads read; anyone iterating
     * it must hold the list's lock.
     */
    val stalls: MutableList<Stall> = Collections.synchronizedList(mutableListOf())
    @Volatile private var started = false
    /**
     * Number of the last ping the main thread actually ran; written on the main thread and read by
     * the watchdog.
     */
    @Volatile private var answered = 0L
    private const val TICK_MS = 100L
    fun start() {
        // Only the first call starts a watchdog thread.
        if (started) return
        started = true
        val main = Handler(Looper.getMainLooper())
        val t = Thread {
            var sent = 0L
            var stall: Stall? = null
            while (true) {
                val n = ++sent
                // Each ping carries its own number, so the difference between sent and answered
                // counts the pings still queued.
                main.post { answered = n }
                try { Thread.sleep(TICK_MS) } catch (_: InterruptedException) { return@Thread }
                // For example, with sent at 12 and answered at 7, late is 5 and the tick counts as
                // stalled; a single answer resets late and closes the stall.
                val late = sent - answered
                if (late >= 5) {
                    // The start is back-dated by the ticks already missed, so 5 late pings put
                    // atMs 500 ms before this tick.
                    val st = stall ?: Stall(android.os.SystemClock.uptimeMillis() - late * TICK_MS)
                    // cap: at most 60 stalls of 20 samples each, top 12 frames a sample
                    if (stall == null && stalls.size < 60) stalls.add(st)
                    stall = st
                    if (st.samples.size < 20)
                        st.samples.add(Looper.getMainLooper().thread.stackTrace.take(12).map { JavaSampler.short(it) })
                    // Overwritten on each tick, so it holds the latest length, for example 14 late
                    // pings give 1400 ms.
                    st.gapMs = late * TICK_MS
                } else stall = null
            }
        }
        t.name = "ui-watchdog"
        // Daemon, so it never keeps the process alive.
        t.isDaemon = true
        t.start()
    }
}
