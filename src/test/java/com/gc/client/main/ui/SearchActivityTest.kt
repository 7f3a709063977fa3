/*
 * Runs a search from the home box into SearchActivity and checks each result row. The row's name,
 * title and content must be Spanned text with no raw mark tags left and with BackgroundColorSpan
 * only over the keyword. Tapping each row records the page it opens as class name plus id and name
 * extras, and the four labels must come in list order. Finally an empty keyword is submitted,
 * followed by one without matches, which shows the empty text and clears the list.
 */
package com.gc.client.main.ui

import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gc.client.R
import com.gc.client.StandIn
import com.gc.client.await
import com.gc.client.click
import com.gc.client.type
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    @Before
    fun start() = StandIn.start()

    @Test
    fun keywordListsHighlightedMatchesThatOpenTheirPages() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.type(R.id.home_search_edit, "皮肤")
        home.click(R.id.home_search_text)
        // The search activity is built from the intent that the home search tap started, so it
        // receives the keyword from there.
        val search = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val list = search.findViewById<RecyclerView>(R.id.search_recycler_view)
        await { list.adapter!!.itemCount > 0 }

        val opened = mutableListOf<String>()
        for (i in 0 until list.adapter!!.itemCount) {
            // Each row is scrolled in and bound before it is read, since only laid-out positions
            // have holders.
            list.scrollToPosition(i)
            await { list.findViewHolderForAdapterPosition(i) != null }
            val row = list.findViewHolderForAdapterPosition(i)!!.itemView
            val texts = listOf(R.id.search_item_name, R.id.search_item_title, R.id.search_item_content)
                .map { row.findViewById<TextView>(it).text as Spanned }
            assertFalse(texts.any { it.contains("<mark>") })
            // Collects the text under each background span across all three fields.
            val marks = texts.flatMap { t -> t.getSpans(0, t.length, BackgroundColorSpan::class.java).map { t.subSequence(t.getSpanStart(it), t.getSpanEnd(it)).toString() } }
            assertFalse(marks.isEmpty())
            // Each highlight must cover exactly the keyword, and each row needs at least one
            // highlight.
            assertTrue(marks.all { it == "皮肤" })
            row.performClick()
            val page = shadowOf(search).nextStartedActivity
            // A missing extra adds nothing, so a row that opens SkinActivity with neither extra
            // yields just SkinActivity, and the department row yields DepartmentActivity3皮肤科.
            opened += page.component!!.className.substringAfterLast('.') + (page.getStringExtra("id") ?: "") + (page.getStringExtra("name") ?: "")
        }
        assertEquals(listOf("SkinActivity", "DepartmentActivity3皮肤科", "DoctorActivity107", "DoctorActivity108"), opened)

        val empty = search.findViewById<View>(R.id.search_empty_text)
        // An empty keyword must send nothing; the final assert that no toast was shown is what
        // checks this.
        search.type(R.id.search_edit, "")
        search.click(R.id.search_commit)
        search.type(R.id.search_edit, "无此关键词")
        search.click(R.id.search_commit)
        // A keyword with no matches shows the empty text and leaves the adapter with zero items.
        await { empty.visibility == View.VISIBLE }
        assertEquals(0, list.adapter!!.itemCount)
        assertNull("the empty keyword was not sent", ShadowToast.getLatestToast())
    }
}
