package com.gc.client

import android.os.Looper
import java.net.URI
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-in server of stubs/ on the port that gc.api.base (set by pom.xml) names, and
 * reads the SMS codes and captchas that it prints.
 */
object StandIn {
    private val printed = CopyOnWriteArrayList<String>()
    private var process: Process? = null
    private var minVersion = 0

    fun start(minimumVersion: Int = 1000) {
        if (process?.isAlive == true && minVersion == minimumVersion) return
        process?.apply { destroy(); waitFor() }
        val port = URI(System.getProperty("gc.api.base")).port
        val started = ProcessBuilder("java", "stubs/HospitalServer.java", "$port", "stubs/seed.tsv", "$minimumVersion")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        process = started
        minVersion = minimumVersion
        val ready = CopyOnWriteArrayList<String>()
        Thread {
            started.inputStream.bufferedReader().forEachLine { if (it.startsWith("READY")) ready.add(it) else printed.add(it) }
        }.apply { isDaemon = true }.start()
        val end = System.currentTimeMillis() + 30_000
        while (ready.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
        if (ready.isEmpty()) fail("the stand-in server did not start")
    }

    init {
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
    }

    /** The last SMS code sent to [mobile]. */
    fun sms(mobile: String) = last("SMS $mobile ")

    /** The code of the captcha [id]. */
    fun captcha(id: String) = last("CAPTCHA $id ")

    private fun last(prefix: String): String {
        await { printed.any { it.startsWith(prefix) } }
        return printed.last { it.startsWith(prefix) }.substring(prefix.length)
    }
}

/** Runs the main looper, its clock keeping pace, until [done] holds (replies of the stand-in arrive on other threads). */
fun await(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("timed out")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}
