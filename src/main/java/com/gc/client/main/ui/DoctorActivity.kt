/*
 * Shows one doctor's profile and lets the user pick an appointment slot in either of two modes,
 * then hands the choice on to the booking screen. A DoctorPresenterImpl, given this activity as
 * its view, pushes doctor, department, schedule, collect-state and protocol data back through the
 * DoctorView callbacks. In calendar mode, OrderCalendarView reports a day through
 * onDataSelectCallback and the user taps one of up to two time slots, which fills orderInfo. In
 * fast mode, FastOrderDateView and FastOrderTimeView rows report through dateSelect and
 * timeSelect, which fill currScheduleEntity and currScheduleTimeEntity. showCalendarView decides
 * which of these two states the commit button reads, and the result is passed on through
 * ConstantHelper.orderInfo rather than through Intent extras.
 */
package com.gc.client.main.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.gc.client.R
import com.gc.client.entity.ScheduleEntity
import com.gc.client.entity.ScheduleTimeEntity
import com.gc.client.main.adapter.OrderCalendarAdapter
import com.gc.client.main.contract.DoctorContract
import com.gc.client.main.entity.DepartmentDetailEntity
import com.gc.client.main.entity.DoctorDetailEntity
import com.gc.client.main.entity.OrderInfoEntity
import com.gc.client.main.presenter.DoctorPresenterImpl
import com.gc.client.main.widget.FastOrderDateView
import com.gc.client.main.widget.FastOrderTimeView
import com.gc.client.main.widget.FastOrderTitleView
import com.gc.client.main.widget.OrderCalendarView
import com.gc.client.util.ConstantHelper
import com.gc.client.util.UIUtils
import com.gc.client.util.api.TokenHelper
import com.gc.client.util.widget.HtmlInfoDialog
import com.gc.client.util.widget.LoadingDialog
import com.gc.client.util.widget.LoginDialog

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

/**
 * Serves as the presenter's view and as the callback target for the calendar, the fast date rows
 * and the fast time rows, so every selection event lands in this one class.
 */
