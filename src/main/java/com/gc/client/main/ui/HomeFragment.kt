/*
 * Builds the home screen: it sizes the header images from the screen width, fills three department
 * lists from data passed to showDepartment, and keeps a department tab bar in step with the
 * vertical scroll. The vertical offsets tableOffset (from adjustViewSize) and
 * surgeryContainerOffset (from showDepartment) are shared by the tab callback, the "order" button
 * and onScrollChanged, which compares the scroll position with them. Scrolling past tableOffset
 * moves the tab bar from its in-list container into a pinned top container, and back. A horizontal
 * strip of service entries drives three indicator lines by polling its scroll position through a
 * Handler until a fling stops.
 */
package com.gc.client.main.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.gc.client.R
import com.gc.client.main.contract.HomeContract
import com.gc.client.main.entity.DepartmentEntity
import com.gc.client.main.presenter.HomePresenterImpl
import com.gc.client.main.widget.DepartmentItemView
import com.gc.client.main.widget.DepartmentTableView
import com.gc.client.util.ConstantHelper
import com.gc.client.util.widget.HomeScrollView

class HomeFragment: Fragment(), View.OnClickListener, HomeContract.HomeView, HomeScrollView.ScrollChangedListener {

    companion object {
        private const val TAG = "HomeFragment"
    }

    /**
     * Width in pixels of one service entry (228dp), set in onViewCreated; changeLineState compares
     * horizontal scroll against it and half of it.
     */
    private var itemWidth: Float = 0f
    /**
     * Horizontal scroll seen at the previous poll; an unchanged value means the strip has stopped
     * moving.
     */
    private var preScrollX: Int = 0
    /**
     * Posts the polling runnable on the looper of the thread that constructs the fragment; the !!
     * throws if that thread has no looper.
     */
    private val mHandle = Handler(Looper.myLooper()!!)
    private var scrollerRunnable: Runnable? = null
    private val lineList = ArrayList<View>()
    /**
     * Index of the highlighted indicator line; starts at 0, and lines are restyled only when it
     * changes.
     */
    private var currItemIndex = 0
    /**
     * Vertical scroll at which the tab bar reaches the top of the screen, computed in
     * adjustViewSize.
     */
    private var tableOffset: Float = 0f
    /**
     * Vertical scroll at which the surgery list starts; stays 0 until showDepartment computes it.
     */
    private var surgeryContainerOffset: Float = 0f
    /**
     * Time the third tab was picked by hand; onScrollChanged skips automatic tab selection for 500
     * ms after it.
     */
    private var tableInterruptTime: Long = 0

    private lateinit var presenter: HomePresenterImpl

    private lateinit var bgImg: ImageView
    private lateinit var hospitalDescImg: ImageView
    private lateinit var hospitalLogoImg: ImageView
    private lateinit var topView: View
    private lateinit var searchView: View
    private lateinit var scrollView: HomeScrollView
    private lateinit var tableContainerView: FrameLayout
    private lateinit var topTableContainerView: FrameLayout

    private lateinit var internalContainer: LinearLayout
    private lateinit var surgeryContainer: LinearLayout
    private lateinit var technicianContainer: LinearLayout
    private lateinit var serverScrollView: HorizontalScrollView
    private lateinit var serverLine1: View
    private lateinit var serverLine2: View
    private lateinit var serverLine3: View
    private lateinit var searchEdit: EditText
    private lateinit var searchText: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the returned view is attached to the container by the
        // fragment, not here.
        val rootView = LayoutInflater.from(activity).inflate(R.layout.layout_fragment_home, container, false)
        bgImg = rootView.findViewById(R.id.home_top_bg_img)
        hospitalDescImg = rootView.findViewById(R.id.home_hospital_desc_img)
        hospitalLogoImg = rootView.findViewById(R.id.home_hospital_logo_img)
        topView = rootView.findViewById(R.id.home_top_view)
        searchView = rootView.findViewById(R.id.home_top_search_view)
        scrollView = rootView.findViewById(R.id.home_scroll_view)
        internalContainer = rootView.findViewById(R.id.home_internal_container)
        surgeryContainer = rootView.findViewById(R.id.home_surgery_container)
        technicianContainer = rootView.findViewById(R.id.home_technician_container)
        serverScrollView = rootView.findViewById(R.id.home_server_scroll_view)
        serverLine1 = rootView.findViewById(R.id.home_server_line1)
        serverLine2 = rootView.findViewById(R.id.home_server_line2)
        serverLine3 = rootView.findViewById(R.id.home_server_line3)
        searchEdit = rootView.findViewById(R.id.home_search_edit)
        searchText = rootView.findViewById(R.id.home_search_text)
        searchText.setOnClickListener(this)
        tableContainerView = rootView.findViewById(R.id.home_table_container)
        topTableContainerView = rootView.findViewById(R.id.home_top_table_container_view)
        // Cleared first so a recreated view does not leave stale lines; the order here is the
        // index order changeLineState uses.
        lineList.clear()
        lineList.add(serverLine1)
        lineList.add(serverLine2)
        lineList.add(serverLine3)
        rootView.findViewById<TextView>(R.id.home_order_immediately).setOnClickListener(this)
        rootView.findViewById<View>(R.id.home_server_expert_view).setOnClickListener(this)
        rootView.findViewById<View>(R.id.home_server_health_view).setOnClickListener(this)
        rootView.findViewById<View>(R.id.home_server_skin_view).setOnClickListener(this)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before showDepartment can be called, because surgeryContainerOffset is derived from
        // tableOffset.
        adjustViewSize()
        presenter = HomePresenterImpl(this)
        lifecycle.addObserver(presenter)

