package com.gc.client.other

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.gc.client.R
import com.gc.client.StandIn
import com.gc.client.await
import com.gc.client.main.ui.HomeActivity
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun startServer() = StandIn.start()

    private fun launch() = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()

    @Test
    fun firstStartAsksForTheAgreementThenOpensHome() {
        val splash = launch().get()
        await { splash.findViewById<View>(R.id.splash_protocol_view).visibility == View.VISIBLE }
        println("Splash shows: " + splash.findViewById<TextView>(R.id.splash_protocol_accept_text).text)

        splash.findViewById<View>(R.id.splash_protocol_accept_text).performClick()
        assertEquals(splash.getString(R.string.toast_login_privacy_error), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(splash).nextStartedActivity)

        splash.findViewById<View>(R.id.splash_protocol_check_view).performClick()
        splash.findViewById<View>(R.id.splash_protocol_accept_text).performClick()
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)

        val again = launch().get()
        await { shadowOf(again).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun privacyLinkShowsTheDocument() {
        val splash = launch().get()
        await { splash.findViewById<View>(R.id.splash_protocol_view).visibility == View.VISIBLE }
        splash.findViewById<View>(R.id.splash_protocol_privacy_text).performClick()
        await { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.dialog_html_info_title) != null }
        println("Dialog: " + ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_html_info_title).text)
    }
}
