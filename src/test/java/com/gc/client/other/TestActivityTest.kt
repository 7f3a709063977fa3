/*
 * Exercises TestActivity: the highlighted marks in its text, the expanding legal text, the player
 * buttons, the progress bar's drag callbacks and a coroutine-driven button. The activity field
 * starts StandIn and builds the screen. JUnit creates a new test instance for each test method, so
 * each test gets its own activity. Several checks read what the screen logs under the TestActivity
 * tag through ShadowLog.
 */
package com.gc.client.other

import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.gc.client.R
import com.gc.client.StandIn
import com.gc.client.click
import com.gc.client.mine.widget.VideoPlayView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TestActivityTest {
    private val activity = StandIn.start().let { Robolectric.buildActivity(TestActivity::class.java).setup().get() }

    @Test
    fun marksAreHighlightedAndTheLegalTextExpands() {
        val text = activity.findViewById<TextView>(R.id.test_text).text as Spanned
        assertEquals("日照香炉生紫烟,日照香炉生紫烟", text.toString())
        // The text repeats one seven-character phrase around a comma at index 7, so the spans at 2
        // and 10 each begin two characters into their half.
        assertEquals(listOf(2, 10), text.getSpans(0, text.length, BackgroundColorSpan::class.java).map { text.getSpanStart(it) }.sorted())

        activity.click(R.id.test_cover_text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.test_cover_text).visibility)
        // Clicking the cover hides it and lifts the message text to 100 lines.
        assertEquals(100, activity.findViewById<TextView>(R.id.test_msg_text).maxLines)
    }

    @Test
    fun playAndPauseDriveThePlayer() {
        val player = activity.findViewById<VideoPlayView>(R.id.test_player_view).getPlayer()!!
        activity.click(R.id.play)
        assertTrue(player.playWhenReady)
        activity.click(R.id.pause)
        assertFalse(player.playWhenReady)
    }

    @Test
    fun progressBarReportsDragsFromTheThumbOnly() {
        val bar = activity.findViewById<View>(R.id.video_progress_bar)
        // Two touches, at x=200 and at x=10, each send down, move and up at y=5 without moving the
        // pointer.
        for (x in listOf(200f, 10f)) for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5f, 0))
        }
        // substringBefore(':') keeps the event name and drops the value logged after it.
        val events = ShadowLog.getLogsForTag("TestActivity").map { it.msg.substringBefore(':') }
        // Only one before/on/after triple is logged, so only one of the two touches counts as a
        // drag.
        assertEquals(listOf("beforeProgressChange", "onProgressChange", "afterProgressChange"), events.filter { it.endsWith("ProgressChange") })
    }

    @Test
    fun coroutineButtonWaitsForItsResult() {
        activity.click(R.id.test_btn)
        val logs = ShadowLog.getLogsForTag("TestActivity").map { it.msg }
        // indexOf returns -1 when a line is missing, so this range holds only if ret2 is logged
        // and logged before main exit.
        assertTrue(logs.indexOf("click: ret2 = 1") in 0 until logs.indexOf("click: main exit"))
    }
}
