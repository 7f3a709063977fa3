/*
 * Shows a page with a header sized from the screen width, expandable advantage items, a service
 * description, and three sections of department rows grouped by three. ExpertPresenterImpl is
 * created in onCreate, observes the lifecycle and calls back into showAdvantageView and
 * showDepartment. Scroll offsets are built in layers: adjustViewSize sets tableOffset,
 * showDepartment adds the first section's height to get surgeryContainerOffset, and each use adds
 * the current heights of the description and advantage views. onScrollChanged uses these offsets
 * to highlight a department tab and to move the tab bar between its inline and pinned containers.
 */
package com.gc.client.main.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.gc.client.R
import com.gc.client.main.contract.ExpertContract
import com.gc.client.main.entity.DepartmentEntity
import com.gc.client.main.entity.ServerContentEntity
import com.gc.client.main.presenter.ExpertPresenterImpl
import com.gc.client.main.widget.DepartmentItemView
import com.gc.client.main.widget.DepartmentTableView
import com.gc.client.main.widget.ExportAdvantageItemView
import com.gc.client.util.ConstantHelper
import com.gc.client.util.UIUtils
import com.gc.client.util.widget.HomeScrollView

class ExpertActivity : AppCompatActivity(), ExpertContract.ExpertView,
    ExportAdvantageItemView.ExportAdvantageItemCallback,HomeScrollView.ScrollChangedListener {

    private lateinit var bgImg : ImageView
    private lateinit var hospitalDescImg : ImageView
    private lateinit var hospitalLogoImg : ImageView
    private  lateinit var topView : View

    private lateinit var searchEdit : EditText
    private lateinit var searchView : View
    private lateinit var scrollView : HomeScrollView
    private lateinit var  serverContentText : TextView
    private lateinit var advantageContainer : LinearLayout
    private lateinit var  internalContainer : LinearLayout
    private lateinit var  surgeryContainer : LinearLayout
    private lateinit var  technicianContainer : LinearLayout
    private lateinit var  tableContainerView : FrameLayout

    private lateinit var  topTableContainerView : FrameLayout



    private lateinit var  presenter : ExpertPresenterImpl
    /**
     * Advantage items in display order; their current heights feed every scroll offset, and
     * onItemOpenClick notifies all of them.
     */
    private val advantageList = ArrayList<ExportAdvantageItemView>()

    private var itemWidth = 0F

    /**
     * Read from the launch intent and 0 when absent; a value of 1 makes showDepartment scroll to
     * the tab bar after a delay.
     */
    private var optCode = 0
    /**
     * True between onCreate and onDestroy, so the delayed scroll in showDepartment does nothing
     * once the activity is destroyed.
     */
    private var viewValid = false


    /**
     * Tab bar created in initData; onScrollChanged moves it between tableContainerView and
     * topTableContainerView.
     */
    private var tableView: DepartmentTableView ? = null

    companion object {
        private const val TAG_OPT_CODE = "optCode"
        /**
         * Starts the screen with the given code stored under TAG_OPT_CODE.
         */
        fun startExpertActivity(optCode: Int, context: Context) {
            val intent = Intent(context, ExpertActivity::class.java)
            intent.putExtra(TAG_OPT_CODE, optCode)
            context.startActivity(intent)
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        UIUtils.transparencyBar(this)
        setContentView(R.layout.activity_expert)

        window.navigationBarColor = resources.getColor(R.color.common_bg)

        viewValid = true
        // initValues must run first because it binds the views and sets tableOffset, which the tab
        // callback and showDepartment read.
        initValues()
        initData()

    }

    override fun onDestroy() {
        super.onDestroy()
        viewValid = false
    }


    private fun initValues() {

        advantageContainer = findViewById(R.id.expert_server_advantage_container)
        bgImg = findViewById(R.id.expert_top_bg_img)
        hospitalDescImg = findViewById(R.id.expert_hospital_desc_img)
        hospitalLogoImg = findViewById(R.id.expert_server_logo_img)
        topView = findViewById(R.id.expert_top_view)
        searchView = findViewById(R.id.expert_top_search_view)
        serverContentText = findViewById(R.id.expert_server_desc_content)
        scrollView = findViewById(R.id.expert_scroll_view)
        searchEdit = findViewById(R.id.expert_search_edit)

        // Every scroll position change is routed to onScrollChanged.
        scrollView.setScrollChangedListener(this)

        internalContainer = findViewById(R.id.expert_internal_container)
        surgeryContainer = findViewById(R.id.expert_surgery_container)
        technicianContainer = findViewById(R.id.expert_technician_container)
        tableContainerView = findViewById(R.id.expert_table_container)

        topTableContainerView = findViewById(R.id.expert_top_table_container_view)

        // Runs before the presenter exists, so tableOffset is set before any department data can
        // arrive.
        adjustViewSize()

    }

    private fun initData() {
        optCode = intent.getIntExtra(TAG_OPT_CODE, 0)
        presenter = ExpertPresenterImpl(this)
        lifecycle.addObserver(presenter)
        itemWidth = resources.displayMetrics.density * 228 //  约为228dp
        tableView = DepartmentTableView(this)
        // The bar starts inline below the header, and onScrollChanged may later pin it.
        tableContainerView.addView(tableView)
        tableView?.setDepartmentTableCallback(object : DepartmentTableView.DepartmentTableCallback{
            override fun onTableSelect(index: Int) {
                when(index){
                    0 -> {
                        // Scrolls to the point where the bar starts to pin.
                        scrollView.smoothScrollTo(0, getTableOffset())
                    }
                    1 -> {
                        // getSurgeryContainerOffset truncates to Int, which can land just below
                        // surgeryMaxOffset in onScrollChanged and leave tab 0 selected. The +3 pushes
                        // past that threshold so tab 1 is selected.
                        scrollView.smoothScrollTo(0, getSurgeryContainerOffset()+3)
                    }
                    else -> {
                        // The last tab is selected directly because onScrollChanged only ever
                        // selects tab 0 or 1.
                        tableView?.selectTable(2)
                        // keep onScrollChanged from overriding the selected tab while scrolling
                        tableInterruptTime = System.currentTimeMillis()
                        scrollView.fullScroll(View.FOCUS_DOWN)
                    }
                }
            }
        })
    }

    /**
     * Builds one item per entry with mode 3 and opens only the first of them. The description text
     * comes from the mode 1 entry whose no is "1", and all other entries are ignored. Items are
     * appended, so a second call adds to the existing ones.
     */
    override fun showAdvantageView(list: List<ServerContentEntity>) {
        var first = true
        for (entity in list) {
            if (entity.mode == 3) {
                val itemView = ExportAdvantageItemView(this, entity, this)
                advantageList.add(itemView)
                if(first){
                    itemView.changeContentState(entity)
                    first = false
                }
                advantageContainer.addView(itemView)
            } else if (entity.mode == 1 && entity.no == "1"){
                serverContentText.text = entity.text
            }
        }

    }

    override fun showDepartment(departmentMap: Map<String, List<DepartmentEntity>>) {
        // The three section lists are looked up by fixed keys, and a missing or empty list leaves
        // its container empty.
        val internalList = departmentMap["\u5185\u79d1\u7cfb\u7edf"]
        if (!internalList.isNullOrEmpty()) {
            addDepartmentItem(internalList, internalContainer)
        }
        // each item row holds three departments
        var row = 0
        // Row count is the ceiling of size / 3. For 7 departments, 7 / 3 = 2, and the remainder 1
        // adds a row, giving 3.
        if(internalList!=null){
            row = internalList.size / 3
            if(internalList.size %3 !=0){
                row++
            }
        }

        // Estimates where the second section starts, using 125dp per row plus 60dp. With 3 rows at
        // density 3 this is tableOffset + 435 * 3 = tableOffset + 1305. A null list gives 0 rows,
        // which is tableOffset + 60dp.
        surgeryContainerOffset = tableOffset + (row*125 + 60)* resources.displayMetrics.density

        val surgeryList = departmentMap["\u5916\u79d1\u7cfb\u7edf"]
        if (!surgeryList.isNullOrEmpty()) {
            addDepartmentItem(surgeryList, surgeryContainer)
        }
        val technicianList = departmentMap["\u533b\u6280\u79d1\u5ba4"]
        if (!technicianList.isNullOrEmpty()) {
            addDepartmentItem(technicianList, technicianContainer, true)
        }

        if (optCode == 1) {
            // The 300 ms delay lets the new rows lay out before scrolling. Looper.myLooper() is
            // non-null only on a thread that has a looper.
            Handler(Looper.myLooper()!!).postDelayed({
                if (viewValid){
                    scrollView.smoothScrollTo(0, getTableOffset())
                }

            }, 300)
        }

    }

    /**
     * Adds one DepartmentItemView per group of three entries. For 7 entries the loop binds indices
     * 0-2, then 3-5, then 6 with null second and third entries. isLast is true only for the final
     * row of a list passed with techType true.
     */
    private fun addDepartmentItem(list: List<DepartmentEntity>, container: LinearLayout, techType: Boolean = false) {
        ConstantHelper.feedDepartmentData(list)
        var index = 0
        while (index < list.size) {
            val item = DepartmentItemView(this)
            container.addView(item)
            val secondItem = if (index + 1 < list.size) list[index + 1] else null
            val thirdItem = if (index + 2 < list.size) list[index + 2] else null
            val isLast = techType && index + 3 >= list.size
            item.bindData(list[index], secondItem, thirdItem, isLast)
            index += 3
        }
    }


    override fun showToast(msg: String) {
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Passes the tapped entity to every advantage item so each can update its own content state;
     * showAdvantageView uses the same call to open the first item.
     */
    override fun onItemOpenClick(entity: ServerContentEntity) {
        for(itemView in advantageList){
            itemView.changeContentState(entity)
        }
    }

    /**
     * Sizes the header images from the screen width at fixed aspect ratios. For example, at 1080px
     * wide and density 3: topHeight = 646.56, topViewHeight = 718.56, tableOffset = 718.56 + 438 =
     * 1156.56.
     */
    private fun adjustViewSize() {
        val metrics = resources.displayMetrics
        val width = 1F * metrics.widthPixels
        val topHeight = width * 449 / 750
        changeTopViewSize(bgImg, width.toInt(), topHeight.toInt())
        val descWidth = width * 0.548F
        val descHeight = descWidth * 424 / 411
        changeTopViewSize(hospitalDescImg, descWidth.toInt(), descHeight.toInt())
        val logoWidth = width * 0.086666666F
        val logoHeight = logoWidth *80 / 65
        changeTopViewSize(hospitalLogoImg, logoWidth.toInt(), logoHeight.toInt())
        val topViewHeight = topHeight + 48 *  metrics.density/2
        changeTopViewSize(topView, width.toInt(), topViewHeight.toInt())
        tableOffset = topViewHeight + 146 * metrics.density
    }

    /**
     * Writes the size into the existing layout params without calling setLayoutParams. This takes
     * effect because it runs in onCreate, before the first layout pass.
     */
    private fun changeTopViewSize(v: View, w: Int, h: Int) {
        val params = v.layoutParams
        params.width = w
        params.height = h
    }


    /**
     * Time of the last tap on the last tab; automatic tab selection is skipped for 500 ms after
     * it.
     */
    private var tableInterruptTime = 0L

    /**
     * Tab bar position without the description and advantage heights, which are added at each use
     * from their current values.
     */
    private var tableOffset = 0F

    /**
     * Set in showDepartment and 0 until then, so before departments arrive any scroll past the
     * description and advantage heights selects tab 1.
     */
    private var surgeryContainerOffset = 0F


    /**
     * Handles taps by view id. Search starts only when the trimmed text is non-empty.
     */
    fun click(v: View) {
        when(v.id){
            R.id.expert_order_immediately -> {
                scrollView.smoothScrollTo(0, getTableOffset())
            }
            R.id.expert_search_text -> {
                val name : String = searchEdit.text.toString().trim()
                if(name.trim().length > 0){
                    SearchActivity.startSearchActivity(name,this)
                }
            }
            R.id.expert_back_view -> {
                finish()
            }
        }

    }

    /**
     * Recomputes both thresholds from the current view heights on every call. Example: with
     * tableOffset 1156.56, a description height of 200 and two items of 300, maxOffset is 1956.56,
     * so t = 1957 pins the bar.
     */
    override fun onScrollChanged(t: Int) {

        var maxOffset = tableOffset + serverContentText.height
        var surgeryMaxOffset = surgeryContainerOffset + serverContentText.height

        advantageList.forEach {
            maxOffset += it.height
            surgeryMaxOffset += it.height
        }


        if (System.currentTimeMillis() - tableInterruptTime > 500){
            tableView?.let {
                if(t < surgeryMaxOffset){
                    it.selectTable(0)
                }else{
                    it.selectTable(1)
                }
            }
        }

        // pin the department tabs to the top once they scroll out of view
        if(t>maxOffset){
            // tableFloat makes the move happen once per crossing instead of on every scroll event.
            if(!tableFloat){
                tableView?.let {

                    // A view can have only one parent, so it is removed from its old container
                    // first; otherwise addView throws IllegalStateException.
                    tableContainerView.removeAllViews()
                    topTableContainerView.addView(it)
                    topTableContainerView.visibility = View.VISIBLE

                }
                tableFloat = true
            }
        }else{
            if(tableFloat){
                tableView?.let {

                    topTableContainerView.removeAllViews()
                    tableContainerView.addView(it)
                    topTableContainerView.visibility = View.GONE

                }

                tableFloat = false
            }
        }


    }


    /**
     * True while the tab bar sits in topTableContainerView.
     */
    private var tableFloat = false


    /**
     * Same sum as maxOffset in onScrollChanged, truncated to Int, so scrolling here lands at the
     * pinning threshold without crossing it.
     */
    private fun getTableOffset(): Int {

        var res = tableOffset + serverContentText.height
        advantageList.forEach {
            res += it.height
        }

        return res.toInt()


    }

    /**
     * Same sum for the second section, truncated to Int; the tab 1 handler adds 3 to the result.
     */
    private fun getSurgeryContainerOffset(): Int {

        var res = surgeryContainerOffset + serverContentText.height
        advantageList.forEach {
            res += it.height
        }

        return res.toInt()

    }
}
