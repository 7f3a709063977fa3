/*
 * Exercises HomeActivity: its two tab fragments, the order panel's five entries and the double
 * back press, and in a second test the upgrade dialog. idle() advances the main looper so that
 * posted work and fragment transactions finish between taps. The order helper opens the panel,
 * taps one entry and checks that the panel's fragment is gone; each entry then leaves a started
 * intent or a dialog to inspect. The upgrade test calls StandIn.start(1001) and follows
 * UpgradeDialog to an install intent for a file in the external cache.
 */
package com.gc.client.main.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.gc.client.R
import com.gc.client.StandIn
import com.gc.client.await
import com.gc.client.click
import com.gc.client.mine.ui.SharedPreferencesUtils
import com.gc.client.toast
import com.gc.client.util.widget.PhoneCallDialog
import com.gc.client.util.widget.UpgradeDialog
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class HomeActivityTest {
    @Before
    fun start() = StandIn.start()

    /**
     * Advances the main looper clock by ms; with 0 it runs only the tasks already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun tabsSwitchOrderPanelLeadsToItsFiveEntriesAndBackTwiceCloses() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Waits for guest_id in shared preferences, then idle(500) gives any upgrade dialog time
        // to appear before the test asserts that there is none.
        await { SharedPreferencesUtils.getString(home, "guest_id") != null }
        idle(500)
        assertNull("no upgrade at the current version", ShadowDialog.getLatestDialog())
        val fragments = home.supportFragmentManager.fragments
        // The activity holds HomeFragment and one other fragment, the mine tab, which is hidden at
        // start.
        val homeTab = fragments.first { it is HomeFragment }
        val mineTab = fragments.first { it !is HomeFragment }
        assertTrue(mineTab.isHidden)

        // Each tab switch shows one fragment and hides the other, and idle() lets the transaction
        // commit.
        home.click(R.id.home_mine_view); idle()
        assertTrue(homeTab.isHidden); assertFalse(mineTab.isHidden)
        home.click(R.id.home_main_view); idle()
        assertFalse(homeTab.isHidden); assertTrue(mineTab.isHidden)

        fun order(entry: Int) {
            home.click(R.id.home_add_order_img); idle()
            home.findViewById<View>(entry).performClick(); idle(200)
            // Each entry must also close the panel, leaving its container with no fragment.
            assertNull("the panel closes", home.supportFragmentManager.findFragmentById(R.id.home_order_container))
        }
        order(R.id.order_self_help)
        val expert = shadowOf(home).nextStartedActivity
        assertEquals(ExpertActivity::class.java.name, expert.component!!.className)
        // The self-help entry sends optCode 1, and the three skin projects send 1, 2 and 3 to
        // SkinActivity; the 0 default makes a missing extra fail.
        assertEquals(1, expert.getIntExtra("optCode", 0))
        for ((entry, project) in listOf(R.id.order_skin_project1 to 1, R.id.order_skin_project2 to 2, R.id.order_skin_project3 to 3)) {
            order(entry)
            val skin = shadowOf(home).nextStartedActivity
            assertEquals(SkinActivity::class.java.name, skin.component!!.className)
            assertEquals(project, skin.getIntExtra("optCode", 0))
        }
        order(R.id.order_phone_call)
        // The phone entry opens PhoneCallDialog instead of an activity, and confirming starts
        // ACTION_DIAL with a tel: uri of the number shown.
        val dialog = ShadowDialog.getLatestDialog() as PhoneCallDialog
        assertEquals("010-00000000", dialog.findViewById<TextView>(R.id.phone_call_phone).text.toString())
        dialog.findViewById<View>(R.id.phone_call_ensure).performClick()
        val dial = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:010-00000000"), dial.data)

        home.onBackPressed()
        // The first press only shows the back_repeat toast.
        toast(R.string.back_repeat)
        assertFalse(home.isFinishing)
        // Thread.sleep moves the real clock, not the looper's, and 2100 ms puts the next press
        // past the two-second window.
        Thread.sleep(2100)
        home.onBackPressed()
        assertFalse("a press after 2 s only warns again", home.isFinishing)
        // A press right after the warning one finishes the activity.
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun aNewerMinimumVersionOffersTheApkToTheInstaller() {
        // Called again after @Before, this time with 1001; the activity built after it shows
        // UpgradeDialog by itself.
        StandIn.start(1001)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        await { ShadowDialog.getLatestDialog() is UpgradeDialog }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("版本更新", dialog.findViewById<TextView>(R.id.dialog_upgrade_title).text.toString())
        assertTrue(dialog.findViewById<TextView>(R.id.dialog_upgrade_content).text.contains("发现新版本"))
        // The web view's last loadDataWithBaseURL call must carry the same text as the content
        // view.
        val notes = shadowOf(dialog.findViewById<WebView>(R.id.dialog_upgrade_web_view)).lastLoadDataWithBaseURL
        assertEquals(dialog.findViewById<TextView>(R.id.dialog_upgrade_content).text.toString(), notes?.data)

        dialog.findViewById<View>(R.id.dialog_upgrade_ensure).performClick()
        // The install intent appears some time after the tap, so it is peeked until present and
        // only then taken.
        await { shadowOf(home).peekNextStartedActivity() != null }
        val install = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The apk is shared through a content uri of the app's file provider under the apk path,
        // so a last segment x.apk must give the path /apk/x.apk.
        assertEquals("content", install.data!!.scheme)
        assertEquals("com.gc.client.fileprovider", install.data!!.authority)
        assertEquals("/apk/" + install.data!!.lastPathSegment, install.data!!.path)
        // The file of that name in externalCacheDir must hold the fixed placeholder text.
        assertEquals("GC client placeholder APK\n", File(home.externalCacheDir, install.data!!.lastPathSegment!!).readText())
        // The dialog stays shown after the install intent starts.
        assertTrue(dialog.isShowing)
    }
}
