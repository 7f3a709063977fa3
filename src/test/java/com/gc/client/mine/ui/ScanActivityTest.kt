/*
 * Builds ScanActivity under Robolectric and checks that clicking scan_back_view finishes it; there
 * is no setUp, because neither a server nor a login is involved.
 */
package com.gc.client.mine.ui

import com.gc.client.R
import com.gc.client.click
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
        activity.click(R.id.scan_back_view)
        assertTrue(activity.isFinishing)
    }
}