        // For example, at density 3 this is 684 px, so changeLineState switches lines at 342 and
        // 684.
        itemWidth = resources.displayMetrics.density * 228
        // Keeps polling the scroll position until the horizontal fling comes to rest
        scrollerRunnable = Runnable {
            val scrollX = serverScrollView.scrollX
            changeLineState(scrollX)
            // Stops polling once two reads 60 ms apart match; otherwise it schedules itself again.
            if (scrollX != preScrollX) {
                preScrollX = scrollX
                scrollerRunnable?.also {
                    mHandle.postDelayed(it, 60)
                }
            }
        }
        // Returns false so the HorizontalScrollView still handles the touch; on release, polling
        // starts because a fling keeps scrolling after the finger lifts.
        serverScrollView.setOnTouchListener { v, event ->
            event?.also {
                when(it.action) {
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        changeLineState(serverScrollView.scrollX)
                        preScrollX = serverScrollView.scrollX
                        scrollerRunnable?.also { runnable ->
                            mHandle.postDelayed(runnable, 60)
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        changeLineState(serverScrollView.scrollX)
                    }
                }
            }
            false
        }
        activity?.also {
            val departmentTableView = DepartmentTableView(it)
            // Kept in a field so onScrollChanged can move the same view between the in-list and
            // top containers.
            tableView = departmentTableView
            tableContainerView.addView(departmentTableView)
            tableView?.setDepartmentTableCallback(object : DepartmentTableView.DepartmentTableCallback {
                override fun onTableSelect(index: Int) {
                    when(index) {
                        0 -> {
                            scrollView.smoothScrollTo(0, tableOffset.toInt())
                        }
                        1 -> {
                            // The extra 3 px land past surgeryContainerOffset, so the "t <
                            // surgeryContainerOffset" test in onScrollChanged picks tab 1 rather
                            // than tab 0.
                            scrollView.smoothScrollTo(0, surgeryContainerOffset.toInt() + 3)
                        }
                        else -> {
                            // onScrollChanged only ever selects tabs 0 or 1, so tab 2 is set here
                            // and the timestamp holds off that auto-selection while fullScroll
                            // runs.
                            tableView?.selectTable(2)
                            tableInterruptTime = System.currentTimeMillis()
                            scrollView.fullScroll(View.FOCUS_DOWN)
                        }
                    }
                }
            })
        }
        scrollView.setScrollChangedListener(this)
    }

    /**
     * Maps horizontal scroll to one of three lines; with itemWidth 684, scrollX 300 gives 0, 400
     * gives 1 and 700 gives 2.
     */
    private fun changeLineState(scrollX: Int) {
        var currIndex = 0
        if (scrollX > itemWidth) {
            currIndex = 2
        } else if (scrollX > itemWidth / 2) {
            currIndex = 1
        }
        if (currItemIndex != currIndex) {
            currItemIndex = currIndex
            for (i in 0..2) {
                val view = lineList[i]
                if (i == currItemIndex) {
                    view.setBackgroundResource(R.drawable.home_line_bg)
                } else {
                    view.setBackgroundResource(R.drawable.home_line_gray_bg)
                }
            }
        }
    }

    /**
     * Sizes header views in proportion to screen width; on a 1080 px, density 3 screen the
     * background is 646 px tall, topH is 646.56 + 72 = 718.56 and tableOffset is 718.56 + 795 =
     * 1513.56.
     */
    private fun adjustViewSize() {
        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        // Keeps the background at a 750:449 width-to-height ratio at full screen width.
        val bgHeight = 449 * screenWidth.toFloat() / 750
        changeTopViewSize(bgImg, screenWidth, bgHeight.toInt())

        val descWidth = screenWidth * 0.548f
        val descHeight = descWidth * 424f / 411f
        changeTopViewSize(hospitalDescImg, descWidth.toInt(), descHeight.toInt())

        val logoWidth = screenWidth * 0.28666666f
        val logoHeight = logoWidth * 105f / 215f
        changeTopViewSize(hospitalLogoImg, logoWidth.toInt(), logoHeight.toInt())

        val searchH = 48 * displayMetrics.density
        // The top area extends half the 48dp search bar below the background, so the bar straddles
        // the edge.
        val topH = bgHeight + searchH / 2
        changeTopViewSize(topView, screenWidth, topH.toInt())
        tableOffset = topH + 265 * displayMetrics.density
        Log.e(TAG, "adjustViewSize: topH = $topH tableOffset = $tableOffset")
    }

    /**
     * Edits the view's existing layout params in place rather than assigning new ones.
     */
    private fun changeTopViewSize(v: View, w: Int, h: Int) {
        v.layoutParams.also {
            it.width = w
            it.height = h
        }
    }

    override fun onClick(v: View?) {
        v?.also {
            when(it.id) {
                R.id.home_search_text -> {
                    // The keyword is trimmed, and a blank entry starts no search.
                    val keyword = searchEdit.text.toString().trim()
                    if (keyword.trim().isNotEmpty()) {
                        activity?.also {
                            SearchActivity.startSearchActivity(keyword, it)
                        }
                    }
                }
                R.id.home_order_immediately -> {
                    scrollView.smoothScrollTo(0, tableOffset.toInt())
                }
                R.id.home_server_expert_view -> {
                    activity?.also {
                        startActivity(Intent(it, ExpertActivity::class.java))
                    }
                }
                R.id.home_server_health_view -> {
                    activity?.also {
                        startActivity(Intent(it, HealthActivity::class.java))
                    }

                }
                R.id.home_server_skin_view -> {
                    activity?.also {
                        startActivity(Intent(it, SkinActivity::class.java))
                    }
                }
            }
        }
    }

    /**
     * Records which container currently holds the tab bar, so it is re-parented only when the
     * scroll crosses tableOffset.
     */
    private var tableFloat = false
    private var tableView: DepartmentTableView? = null

    /**
     * The three fixed category keys feed the internal, surgery and technician containers; a
     * missing or empty list adds no rows.
     */
    override fun showDepartment(departmentMap: Map<String, List<DepartmentEntity>>) {
        departmentMap["内科系统"]?.also {
            if (it.isNotEmpty()) {
                addDepartmentItem(it, internalContainer)
            }
        }
        var rowCount = 0
        activity?.also {
            val count = (departmentMap["内科系统"]?.size ?: 0)
            // Rows hold three entries, so this is a ceiling division; 7 departments give 3 rows.
            rowCount = count / 3 + (if (count % 3 != 0) 1 else 0)
            // Each row is counted as 125dp plus 60dp for the section, so 3 rows put the surgery
            // list 435dp below tableOffset.
            surgeryContainerOffset = tableOffset + (rowCount * 125 + 60) * it.resources.displayMetrics.density
        }
        departmentMap["外科系统"]?.also {
            if (it.isNotEmpty()) {
                addDepartmentItem(it, surgeryContainer)
            }
        }
        departmentMap["医技科室"]?.also {
            if (it.isNotEmpty()) {
                // Only the technician list passes true, marking its final row.
                addDepartmentItem(it, technicianContainer, true)
            }
        }
    }

    /**
     * Adds one DepartmentItemView per group of three, passing null for missing slots; with 7 items
     * rows start at 0, 3 and 6, and the row at 6 gets one entry, two nulls and, when lastType is
     * set, true because 9 >= 7.
     */
    private fun addDepartmentItem(list: List<DepartmentEntity>, container: LinearLayout, lastType: Boolean = false) {
        ConstantHelper.feedDepartmentData(list)
        var i = 0
        while (i < list.size) {
            // Without an activity no row is added, but the loop still advances.
            activity?.also {
                val departmentItemView = DepartmentItemView(it)
                container.addView(departmentItemView)
                departmentItemView.bindData(list[i],
                    if (i + 1 < list.size) list[i + 1] else null,
                    if (i + 2 < list.size) list[i + 2] else null,
                    lastType && i + 3 >= list.size)
            }
            i += 3
        }
    }

    /**
     * t is the vertical scroll position reported by the HomeScrollView.
     */
    override fun onScrollChanged(t: Int) {
        if (System.currentTimeMillis() - tableInterruptTime > 500) {
            tableView?.also {
                if (t < surgeryContainerOffset) {
                    it.selectTable(0)
                } else {
                    it.selectTable(1)
                }
            }
        }
        // The table floats in the top container once scrolled past its place in the list
        if (t > tableOffset) {
            if (!tableFloat) {
                tableView?.also { table ->
                    tableContainerView.removeAllViews()
                    topTableContainerView.addView(table)
                    topTableContainerView.visibility = View.VISIBLE
                }
                tableFloat = true
            }
        } else {
            if (tableFloat) {
                tableView?.also { table ->
                    topTableContainerView.removeAllViews()
                    tableContainerView.addView(table)
                    topTableContainerView.visibility = View.GONE
                }
                tableFloat = false
            }
        }
    }

    override fun showToast(msg: String) {

    }

}
