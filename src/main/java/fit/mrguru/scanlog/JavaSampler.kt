/*
 * A one-shot sampling profiler. start launches a daemon thread that polls all thread stacks every
 * 400 ms. For each thread with Capacitor or app frames, it stores that thread's top 12 shortened
 * frames whenever they differ from the previous poll. The shared samples list is synchronized and
 * holds at most 60 entries.
 */
package fit.mrguru.scanlog

import java.util.Collections
import java.util.HashMap

// Lightweight in-app sampling profiler. For the first 25 s it polls all stacks
// every 400ms and appends a sample whenever a thread's stack changes (so "waits" show up too).
object JavaSampler {
    class Sample(val atMs: Long, val thread: String, val state: String, val frames: List<String>)
    val samples: MutableList<Sample> = Collections.synchronizedList(mutableListOf())
    @Volatile private var started = false
    /**
     * The 25 s window counts from when the object is first initialized, not from start(), so a
     * late call to start() shortens or skips the sampling.
     */
    private val startAt = android.os.SystemClock.uptimeMillis()
    internal fun short(e: StackTraceElement): String {
        val cls = e.className
            .replace("com.getcapacitor.", "cap.")
            .replace("fit.mrguru.scanlog.", "app.")
            .replace("android.", "a.")
            .replace("java.", "j.")
            .replace("org.chromium.", "chr.")
            .replace("com.google.", "g.")
        return "$cls.${e.methodName}:${e.lineNumber}"
    }
    fun start() {
        if (started) return
        started = true
        val t = Thread {
            val last = HashMap<String, List<String>>()
            while (android.os.SystemClock.uptimeMillis() - startAt < 25_000) {
                try { Thread.sleep(400) } catch (_: InterruptedException) { return@Thread }
                val ms = android.os.SystemClock.uptimeMillis() - startAt
                val all = try { Thread.getAllStackTraces() } catch (_: Exception) { return@Thread }
                for ((th, stack) in all) {
                    if (th.name == "java-sampler" || th.name == "ui-watchdog") continue
                    // Only threads that have Capacitor or app frames on their stack.
                    if (!stack.any { it.className.contains("com.getcapacitor") || it.className.contains("fit.mrguru.scanlog") }) continue
                    val top = stack.take(12).map { short(it) }
                    val prev = last[th.name]
                    // Because only changes are recorded, a thread that stays blocked in one place
                    // yields one sample instead of one per poll.
                    if (prev != top) {
                        last[th.name] = top
                        if (samples.size < 60)                            // cap: No flooding
                        samples.add(Sample(ms, th.name, th.state.toString(), top))
                    }
                }
            }
        }
        t.name = "java-sampler"
        t.isDaemon = true
        t.start()
    }
}
