/*
 * Checks the home directory: each of the three department groups shows one DepartmentItemView row,
 * and each cell carries its department name and opens DepartmentActivity with that name and a
 * running id. cells pairs each cell's click target with its name view, indexed by position in the
 * row. The test then covers the search box, which trims the keyword and ignores blank input, and
 * the three service entries, each of which opens its own activity.
 */
package com.gc.client.main.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.gc.client.R
import com.gc.client.StandIn
import com.gc.client.await
import com.gc.client.click
import com.gc.client.main.widget.DepartmentItemView
import com.gc.client.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    @Before
    fun start() = StandIn.start()

    /**
     * Index i in a row maps to the i-th pair, so a group with two names uses only the first two
     * pairs.
     */
    private val cells = listOf(
        R.id.home_department_item_first to R.id.home_department_item_first_name,
        R.id.home_department_item_second to R.id.home_department_item_second_name,
        R.id.home_department_item_third to R.id.home_department_item_third_name,
    )

    @Test
    fun directoryShowsTheGroupsAndEachEntryOpensItsPage() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val groups = listOf(R.id.home_internal_container, R.id.home_surgery_container, R.id.home_technician_container)
            .map { home.findViewById<ViewGroup>(it) }
        // All three groups load after start-up, so the test waits until each one has a child.
        await { groups.all { it.childCount > 0 } }
        val expected = listOf(listOf("心血管内科", "消化内科", "皮肤科"), listOf("骨科", "普通外科", "眼科"), listOf("放射科", "检验科"))
        groups.forEachIndexed { g, group ->
            val row = group.getChildAt(0) as DepartmentItemView
            // One row per group, so a group shows at most three names.
            assertEquals(1, group.childCount)
            expected[g].forEachIndexed { i, name ->
                assertEquals(name, row.findViewById<TextView>(cells[i].second).text.toString())
                row.findViewById<View>(cells[i].first).performClick()
                val page = shadowOf(home).nextStartedActivity
                assertEquals(DepartmentActivity::class.java.name, page.component!!.className)
                assertEquals(name, page.getStringExtra("name"))
                // Ids run on across groups as g * 3 + i + 1, so the second group's third cell (g
                // 1, i 2) gives 6, and the third group's two cells give 7 and 8.
                assertEquals("${g * 3 + i + 1}", page.getStringExtra("id"))
            }
        }

        // Blank input starts nothing.
        home.type(R.id.home_search_edit, "  ")
        home.click(R.id.home_search_text)
        assertNull(shadowOf(home).nextStartedActivity)
        // Surrounding spaces are trimmed from the keyword sent to SearchActivity.
        home.type(R.id.home_search_edit, " 内科 ")
        home.click(R.id.home_search_text)
        val search = shadowOf(home).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, search.component!!.className)
        assertEquals("内科", search.getStringExtra("keyword"))

        for ((entry, page) in listOf(R.id.home_server_expert_view to ExpertActivity::class.java,
                R.id.home_server_health_view to HealthActivity::class.java, R.id.home_server_skin_view to SkinActivity::class.java)) {
            // Each service view starts its paired activity; nextStartedActivity consumes the
            // intent, so each tap is checked on its own.
            home.findViewById<View>(entry).performClick()
            assertEquals(page.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }
}
