/*
 * Opens ExpertActivity directly and checks its description, the advantage list, the surgery
 * departments, the search box and the order-now scroll. The advantage items act as an accordion:
 * open() lists the indices whose description is visible, and tapping an item's opt wrap opens that
 * item, while tapping the open one folds it. The order-now button scrolls the ScrollView over
 * time, so the test advances the main looper before reading scrollY.
 */
package com.gc.client.main.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import com.gc.client.R
import com.gc.client.StandIn
import com.gc.client.await
import com.gc.client.click
import com.gc.client.type
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpertActivityTest {
    /**
     * Each test starts from StandIn.start() alone; nothing else is reset.
     */
    @Before
    fun start() = StandIn.start()

    @Test
    fun departmentsAndOneOpenAdvantageWithSearchAndOrderNow() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ExpertActivity::class.java)
        val expert = Robolectric.buildActivity(ExpertActivity::class.java, intent).setup().get()
        val advantages = expert.findViewById<ViewGroup>(R.id.expert_server_advantage_container)
        val surgery = expert.findViewById<ViewGroup>(R.id.expert_surgery_container)
        // Both containers fill in after loading, so the test waits for children in each.
        await { advantages.childCount > 0 && surgery.childCount > 0 }
        assertEquals("汇聚知名专家，提供预约、陪诊、复诊提醒服务。", expert.findViewById<TextView>(R.id.expert_server_desc_content).text.toString())
        // The items are captured once, and the taps below are expected to change visibility inside
        // these same views.
        val items = (0 until advantages.childCount).map { advantages.getChildAt(it) }
        fun title(i: Int) = items[i].findViewById<TextView>(R.id.export_advantage_item_title).text.toString()
        fun open() = items.indices.filter { items[it].findViewById<View>(R.id.export_advantage_item_desc).visibility == View.VISIBLE }
        assertEquals(listOf("专家团队", "快速预约", "专人陪诊"), items.indices.map { title(it) })
        // Only the first advantage starts unfolded.
        assertEquals(listOf(0), open())
        items[2].findViewById<View>(R.id.export_advantage_item_opt_wrap).performClick()
        // Opening the third item also closes the first.
        assertEquals(listOf(2), open())
        assertEquals("就诊当天专人引导。", items[2].findViewById<TextView>(R.id.export_advantage_item_desc).text.toString())
        items[2].findViewById<View>(R.id.export_advantage_item_opt_wrap).performClick()
        // Tapping the open item again folds it and leaves none open.
        assertEquals(emptyList<Int>(), open())

        assertEquals("骨科", surgery.getChildAt(0).findViewById<TextView>(R.id.home_department_item_first_name).text.toString())
        surgery.getChildAt(0).findViewById<View>(R.id.home_department_item_first).performClick()
        // The first surgery cell opens its department with id 4.
        assertEquals("4", shadowOf(expert).nextStartedActivity.getStringExtra("id"))

        // A keyword of a single space starts no search.
        expert.type(R.id.expert_search_edit, " ")
        expert.click(R.id.expert_search_text)
        assertNull(shadowOf(expert).nextStartedActivity)
        expert.type(R.id.expert_search_edit, "眼科")
        expert.click(R.id.expert_search_text)
        assertEquals("眼科", shadowOf(expert).nextStartedActivity.getStringExtra("keyword"))

        val scroll = expert.findViewById<ScrollView>(R.id.expert_scroll_view)
        assertEquals(0, scroll.scrollY)
        expert.click(R.id.expert_order_immediately)
        // The scroll runs over time, so the main looper is advanced one second before the position
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        scroll.computeScroll() // what the next drawn frame does
        // Only a move down from 0 is checked, not where the scroll stops.
        assertTrue(scroll.scrollY > 0)
    }
}