class DoctorActivity : AppCompatActivity(), DoctorContract.DoctorView, OrderCalendarAdapter.DateSelectCallback,
    FastOrderDateView.FastOrderDateCallback, FastOrderTimeView.FastOrderTimeCallback {

    /**
     * Calendar-mode selection, created by onDataSelectCallback and completed by a time-slot tap;
     * null while no calendar day is selected.
     */
    private var orderInfo: OrderInfoEntity? = null
    /**
     * Set by showDoctorInfo; read with null-safe calls because a selection callback may fire
     * before it arrives.
     */
    private var doctorInfo: DoctorDetailEntity? = null
    /**
     * Set by showDepartmentInfo; its category begins every info line shown under the schedule.
     */
    private var departmentInfo:DepartmentDetailEntity? = null
    private lateinit var titleText:TextView
    private lateinit var scrollView:ScrollView
    private lateinit var nameText: TextView
    private lateinit var levelText:TextView
    private lateinit var descText:TextView
    private lateinit var skillsText:TextView
    private lateinit var avatar:ImageView
    private lateinit var topView:View
    private lateinit var calendarView:OrderCalendarView
    private lateinit var firstTimeView:View
    private lateinit var firstTimeImg:ImageView
    private lateinit var firstTimeText:TextView
    private lateinit var secondTimeView:View
    private lateinit var secondTimeText:TextView
    private lateinit var secondTimeImg:ImageView
    private lateinit var timeView:View
    private lateinit var orderInfoText:TextView
    private lateinit var orderFeeText:TextView
    private lateinit var orderCommitText:TextView
    private lateinit var collectImg:ImageView
    private lateinit var collectText:TextView
    private lateinit var descCoverView:View
    private lateinit var fastDateContainer:LinearLayout
    private lateinit var fastTimeContainer:LinearLayout
    private lateinit var fastInfoText:TextView
    private lateinit var fastTimeView:View
    private lateinit var fastContentView:View
    private lateinit var fastEmptyView:View
    private lateinit var fastOrderText:TextView
    private lateinit var fastOrderView:View
    private lateinit var fastOrderLine:View
    private lateinit var calendarOrderText:TextView
    private lateinit var calendarOrderView:View
    private lateinit var calendarOrderLine:View
    /**
     * Read from the launching Intent; while it is null, the collect button does nothing.
     */
    private var doctorId:String? = null
    private lateinit var presenter:DoctorPresenterImpl
    private lateinit var loadingDialog: LoadingDialog
    /**
     * Fast-mode date rows, kept so a selection or a reset can update the check state of each one.
     */
    private val dateViewList = ArrayList<FastOrderDateView>()
    /**
     * Fast-mode time rows, kept so timeSelect can update the check state of each one.
     */
    private val timeViewList = ArrayList<FastOrderTimeView>()
    /**
     * Fast-mode time picked by timeSelect; the commit button builds an order in fast mode only
     * while this is non-null.
     */
    private var currScheduleTimeEntity: ScheduleTimeEntity? = null
    /**
     * Fast-mode day picked by dateSelect; supplies the date and week fields of the fast-mode
     * order.
     */
    private var currScheduleEntity: ScheduleEntity? = null
    /**
     * Slots of the selected calendar day; only the first two are offered, as the first and second
     * time views.
     */
    private var timeList: List<ScheduleTimeEntity>? = null
    /**
     * Mirrors whether the doctor is collected, so a tap on the collect button knows whether to
     * call doCollect or doCancelCollect.
     */
    private var collectState = false
    /**
     * True while the calendar tab is shown, false on the fast tab; the commit handler uses it to
     * choose between orderInfo and the fast-mode fields.
     */
    private var showCalendarView = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must run before setContentView, or Android throws once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        UIUtils.transparencyBar(this)
        setContentView(getLayoutId())
        window.setNavigationBarColor(resources.getColor(R.color.common_bg))
        // initView must come before initData, because initData calls updateCollectView, which
        // touches lateinit views.
        initView()
        initData()
    }

    /**
     * Binds every lateinit view; any of them read before this runs throws
     * UninitializedPropertyAccessException.
     */
    private fun initView(){
        titleText = findViewById(R.id.doctor_top_title)
        scrollView = findViewById(R.id.doctor_scroll_view)
        nameText = findViewById(R.id.doctor_name_text)
        levelText = findViewById(R.id.doctor_title_text)
        descText = findViewById(R.id.doctor_desc_text)
        skillsText = findViewById(R.id.doctor_skills_text)
        avatar = findViewById(R.id.doctor_avatar)
        topView = findViewById(R.id.doctor_top_view)
        calendarView = findViewById(R.id.doctor_calendar_view)
        calendarView.setCallback(this)
        firstTimeView = findViewById(R.id.doctor_time_first_view)
        firstTimeImg = findViewById(R.id.doctor_time_first_img)
        firstTimeText = findViewById(R.id.doctor_time_first_text)
        secondTimeView = findViewById(R.id.doctor_time_second_view)
        secondTimeImg = findViewById(R.id.doctor_time_second_img)
        secondTimeText = findViewById(R.id.doctor_time_second_text)
        timeView = findViewById(R.id.doctor_time_view)
        orderInfoText = findViewById(R.id.doctor_appointment_info_text)
        orderFeeText = findViewById(R.id.doctor_appointment_fee_text)
        orderCommitText = findViewById(R.id.doctor_order_commit)
        // Commit starts disabled; it is enabled only after a time slot is chosen in either mode.
        orderCommitText.isClickable = false
        collectImg = findViewById(R.id.doctor_collect_img)
        collectText = findViewById(R.id.doctor_collect_text)
        descCoverView = findViewById(R.id.doctor_desc_cover_view)
        //一键抢号
        fastOrderText = findViewById(R.id.doctor_fast_order_text)
        fastOrderView = findViewById(R.id.doctor_fast_order_view)
        fastOrderLine = findViewById(R.id.doctor_fast_order_line)
        //日历排班
        calendarOrderText = findViewById(R.id.doctor_calendar_order_text)
        calendarOrderView = findViewById(R.id.doctor_calendar_order_view)
        calendarOrderLine = findViewById(R.id.doctor_calendar_order_line)

        fastDateContainer = findViewById(R.id.doctor_fast_date_container)
        fastTimeContainer = findViewById(R.id.doctor_fast_time_container)
        fastInfoText = findViewById(R.id.doctor_fast_info_text)
        fastTimeView = findViewById(R.id.doctor_fast_time_view)
        fastContentView = findViewById(R.id.doctor_fast_order_content_view)
        fastEmptyView = findViewById(R.id.doctor_fast_order_empty_view)
        loadingDialog = LoadingDialog(this)
        // Runs last so that avatar and topView are already bound.
        adjustViewSize()
    }

    private fun initData(){
        doctorId = intent.getStringExtra(TAG_ID)
        if(doctorId != null){
            // Shows the cached collect state at once; a later showCollectView from the presenter
            // overwrites it.
            collectState = ConstantHelper.isCollected(doctorId!!)
            updateCollectView(collectState)
        }
        // The presenter receives the raw extra, even when it is null.
        presenter = DoctorPresenterImpl(applicationContext, intent.getStringExtra(TAG_ID),this)
        // Registering the presenter as an observer lets it follow this activity's lifecycle
        // events.
        this.lifecycle.addObserver(presenter)
    }

    /**
     * Dispatches on the clicked view's id; ids not listed here are ignored.
     */
    fun click(v:View){
        when(v.id){
            R.id.doctor_back_view -> finish()
            R.id.doctor_appointment_view -> scrollView.fullScroll(ScrollView.FOCUS_DOWN)
            R.id.doctor_desc_cover_view -> {
                // Lifts the four-line cap set in showDoctorInfo and removes the cover that offered
                // the expansion.
                descText.maxLines = 100
                descCoverView.visibility = View.GONE
            }
            R.id.doctor_collect_view -> {
                if(doctorId != null){
                    if(collectState){
                        presenter.doCancelCollect(doctorId!!)
                    }else{
                        presenter.doCollect(doctorId!!)
                    }
                }
            }
            R.id.doctor_order_commit -> {
                // Calendar mode passes orderInfo as it stands, which is null if no day is
                // selected.
                if(showCalendarView){
                    ConstantHelper.orderInfo = orderInfo
                }else{
                    // Fast mode builds a new order only when a time is chosen; otherwise
                    // ConstantHelper.orderInfo keeps its previous value.
                    if(currScheduleTimeEntity != null){
                        val entity = OrderInfoEntity()
                        // Without a chosen day the entity keeps its default fields.
                        if(currScheduleEntity != null){
                            entity.year = currScheduleEntity!!.year
                            entity.month = currScheduleEntity!!.month
                            entity.day = currScheduleEntity!!.date
                            // week here is the weekday name that showFastDate wrote into each
                            // schedule entry.
                            entity.weekStr = currScheduleEntity!!.week
                            entity.doctorId = doctorInfo?.id.toString()
                            entity.doctorDetailEntity = doctorInfo
                            entity.departmentId = doctorInfo?.department_id.toString()
                            entity.type = OrderInfoEntity.TYPE_NORMAL
                            entity.timeframe = currScheduleTimeEntity!!.timeframe
                            entity.timeframeId = currScheduleTimeEntity!!.id
                        }
                        ConstantHelper.orderInfo = entity
                    }
                }
                // Only a logged-in user moves on to AddAppointmentActivity; anyone else gets the
                // login dialog and stays on this screen.
                if(TokenHelper.isLogin()){
                    startActivity(Intent(this,AddAppointmentActivity::class.java))
                }else{
                    LoginDialog(this).show()
                }
            }
            // Toggles the first slot of the calendar day. Tapping the already chosen slot clears
            // it (timeframeId 0, empty timeframe) and disables commit. Tapping it otherwise
            // selects it as TYPE_DEMAND and enables commit.
            R.id.doctor_time_first_view -> {
                if(orderInfo == null) return
                // Unchecking the other slot first keeps at most one slot marked.
                secondTimeImg.visibility = View.GONE
                if(timeList == null) return
                if(timeList!!.isEmpty()) return
                // A matching id means this slot is already chosen, so the tap deselects it.
                if(timeList!![0].id == orderInfo!!.timeframeId){
                    firstTimeImg.visibility = View.GONE
                    orderInfo!!.timeframeId = 0
                    orderInfo!!.timeframe = ""
                    orderCommitText.setBackgroundResource(R.drawable.department_order_commit_invalid_bg)
                    orderCommitText.text = resources.getText(R.string.select_time_hint)
                    orderCommitText.isClickable = false
                    orderInfoText.text = departmentInfo?.category + "/" + doctorInfo?.name +
                            "/" + orderInfo!!.year + "年/" + orderInfo!!.month +
                            "月" + orderInfo!!.day + "日"
                }else {
                    firstTimeImg.visibility = View.VISIBLE
                    orderInfo!!.timeframeId = timeList!![0].id
                    orderInfo!!.timeframe = timeList!![0].timeframe
                    orderInfo!!.type = OrderInfoEntity.TYPE_DEMAND
                    orderCommitText.setBackgroundResource(R.drawable.department_order_commit_selector)
                    orderCommitText.text = resources.getText(R.string.register_next)
                    orderCommitText.isClickable = true
                    orderInfoText.text = departmentInfo?.category + "/" + doctorInfo?.name +
                            "/" + orderInfo!!.year + "年/" + orderInfo!!.month +
                            "月" + orderInfo!!.day + "日/" + timeList!![0].timeframe
                }
            }
            // Mirrors the first-slot handler for index 1; secondTimeView is made visible only when
            // the slot list has at least two entries.
            R.id.doctor_time_second_view -> {
                if(orderInfo == null) return
                firstTimeImg.visibility = View.GONE
                if(timeList == null) return
                if(timeList!!.isEmpty()) return
                if(timeList!![1].id == orderInfo!!.timeframeId){
                    secondTimeImg.visibility = View.GONE
                    orderInfo!!.timeframeId = 0
                    orderInfo!!.timeframe = ""
                    orderCommitText.setBackgroundResource(R.drawable.department_order_commit_invalid_bg)
                    orderCommitText.text = resources.getText(R.string.select_time_hint)
                    orderCommitText.isClickable = false
                    orderInfoText.text = departmentInfo?.category + "/" + doctorInfo?.name +
                            "/" + orderInfo!!.year + "年/" + orderInfo!!.month +
                            "月" + orderInfo!!.day + "日"
                }else {
                    secondTimeImg.visibility = View.VISIBLE
                    orderInfo!!.type = OrderInfoEntity.TYPE_DEMAND
                    orderInfo!!.timeframeId = timeList!![1].id
                    orderInfo!!.timeframe = timeList!![1].timeframe
                    orderCommitText.setBackgroundResource(R.drawable.department_order_commit_selector)
                    orderCommitText.text = resources.getText(R.string.register_next)
                    orderCommitText.isClickable = true
                    orderInfoText.text = departmentInfo?.category + "/" + doctorInfo?.name +
                            "/" + orderInfo!!.year + "年/" + orderInfo!!.month +
                            "月" + orderInfo!!.day + "日/" + timeList!![1].timeframe
                }
            }
            // Switches to the fast tab, which hides the calendar section and highlights the fast
            // tab.
            R.id.doctor_fast_order_text -> {
                if(showCalendarView){
                    fastOrderText.setTextColor(resources.getColor(R.color.department_item_tab_select))
                    fastOrderLine.visibility = View.VISIBLE
                    fastOrderView.visibility = View.VISIBLE
                    calendarOrderText.setTextColor(resources.getColor(R.color.department_item_tab_normal))
                    calendarOrderView.visibility = View.GONE
                    calendarOrderLine.visibility = View.GONE
                    showCalendarView = false
                }
                // Runs even when the tab is already active, so tapping the active tab again clears
                // the current selection.
                resetSelectMsg()
            }
            // Switches back to the calendar tab, the reverse of the fast-tab branch.
            R.id.doctor_calendar_order_text -> {
                if(!showCalendarView){
                    fastOrderText.setTextColor(resources.getColor(R.color.department_item_tab_normal))
                    fastOrderLine.visibility = View.GONE
                    fastOrderView.visibility = View.GONE
                    calendarOrderText.setTextColor(resources.getColor(R.color.department_item_tab_select))
                    calendarOrderView.visibility = View.VISIBLE
                    calendarOrderLine.visibility = View.VISIBLE
                    showCalendarView = true
                }
                resetSelectMsg()
            }
            R.id.doctor_order_question_view -> {
                presenter.getProtocol()
            }
        }
    }

    /**
     * Clears the selections of both modes together, so switching tabs never carries a choice
     * across.
     */
    private fun resetSelectMsg(){
        for(view in dateViewList) {
            // Passing null unchecks every date row.
            view.updateCheckState(null)
        }
        fastTimeView.visibility = View.GONE
        orderCommitText.setBackgroundResource(R.drawable.department_order_commit_invalid_bg)
        orderCommitText.text = resources.getText(R.string.select_time_hint)
        orderCommitText.isClickable = false
        timeView.visibility = View.GONE
        // With both of these nulled, a new day or time must be picked before commit has a
        // selection to pass on.
        currScheduleTimeEntity = null
        orderInfo = null
        calendarView.cancelSelect()
    }

    override fun showToast(msg: String) {
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
    }

    override fun showDoctorInfo(doctorInfo: DoctorDetailEntity) {
        // Only used for the log line below.
        val introCount = doctorInfo.intro?.let { getIntroLines(it) }
        Log.e(TAG,"showDoctorInfo: introCount = $introCount")
        this.doctorInfo = doctorInfo
        nameText.text = doctorInfo.name
        levelText.text = doctorInfo.title
        if(doctorInfo.intro != null){
            val desc = doctorInfo.intro
            // Collapses long text to four lines and shows a cover that can be tapped to expand it.
            // The rule is more than four newline characters or more than 120 characters; for
            // example, an intro with five newlines or a single 150-character line is collapsed.
            if(getIntroLines(desc!!) > 4 || desc.length > 120){
                descText.maxLines = 4
                descCoverView.visibility = View.VISIBLE
            }
            descText.text = doctorInfo.intro
        }
        skillsText.text = doctorInfo.isgoodat
        titleText.text = ConstantHelper.getDepartmentName(doctorInfo.department_id) +
                "/" + doctorInfo.name
        // Glide loads the top image center-cropped into the avatar view.
        Glide.with(this).load(doctorInfo.topAvatar).centerCrop().into(avatar)
    }

    /**
     * Counts newline characters, not visible lines. "a\nb\nc" gives 2, and text with no newline,
     * including an empty string, gives 0.
     */
    private fun getIntroLines(text:String):Int{
        var lines = 0
        var currIndex = 0
        while (true){
            val nextIndex = text.indexOf("\n",currIndex)
            if(nextIndex == -1){
                break
            }
            lines ++
            currIndex = nextIndex + 1
        }
        return lines
    }

    /**
     * The full schedule and the fast list both go to the calendar; the fast list also builds the
     * fast-mode date rows.
     */
    override fun showDoctorSchedule(id: String, list: List<ScheduleEntity>,fastList:List<ScheduleEntity>) {
        calendarView.refreshSchedule(list,fastList)
        showFastDate(fastList)
    }

    /**
     * A null or empty list shows the empty view instead of the fast-order content.
     */
    private fun showFastDate(list:List<ScheduleEntity>? = null) {
        if(list == null || list.isEmpty()){
            fastContentView.visibility = View.GONE
            fastEmptyView.visibility = View.VISIBLE
            return
        }
        val mCalendar = Calendar.getInstance()
        // Indexed by DAY_OF_WEEK minus 1: Calendar numbers Sunday 1 through Saturday 7, so Sunday
        // maps to index 0.
        val weekDays = arrayOf("星期日","星期一","星期二","星期三","星期四","星期五","星期六")
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        for(entity in list){
            // SimpleDateFormat accepts single-digit month and day fields, so unpadded values
            // parse.
            mCalendar.time = sdf.parse("${entity.year}-${entity.month}-${entity.date}")!!
            var weekIndex = mCalendar[Calendar.DAY_OF_WEEK] - 1
            if(weekIndex < 0) weekIndex = 0
            // The weekday name is written back into the entry; the fast-mode commit later copies
            // it into OrderInfoEntity.weekStr.
            entity.week = weekDays[weekIndex]
        }
        fastContentView.visibility = View.VISIBLE
        fastEmptyView.visibility = View.GONE
        fastTimeView.visibility = View.GONE
        // The year title is taken from the first entry only.
        fastDateContainer.addView(FastOrderTitleView(this,"${list[0].year}年"))
        // Lays out entries two per row. With 5 entries, index runs 0..2 and gives the pairs (0,1)
        // and (2,3), then 4 alone. With 4 entries, index 2 matches neither branch, so no extra row
        // is added.
        for(index in 0..(list.size / 2)){
            if(index * 2 + 1 < list.size){
                val view = FastOrderDateView(this,list[index * 2],list[index * 2 + 1],this)
                dateViewList.add(view)
                fastDateContainer.addView(view)
            }else if(index * 2 < list.size){
                val view = FastOrderDateView(this,list[index * 2],null,this)
                dateViewList.add(view)
                fastDateContainer.addView(view)
            }
        }
    }

    /**
     * Only stored here; it is read when info lines and orders are built.
     */
    override fun showDepartmentInfo(entity: DepartmentDetailEntity) {
        this.departmentInfo = entity
    }

    override fun showLoadingDialog() {
        loadingDialog.showLoadingDialog()
    }

    override fun dismissLoadingDialog() {
        loadingDialog.dismissLoadingDialog()
    }

    /**
     * Receives the result of a collect or cancel-collect request and redraws the button.
     */
    override fun showCollectView(state: Boolean) {
        collectState = state
        updateCollectView(collectState)
    }

    /**
     * Opens the protocol title and HTML content in a dialog.
     */
    override fun showProtocol(title: String, content: String) {
        HtmlInfoDialog(this,title,content,null,null,true).show()
    }

    /**
     * Sizes the top image at full screen width with a 750:560 ratio. On a 1080-pixel-wide screen,
     * 560 × 1080 / 750 = 806.4, giving a height of 806. The top view adds 30 dp; at density 3 that
     * is 896.4, giving 896.
     */
    private fun adjustViewSize() {
        val dm = this.resources.displayMetrics
        val topViewWidth = dm.widthPixels * 1f * 1f
        val topViewHeight = 560 * topViewWidth * 1f / 750
        changeTopViewSize(avatar,topViewWidth.toInt(),topViewHeight.toInt())
        changeTopViewSize(topView,topViewWidth.toInt(),(topViewHeight + 30 * dm.density).toInt())
    }

    /**
     * Writes into the view's existing layout params object in place.
     */
    private fun changeTopViewSize(v:View,w:Int,h:Int){
        val layoutParams = v.layoutParams
        layoutParams.width = w
        layoutParams.height = h
    }

    /**
     * Called by the calendar when a day is chosen. It builds a fresh order for that day, so any
     * slot chosen on an earlier day is dropped and commit stays disabled until a slot is tapped.
     */
    override fun onDataSelectCallback(
        year: Int,
        month: Int,
        day: Int,
        week: Int,
        isFast: Boolean,
        list: List<ScheduleTimeEntity>?
    ) {
        val entity = OrderInfoEntity()
        entity.year = year
        entity.month = month
        entity.day = day
        entity.week = week
        entity.departmentEntity = departmentInfo
        entity.doctorDetailEntity = doctorInfo
        entity.doctorId = doctorInfo?.id.toString()
        entity.departmentId = doctorInfo?.department_id.toString()
        timeView.visibility = View.VISIBLE
        orderCommitText.setBackgroundResource(R.drawable.department_order_commit_invalid_bg)
        orderCommitText.text = resources.getText(R.string.select_time_hint)
        orderCommitText.isClickable = false
        orderInfo = entity
        // Both slot views are hidden first, then shown again only as far as the list has entries.
        firstTimeView.visibility = View.GONE
        secondTimeView.visibility = View.GONE
        orderInfoText.text = departmentInfo?.category + "/" + doctorInfo?.name + "/" + year + "年/" + month +
                "月" + day + "日"
        // Fee line prefixed with a fixed label and the yuan sign.
        orderFeeText.text = "参考挂号费：￥" + doctorInfo?.fee
        if(list != null){
            if(list.isNotEmpty()){
                firstTimeView.visibility = View.VISIBLE
                firstTimeImg.visibility = View.GONE
                firstTimeText.text = list[0].timeframe
            }
            if(list.size > 1){
                secondTimeView.visibility = View.VISIBLE
                secondTimeImg.visibility = View.GONE
                secondTimeText.text = list[1].timeframe
            }
        }
        // Kept for the slot click handlers, which look up the chosen slot by index.
        timeList = list

    }

    /**
     * Calendar deselection; with orderInfo null, later slot taps return at their first check.
     */
    override fun onDataCancelCallback() {
        timeView.visibility = View.GONE
        orderInfo = null
        orderCommitText.setBackgroundResource(R.drawable.department_order_commit_invalid_bg)
        orderCommitText.text = resources.getText(R.string.select_time_hint)
        orderCommitText.isClickable = false
    }

    /**
     * Switches the icon and label between the collected and uncollected states.
     */
    private fun updateCollectView(state:Boolean){
        if(state){
            collectImg.setImageResource(R.drawable.ic_favourite_selected)
            collectText.setText(R.string.doctor_collected)
        }else{
            collectImg.setImageResource(R.drawable.ic_favourite_unselected)
            collectText.setText(R.string.doctor_collect)
        }
    }

    companion object{
        private const val TAG = "DoctorActivity"
        /**
         * Intent key shared by gotoDoctorActivity and initData.
         */
        private const val TAG_ID = "id"
        /**
         * Starts this screen for the given doctor id from any Context.
         */
        fun gotoDoctorActivity(id:String,context: Context){
            val intent = Intent(context,DoctorActivity::class.java)
            intent.putExtra(TAG_ID,id)
            context.startActivity(intent)
        }
    }

    /**
     * Fast-mode date pick. It tells every date row which entry is selected, then rebuilds the time
     * rows for that day.
     */
    override fun dateSelect(entity: ScheduleEntity) {
        for(view in dateViewList){
            view.updateCheckState(entity)
        }
        timeView.visibility = View.VISIBLE
        fastTimeContainer.removeAllViews()
        fastTimeContainer.addView(FastOrderTitleView(this,"选择时间"))
        fastInfoText.text = departmentInfo?.category + "/" + doctorInfo?.name + "/" + entity.year + "年/" + entity.month +
                "月" + entity.date + "日"
        currScheduleEntity = entity
        // Clearing the time forces a new time pick, so commit stays disabled until timeSelect
        // runs.
        currScheduleTimeEntity = null
        orderCommitText.setBackgroundResource(R.drawable.department_order_commit_invalid_bg)
        orderCommitText.text = resources.getText(R.string.select_time_hint)
        orderCommitText.isClickable = false
        fastTimeView.visibility = View.VISIBLE
        fastTimeContainer.removeAllViews()
        fastTimeContainer.addView(FastOrderTitleView(this,"选择时间"))
        // Same two-per-row layout as showFastDate, applied to the day's timeArray.
        for(index in 0..(entity.timeArray.size / 2)) {
            if (index * 2 + 1 < entity.timeArray.size) {
                val view = FastOrderTimeView(this, entity.timeArray[index * 2], entity.timeArray[index * 2 + 1], this)
                timeViewList.add(view)
                fastTimeContainer.addView(view)
            } else if (index * 2 < entity.timeArray.size) {
                val view = FastOrderTimeView(this, entity.timeArray[index * 2],null, this)
                timeViewList.add(view)
                fastTimeContainer.addView(view)
            }
        }
    }

    /**
     * Fast-mode date deselection; it clears both fast-mode fields, so commit in fast mode builds
     * nothing.
     */
    override fun dateCancel() {
        fastTimeContainer.removeAllViews()
        orderCommitText.setBackgroundResource(R.drawable.department_order_commit_invalid_bg)
        orderCommitText.text = resources.getText(R.string.select_time_hint)
        orderCommitText.isClickable = false
        currScheduleTimeEntity = null
        currScheduleEntity = null
        fastTimeView.visibility = View.GONE
        fastTimeContainer.removeAllViews()
    }

    /**
     * Fast-mode time pick. It adds the timeframe to the info line and enables commit.
     */
    override fun timeSelect(entity: ScheduleTimeEntity) {
        if(currScheduleEntity != null){
            fastInfoText.text = departmentInfo?.category + "/" + doctorInfo?.name + "/" + currScheduleEntity!!.year + "年/" + currScheduleEntity!!.month +
                    "月" + currScheduleEntity!!.date + "日 " + entity.timeframe
        }
        orderCommitText.setBackgroundResource(R.drawable.department_order_commit_selector)
        orderCommitText.text = resources.getText(R.string.register_next)
        orderCommitText.isClickable = true
        orderInfo?.type = OrderInfoEntity.TYPE_NORMAL
        currScheduleTimeEntity = entity
        // Every time row receives the chosen entry so each can update its own check state.
        for(view in timeViewList) {
            view.updateCheckState(entity)
        }
    }

    /**
     * Fast-mode time deselection; it keeps the chosen day and drops only the time.
     */
    override fun timeCancel() {
        if(currScheduleEntity != null){
            fastInfoText.text = departmentInfo?.category + "/" + doctorInfo?.name + "/" + currScheduleEntity!!.year + "年/" + currScheduleEntity!!.month +
                    "月" + currScheduleEntity!!.date + "日"
        }
        orderCommitText.setBackgroundResource(R.drawable.department_order_commit_invalid_bg)
        orderCommitText.text = resources.getText(R.string.select_time_hint)
        orderCommitText.isClickable = false
        currScheduleTimeEntity = null
    }

    private fun getLayoutId():Int {
        return R.layout.activity_doctor
    }

}
