/*
 * Robolectric tests for the health and skin pages. The skin test waits for the page's text to
 * load. It then walks each call button through PhoneCallDialog to a dial intent, and each order
 * button to ServerAppointmentActivity with its serverId and projectId. After that it follows a
 * single player object from the inline VideoPlayView into FullVideoActivity and back, with
 * ConstantHelper.player holding it in between. The activity controllers are stepped by hand,
 * through pause, resume, stop and destroy, to mimic switching between the two pages.
 */
package com.gc.client.main.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.gc.client.R
import com.gc.client.StandIn
import com.gc.client.await
import com.gc.client.click
import com.gc.client.mine.widget.VideoPlayView
import com.gc.client.text
import com.gc.client.util.ConstantHelper
import com.gc.client.util.widget.PhoneCallDialog
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ServicePagesTest {
    @Before
    fun start() = StandIn.start()

    private fun intent(page: Class<*>) = Intent(RuntimeEnvironment.getApplication(), page)

    @Test
    fun healthPageOpensAndBackCloses() {
        val health = Robolectric.buildActivity(HealthActivity::class.java, intent(HealthActivity::class.java)).setup().get()
        health.click(R.id.expert_back_view)
        assertTrue(health.isFinishing)
    }

    /**
     * Reads the resource id the ImageView's drawable was created from, so the play, pause and
     * expand icons are compared by resource id.
     */
    private fun icon(view: View, id: Int) = shadowOf(view.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun skinPageShowsItsContentCallsBooksAndPlaysTheVideoFullScreen() {
        val skinPage = Robolectric.buildActivity(SkinActivity::class.java, intent(SkinActivity::class.java)).setup()
        val skin = skinPage.get()
        // The page text arrives after setup, so the first description is awaited before any field
        // is compared.
        await { skin.text(R.id.skin_server_desc_text1).isNotEmpty() }
        assertEquals(listOf("无创抗衰老与激光美肤。", "紧致", "治疗过程", "肌肤逐步紧致。", "方案以面诊为准。"),
            listOf(R.id.skin_server_desc_text1, R.id.skin_project_text1, R.id.skin_expert_name,
                R.id.skin_thermage_theory_text4, R.id.skin_unhair_curative_content_text).map(skin::text))

        // Both call buttons open a PhoneCallDialog, and confirming it must start an activity whose
        // data is the same tel: URI.
        for (call in listOf(R.id.skin_thermage_call_view, R.id.skin_m22_call_view)) {
            skin.findViewById<View>(call).performClick()
            val dialog = ShadowDialog.getLatestDialog() as PhoneCallDialog
            dialog.findViewById<View>(R.id.phone_call_ensure).performClick()
            assertEquals(Uri.parse("tel:000-00000000"), shadowOf(skin).nextStartedActivity.data)
        }
        // All three order buttons start the booking screen with serverId "3"; only projectId
        // differs, running "1" to "3" in button order.
        for ((order, project) in listOf(R.id.skin_thermage_order_text to "1", R.id.skin_laser_order_text to "2", R.id.skin_unhair_order_text to "3")) {
            skin.findViewById<View>(order).performClick()
            val booking = shadowOf(skin).nextStartedActivity
            assertEquals(ServerAppointmentActivity::class.java.name, booking.component!!.className)
            assertEquals(listOf("3", project), listOf(booking.getStringExtra("serverId"), booking.getStringExtra("projectId")))
        }

        val video = skin.findViewById<VideoPlayView>(R.id.skin_video_play_view)
        val player = video.getPlayer()!!
        // The video is expected over https on the authority taken from the gc.api.base system
        // property, at the path /files/laser.mp4.
        assertEquals("https://${URI(System.getProperty("gc.api.base")).authority}/files/laser.mp4", player.currentMediaItem!!.playbackProperties!!.uri.toString())
        // Before the cover is tapped, the player view is hidden and shows the play icon; the tap
        // shows it, starts playback and switches to the pause icon.
        assertEquals(View.GONE, video.visibility)
        assertEquals(R.drawable.ic_play_white, icon(video, R.id.video_play_img))
        assertEquals(R.drawable.ic_video_expand, icon(video, R.id.video_expand_img))
        skin.click(R.id.skin_laser_video_cover_img)
        assertEquals(View.VISIBLE, video.visibility)
        assertTrue(player.playWhenReady)
        assertEquals(R.drawable.ic_pause, icon(video, R.id.video_play_img))

        // Expanding stores the same player in ConstantHelper.player for the full-screen page.
        // Pausing the skin controller stands for that page going to the background.
        video.findViewById<View>(R.id.video_expand_img).performClick()
        assertSame(player, ConstantHelper.player)
        skinPage.pause()
        val fullPage = Robolectric.buildActivity(FullVideoActivity::class.java, shadowOf(skin).nextStartedActivity).setup()
        val full = fullPage.get().findViewById<VideoPlayView>(R.id.full_video_play_view)
        assertSame(player, full.getPlayer())
        assertTrue(player.playWhenReady)
        assertEquals(R.drawable.ic_pause, icon(full, R.id.video_play_img))
        assertEquals(R.drawable.ic_video_expand, icon(full, R.id.video_expand_img))
        val back = fullPage.get().findViewById<View>(R.id.full_video_back_view)
        // The full-screen back button stays hidden until the cover view is tapped.
        assertEquals(View.GONE, back.visibility)
        full.findViewById<View>(R.id.video_player_cover_view).performClick()
        assertEquals(View.VISIBLE, back.visibility)
        back.performClick()
        assertTrue(fullPage.get().isFinishing)
        // The controllers follow Android's order when returning to a page: the full page pauses,
        // the skin page resumes, then the full page stops and is destroyed.
        fullPage.pause()
        skinPage.resume()
        fullPage.stop().destroy()
        // After the return, playback is paused but the inline view still holds the same player, so
        // its play icon starts it again.
        assertFalse(player.playWhenReady)
        assertSame(player, video.getPlayer())
        video.findViewById<View>(R.id.video_play_img).performClick()
        assertTrue(player.playWhenReady)

        // Leaving the skin page must release the shared player and set ConstantHelper.player back
        // to null.
        skin.click(R.id.skin_back_view)
        assertNull(ConstantHelper.player)
    }
}
