/*
 * Checks the first launch through SplashActivity: the agreement panel, its checkbox gate, the
 * privacy link and the hand-off to HomeActivity. launch builds the splash with a MAIN intent each
 * time. texts flattens a view tree into its TextView texts, which the first test prints to the
 * test log. Once the agreement has been accepted, the second launch in the same test starts
 * HomeActivity by itself.
 */
package com.gc.client.other

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.gc.client.R
import com.gc.client.StandIn
import com.gc.client.await
import com.gc.client.click
import com.gc.client.dialogTitle
import com.gc.client.main.ui.HomeActivity
import com.gc.client.toast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun startServer() = StandIn.start()

    private fun launch() = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()

    @Test
    fun firstStartAsksForTheAgreementThenOpensHome() {
        val splash = launch().get()
        await { splash.findViewById<View>(R.id.splash_protocol_view).visibility == View.VISIBLE }
        println("SplashActivity shows the agreement panel: " + texts(splash.findViewById(R.id.splash_protocol_view)))

        splash.click(R.id.splash_protocol_accept_text)
        toast(R.string.toast_login_privacy_error)
        // Accepting with the box unchecked only shows toast_login_privacy_error and starts
        // nothing.
        assertNull(shadowOf(splash).nextStartedActivity)

        splash.click(R.id.splash_protocol_check_view)
        splash.click(R.id.splash_protocol_accept_text)
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val internal = home.findViewById<ViewGroup>(R.id.home_internal_container)
        // The department directory loads asynchronously, so the test waits until its container has
        // children.
        await { internal.childCount > 0 }
        println("HomeActivity shows the department directory, 内科系统: " + texts(internal))

        val again = launch().get()
        // peekNextStartedActivity does not consume the intent, so the next line can still take it
        // and check it.
        await { shadowOf(again).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    /**
     * Depth-first collection of every TextView's text; any other leaf view adds nothing.
     */
    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun privacyLinkShowsTheDocument() {
        val splash = launch().get()
        await { splash.findViewById<View>(R.id.splash_protocol_view).visibility == View.VISIBLE }
        splash.click(R.id.splash_protocol_privacy_text)
        assertEquals("隐私政策", dialogTitle())
        val page = shadowOf(ShadowDialog.getLatestDialog().findViewById<WebView>(R.id.dialog_html_info_web_view))
        // The privacy dialog loads this exact HTML into its WebView through loadDataWithBaseURL.
        assertEquals("<h3>隐私政策</h3><p>手机号、姓名和证件号码仅用于预约挂号。</p>", page.lastLoadDataWithBaseURL?.data)
    }
}
