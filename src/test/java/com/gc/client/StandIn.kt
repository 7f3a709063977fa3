package com.gc.client

import android.content.Context
import android.os.Looper
import com.gc.client.mine.contract.LoginContract
import com.gc.client.mine.entity.RegisterMsgEntity
import com.gc.client.mine.presenter.LoginPresenterImpl
import com.gc.client.mine.ui.SharedPreferencesUtils
import com.gc.client.util.RSAUtils
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.NetCallback
import com.gc.client.util.api.TokenHelper
import java.net.URI
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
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

/** A member of the stand-in: [register] signs up a new one through the app's register code and leaves it logged in. */
class Member(val mobile: String = "13" + (100000000..999999999).random(), val password: String = "secret123") {
    fun register(context: Context): Member {
        TokenHelper.refreshGuestId(context)
        await { SharedPreferencesUtils.getString(context, "guest_id") != null }
        val request = JSONObject().put("guest_id", SharedPreferencesUtils.getString(context, "guest_id")).put("mobile", mobile)
        var sent: CommonResult? = null
        ApiUtils.getPhoneCodeForRegister(RSAUtils.rsaEncode(request.toString(), context), callback { sent = it })
        await { sent != null }
        assertEquals(sent!!.message, 1, sent!!.code)
        val info = RegisterMsgEntity().apply {
            name = "张三"; id = ID_NUMBER; phone = mobile; pwd = password; phoneCode = StandIn.sms(mobile)
        }
        var done = false
        val view = object : LoginContract.LoginView {
            override fun showLoadingDialog() {}
            override fun dismissLoadingDialog() {}
            override fun showLoginStep3View() {}
            override fun loginSuccessHandle() {}
            override fun registerSuccessHandle() { done = true }
            override fun showToast(msg: String) = fail(msg)
        }
        LoginPresenterImpl(view, context).apply { onCreate(); doRegister(info) }
        await { done }
        return this
    }

    companion object {
        /** An ID card number with a right check digit. */
        const val ID_NUMBER = "11010519491231002X"
    }
}

/** A callback that hands a successful result to [onSuccess] and fails the test on a failure. */
fun <T> callback(onSuccess: (T) -> Unit) = object : NetCallback<T> {
    override fun onSuccess(t: T) = onSuccess(t)
    override fun onFailure(msg: String) = fail(msg)
}
