package com.gc.client.mine.ui

import android.view.View
import com.gc.client.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    @Test
    fun backCloses() {
        val activity = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.scan_back_view).performClick()
        assertTrue(activity.isFinishing)
    }
}
