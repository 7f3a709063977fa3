/*
 * Drives a department page list: position 0 is a header (department details, or a plain header for
 * the collect variant) and every later position is one doctor row that can expand into a booking
 * panel. The adapter owns the doctor list and the expanded flag on each DoctorEntity, so a tap in
 * a row goes back through showDoctorSchedule, which sets the flags for all rows and rebinds them.
 * Inside an expanded row, ItemHolder keeps two separate selection paths: calendar mode fills
 * orderInfo, while fast mode fills currScheduleEntity and currScheduleTimeEntity. Submitting,
 * fetching missing schedules and opening the appointment protocol are all passed to the host
 * through DepartmentItemCallback.
 */
package com.gc.client.main.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gc.client.R
import com.gc.client.entity.ScheduleEntity
import com.gc.client.entity.ScheduleTimeEntity
import com.gc.client.main.entity.DepartmentDetailEntity
import com.gc.client.main.entity.DoctorEntity
import com.gc.client.main.entity.OrderInfoEntity
import com.gc.client.main.ui.DoctorActivity
import com.gc.client.main.widget.FastOrderDateView
import com.gc.client.main.widget.FastOrderTimeView
import com.gc.client.main.widget.FastOrderTitleView
import com.gc.client.main.widget.OrderCalendarView
import com.gc.client.util.ConstantHelper
import com.gc.client.util.svg.SvgLoader
import com.gc.client.util.widget.GlideRoundTransform
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * isCollect chooses the header layout and decides whether department details are shown at all, and
 * callback is reached by the item holders through their adapter reference.
 */
class DepartmentAdapter(
    val context: Context,
    private val departmentName: String?,
    private val isCollect: Boolean = false,
    private val callback: DepartmentItemCallback,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These are the values getItemViewType returns, and onCreateViewHolder checks them to pick a
     * layout.
     */
    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
    }

    private val TAG = "DepartmentAdapter"
    /**
     * Kept so that a header created after refreshDepartmentMsg still shows the details when
     * onBindViewHolder reaches position 0.
     */
    private var departmentDetailEntity: DepartmentDetailEntity? = null
    private var doctorList = mutableListOf<DoctorEntity>()
    /**
     * Only one department header holder is made and reused, so refreshDepartmentMsg can rebind it
     * in place without a notify call.
     */
    private var headerHolder: HeaderHolder? = null

    /**
     * In the collect variant a new header is inflated each time it is needed. Otherwise the cached
     * header holder is returned once it exists, so the same view is handed back instead of a fresh
     * one.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_HEADER) {
            return if (isCollect) {
                CollectHeaderHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.layout_collect_list_header,
                        parent,
                        false
                    )
                )
            } else {
                if (headerHolder == null) {
                    headerHolder = HeaderHolder(
                        LayoutInflater.from(parent.context).inflate(
                            R.layout.layout_department_header,
                            parent,
                            false
                        ), context
                    )
                }
                headerHolder as HeaderHolder
            }
        } else {
            return ItemHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_department_item, parent, false), context,
                departmentName,
                this
            )
        }
    }

    /**
     * Position 0 only gets data when it is a HeaderHolder, so the collect header is left as
     * inflated. Every other position p shows doctorList[p - 1]; for example, position 3 binds the
     * third doctor.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            if (holder is HeaderHolder) {
                holder.bindData(departmentDetailEntity)
            }
        } else {
            (holder as ItemHolder).bindData(doctorList[position - 1])
        }
    }

    /**
     * The extra slot is the header, so an empty doctor list still shows one row.
     */
    override fun getItemCount(): Int {
        return doctorList.size + 1
    }

    /**
     * When the header has not been created yet, only the field is updated, and the value is
     * applied on the first bind of position 0.
     */
    fun refreshDepartmentMsg(departmentDetailEntity: DepartmentDetailEntity?) {
        this.departmentDetailEntity = departmentDetailEntity
        headerHolder?.bindData(departmentDetailEntity)
    }

    /**
     * The contents are copied into the adapter's own list, so later changes to the caller's list
     * do not affect the rows.
     */
    fun refreshDoctorList(doctorList: List<DoctorEntity>) {
        this.doctorList.clear()
        this.doctorList.addAll(doctorList)
        notifyDataSetChanged()
    }

    /**
     * A doctor whose schedule has not been loaded, meaning scheduleList is null, is only reported
     * through onScheduleClick. Otherwise this doctor becomes the only expanded row, because every
     * other doctor's flag is cleared before the full rebind.
     */
    fun showDoctorSchedule(doctorEntity: DoctorEntity) {
        if (doctorEntity.scheduleList == null) {
            callback.onScheduleClick(doctorEntity.id)
        } else {
            doctorList.forEach { doctor ->
                doctor.showScheduleView = doctor.id == doctorEntity.id
            }
            notifyDataSetChanged()
        }
    }

    /**
     * Matches the doctor by id, stores both schedule lists on it and expands it. Every other
     * doctor is collapsed. If no doctor has this id, the lists are dropped and all rows end up
     * collapsed.
     */
    fun showDoctorSchedule(
        id: String,
        list: List<ScheduleEntity>,
        fastList: List<ScheduleEntity>
    ) {
        doctorList.forEach { doctor ->
            if (doctor.id == id) {
                doctor.showScheduleView = true
                doctor.scheduleList = list
                doctor.fastList = fastList
            } else {
                doctor.showScheduleView = false
            }
        }
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            TYPE_HEADER
        } else {
            TYPE_ITEM
        }
    }

    /**
     * Header for the non-collect page. The logo background is sized once, when the holder is
     * created, and bindData fills in the texts and the SVG logo.
     */
    class HeaderHolder(itemView: View, val context: Context) :
        RecyclerView.ViewHolder(itemView) {
        var logoImg: ImageView
        var logoBgView: View
        var title: TextView
        var descTitle: TextView
        var descContent: TextView
        var departmentTypeText: TextView
        var departmentOrderText: TextView

        init {
            logoImg = itemView.findViewById(R.id.department_header_logo)
            logoBgView = itemView.findViewById(R.id.department_header_logo_bg)
            title = itemView.findViewById(R.id.department_header_name)
            descTitle = itemView.findViewById(R.id.department_detail_desc_title)
            descContent = itemView.findViewById(R.id.department_detail_desc)
            departmentTypeText = itemView.findViewById(R.id.department_detail_doctor_desc)
            departmentOrderText = itemView.findViewById(R.id.department_detail_doctor_order)
            // The background is as wide as the screen and keeps a 750:449 ratio. For example, a
            // width of 1080 px gives a height of 1080 * 449 / 750 = 646.56, which is truncated to
            // 646.
            var widthFloat: Float = context.resources.displayMetrics.widthPixels * 1.0f
            var params: ViewGroup.LayoutParams = logoBgView.layoutParams
            params.width = widthFloat.toInt()
            // The params object is changed in place and not set again, so the new size takes
            // effect when the view is next laid out.
            params.height = (widthFloat * 449 / 750).toInt()
        }

        /**
         * A null entity leaves whatever the views already show. The description title and the
         * expert title are both built by adding a fixed suffix to the category.
         */
        fun bindData(entity: DepartmentDetailEntity?) {
            if (entity != null) {
                Log.e("HeaderHolder", "bindData: " + entity.logoPath)
                title.text = entity.category
                descTitle.text = entity.category + "介绍"
                descContent.text = entity.intro
                departmentTypeText.text = entity.category + "专家"
                departmentOrderText.text = "专家以姓氏拼音排序(A-Z)"
                SvgLoader.loadSvg(context, entity.logoPath, logoImg)
            }
        }
    }

    /**
     * Has no fields and no bind step, so this header's content comes entirely from its layout.
     */
    class CollectHeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * One doctor row. It listens to its own clicks, to calendar date events and to fast date and
     * time picks, and keeps the selection state of both booking modes, which it turns into an
     * OrderInfoEntity when the user commits.
     */
    class ItemHolder(
        itemView: View,
        val context: Context,
        private var departmentName: String?,
        val adapter: DepartmentAdapter,
    ) : RecyclerView.ViewHolder(itemView), OrderCalendarAdapter.DateSelectCallback,
        View.OnClickListener, FastOrderDateView.FastOrderDateCallback,
        FastOrderTimeView.FastOrderTimeCallback {

        //医生信息
        private val doctorAvatar: ImageView = itemView.findViewById(R.id.department_item_doctor_avatar)
        val name: TextView = itemView.findViewById(R.id.department_item_doctor_name)
        private val level: TextView = itemView.findViewById(R.id.department_item_doctor_level)
        private val desc: TextView = itemView.findViewById(R.id.department_item_doctor_desc)

        /**
         * The doctor that was bound most recently. Click handlers read it at click time, so a
         * recycled holder acts on its current doctor.
         */
        private var doctorEntity: DoctorEntity? = null
        /**
         * Used only on the calendar path. It is created when a date is chosen and cleared on
         * cancel or reset, and the commit button accepts it only after a timeframe is set.
         */
        private var orderInfo: OrderInfoEntity? = null
        /**
         * Used on the fast path: these two fields hold the chosen date and time, and the commit
         * button needs both of them.
         */
        private var currScheduleEntity: ScheduleEntity? = null
        private var currScheduleTimeEntity: ScheduleTimeEntity? = null
        /**
         * The time slots of the last calendar date; the two time buttons read entries 0 and 1 from
         * it.
         */
        private var timeList: List<ScheduleTimeEntity>? = null

        //快速预约
        private val dateViewList = mutableListOf<FastOrderDateView>()
        /**
         * Filled in dateSelect and never cleared in this holder, so timeSelect passes the
         * selection to every view that has been added to it.
         */
        private val timeViewList = mutableListOf<FastOrderTimeView>()
        /**
         * True means the calendar tab is showing; it is the starting state. The commit button
         * reads it to decide which selection path to use.
         */
        var showCalendarView = true
        private lateinit var fastDateContainer: LinearLayout
        private lateinit var fastTimeContainer: LinearLayout
        private lateinit var fastInfoText: TextView
        private lateinit var fastTimeView: View
        private lateinit var fastContentView: View   //快速预约的内容
        private lateinit var fastEmptyView: View     //快速预约为空的时候显示

        private lateinit var orderView: View
        private lateinit var scheduleView: View
        private lateinit var moreView: View

        private lateinit var fastOrderText: TextView
        private lateinit var fastOrderLine: View
        private lateinit var fastOrderView: LinearLayout

        private lateinit var calendarOrderText: TextView
        private lateinit var calendarOrderView: View
        private lateinit var calenderOrderLine: View
        private lateinit var calendarView: OrderCalendarView

        private lateinit var questionView: View
        private lateinit var firstTimeView: View
        private lateinit var firstTimeImg: ImageView
        private lateinit var firstTimeText: TextView
        private lateinit var secondTimeView: View
        private lateinit var secondTimeImg: ImageView
        private lateinit var secondTimeText: TextView
        private lateinit var timeView: View

        lateinit var orderInfoText: TextView
        lateinit var orderFeeText: TextView
        private lateinit var orderCommitText: TextView

        /**
         * Looks up all views once per holder and sets the click and calendar listeners that stay
         * in place across rebinds. The order button and the more button get their listeners again
         * in bindData.
         */
        init {
            //快速预约
            fastDateContainer = itemView.findViewById(R.id.department_item_fast_date_container)
            fastTimeContainer = itemView.findViewById(R.id.department_item_fast_time_container)
            fastInfoText = itemView.findViewById(R.id.department_item_fast_info_text)
            fastTimeView = itemView.findViewById(R.id.department_item_fast_time_view)
            fastContentView = itemView.findViewById(R.id.department_item_fast_order_content_view)
            fastEmptyView = itemView.findViewById(R.id.department_item_fast_order_empty_view)

            orderView = itemView.findViewById(R.id.department_item_doctor_order)
            scheduleView = itemView.findViewById(R.id.department_item_schedule_view)
            moreView = itemView.findViewById(R.id.department_item_doctor_more)

            fastOrderText = itemView.findViewById(R.id.department_item_order_fast_text)
            fastOrderText.setOnClickListener(this)
            fastOrderLine = itemView.findViewById(R.id.department_item_order_fast_line)
            fastOrderView = itemView.findViewById(R.id.department_item_fast_order_view)

            calendarOrderText = itemView.findViewById(R.id.department_item_calendar_text)
            calendarOrderText.setOnClickListener(this)
            calenderOrderLine = itemView.findViewById(R.id.department_item_calendar_line)
            calendarOrderView = itemView.findViewById(R.id.department_item_order_calendar_view)
            calendarView = itemView.findViewById(R.id.department_item_calendar_view)
            // This holder receives OrderCalendarAdapter.DateSelectCallback events, which arrive as
            // onDataSelectCallback and onDataCancelCallback.
            calendarView.setCallback(this)

            questionView = itemView.findViewById(R.id.department_item_order_question)
            questionView.setOnClickListener(this)

            firstTimeView = itemView.findViewById(R.id.department_item_time_first_view)
            firstTimeView.setOnClickListener(this)
            firstTimeImg = itemView.findViewById(R.id.department_item_time_first_img)
            firstTimeText = itemView.findViewById(R.id.department_item_time_first_text)
            secondTimeView = itemView.findViewById(R.id.department_item_time_second_view)
            secondTimeView.setOnClickListener(this)
            secondTimeImg = itemView.findViewById(R.id.department_item_time_second_img)
            secondTimeText = itemView.findViewById(R.id.department_item_time_second_text)
            timeView = itemView.findViewById(R.id.department_item_time_view)

            orderInfoText = itemView.findViewById(R.id.department_item_info_text)
            orderFeeText = itemView.findViewById(R.id.department_item_fee_text)
            orderCommitText = itemView.findViewById(R.id.department_item_order_commit)
            orderCommitText.setOnClickListener(this)

            // Tapping the doctor info area expands or collapses the row, the same way the order
            // button does; see onClick.
            itemView.findViewById<View>(R.id.department_item_doctor_info_view)
                .setOnClickListener(this)
        }

        /**
         * Plain accessors for the selection fields; they do not update any view.
         */
        fun getDoctorEntity(): DoctorEntity? {
            return doctorEntity
        }

        fun setDoctorEntity(entity: DoctorEntity?) {
            doctorEntity = entity
        }

        fun getOrderInfo(): OrderInfoEntity? {
            return orderInfo
        }

        fun setOrderInfo(entity: OrderInfoEntity?) {
            orderInfo = entity
        }

        fun getCurrScheduleEntity(): ScheduleEntity? {
            return currScheduleEntity
        }

        fun setCurrScheduleEntity(entity: ScheduleEntity?) {
            currScheduleEntity = entity
        }

        fun getCurrScheduleTimeEntity(): ScheduleTimeEntity? {
            return currScheduleTimeEntity
        }

        fun setCurrScheduleTimeEntity(entity: ScheduleTimeEntity?) {
            currScheduleTimeEntity = entity
        }

        fun getTimeList(): List<ScheduleTimeEntity>? {
            return timeList
        }

        fun setTimeList(list: List<ScheduleTimeEntity>?) {
            timeList = list
        }

        /**
         * Rebinding replaces departmentName with the name looked up from the doctor's
         * department_id, so that looked-up name, not the one given to the constructor, appears in
         * every summary text.
         */
        fun bindData(entity: DoctorEntity) {
            doctorEntity = entity
            departmentName = ConstantHelper.getDepartmentName(entity.department_id)
            name.text = entity.name
            level.text = entity.title
            desc.text = entity.skills

            // Collapsing is done locally: the flag is cleared and the panel hidden, with no
            // adapter notify. Expanding goes through the adapter so that other expanded rows get
            // closed.
            orderView.setOnClickListener {
                doctorEntity?.apply {
                    if (showScheduleView) {
                        scheduleView.visibility = View.GONE
                        showScheduleView = false
                    } else {
                        adapter.showDoctorSchedule(this)
                    }
                }
            }
            moreView.setOnClickListener(this)

            Glide.with(context).load(entity.avatarUrl).transform(GlideRoundTransform(4))
                .into(doctorAvatar)
            // Each bind of an expanded row clears the selections, hides the time picker and greys
            // out the commit button, while the calendar and fast dates are rebuilt from the
            // doctor's lists.
            if (entity.showScheduleView) {
                resetSelectMsg()
                scheduleView.visibility = View.VISIBLE
                timeView.visibility = View.GONE
                orderCommitText.setBackgroundResource(R.drawable.department_order_commit_invalid_bg)
                calendarView.refreshSchedule(doctorEntity?.scheduleList, doctorEntity?.fastList)
                showFastDate(doctorEntity?.fastList)
            } else {
                scheduleView.visibility = View.GONE
            }
        }

        /**
         * 初始化快速预约
         */
        private fun showFastDate(fastDateList: List<ScheduleEntity>? = null) {
            // With no fast dates, only the empty view shows. Otherwise each entry gets a weekday
            // name, and the container is rebuilt with a year title from the first entry followed
            // by rows of two dates.
            if (fastDateList.isNullOrEmpty()) {
                fastContentView.visibility = View.GONE
                fastEmptyView.visibility = View.VISIBLE
            } else {
                val calendar = Calendar.getInstance()
                // Starts with Sunday to match Calendar.DAY_OF_WEEK, which counts Sunday as 1. For
                // example, a Wednesday gives 4 - 1 = 3, which is 星期三.
                val weekArray = arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
                val format = SimpleDateFormat("yyyy-MM-dd")
                fastDateList.forEach {
                    // Month and date are inserted without zero padding. The lenient
                    // SimpleDateFormat still reads them, so "2024-3-5" parses.
                    calendar.time = format.parse("${it.year}-${it.month}-${it.date}")
                    // DAY_OF_WEEK is always between 1 and 7, so the clamp to 0 only guards the
                    // array index.
                    var index: Int = calendar.get(Calendar.DAY_OF_WEEK) - 1
                    if (index < 0)
                        index = 0
                    it.week = weekArray[index]
                }
                fastContentView.visibility = View.VISIBLE
                fastEmptyView.visibility = View.GONE
                fastTimeView.visibility = View.GONE
                // views from an earlier bind would otherwise be shown twice
                fastDateContainer.removeAllViews()
                dateViewList.clear()
                // The year label comes only from the first entry, even when later dates fall in
                // the next year.
                fastDateContainer.addView(FastOrderTitleView(itemView.context, "${fastDateList[0].year}年"))
                // The range is inclusive, so there is one extra pass. With 5 dates, length is 2
                // and the passes create pairs (0,1), (2,3) and (4, none). With 4 dates, the third
                // pass starts at index 4 and adds nothing.
                val length = fastDateList.size / 2
                for (index in 0..length) {
                    val index1 = index * 2
                    val index2 = index1 + 1
                    if (index2 < fastDateList.size) {
                        val dateView = FastOrderDateView(
                            itemView.context,
                            fastDateList[index1],
                            fastDateList[index2],
                            this
                        )
                        dateViewList.add(dateView)
                        fastDateContainer.addView(dateView)
                    } else if (index1 < fastDateList.size) {
                        val dateView = FastOrderDateView(
                            itemView.context,
                            fastDateList[index1],
                            null,
                            this
                        )
                        dateViewList.add(dateView)
                        fastDateContainer.addView(dateView)
                    }
                }
            }
        }

        /**
         * Called when a calendar date is picked. It starts a new OrderInfoEntity, so no earlier
         * time choice is carried over. At most two time slots are offered, taken from the first
         * two list entries, and both checkmarks start hidden.
         */
        override fun onDataSelectCallback(
            year: Int,
            month: Int,
            date: Int,
            week: Int,
            fast: Boolean,
            timeList: List<ScheduleTimeEntity>?,
        ) {
            // The year, month, day and week values set here are used in the summary texts and in
            // the order submitted from calendar mode.
            orderInfo = OrderInfoEntity()
            orderInfo?.apply {
                this.year = year
                this.month = month
                this.day = date
                this.week = week
                doctorEntity = this@ItemHolder.doctorEntity
                doctorId = doctorEntity?.id.toString()
                departmentId = doctorEntity?.department_id.toString()
            }

            timeView.visibility = View.VISIBLE
            orderCommitText.setBackgroundResource(R.drawable.department_order_commit_invalid_bg)
            orderCommitText.text = context.getText(R.string.select_time_hint)

            firstTimeView.visibility = View.GONE
            secondTimeView.visibility = View.GONE
            orderInfoText.text =
                "$departmentName/${doctorEntity?.name}/${year}年/$month" + "月$date" + "日"
            orderFeeText.text = doctorEntity?.feeMsg
            // One slot shows only the first button, and an empty or null list shows neither. With
            // three slots, the third is not shown at all.
            if (!timeList.isNullOrEmpty()) {
                firstTimeView.visibility = View.VISIBLE
                firstTimeImg.visibility = View.GONE
                firstTimeText.text = timeList[0].timeframe
            }
            // The elvis is evaluated before the comparison, so a null list counts as size 0 and
            // hides the second button.
            if (timeList?.size ?: 0 > 1) {
                secondTimeView.visibility = View.VISIBLE
                secondTimeImg.visibility = View.GONE
                timeList?.apply {
                    secondTimeText.text = this[1].timeframe
                }
            }
            // Stored after the buttons are set up; the time button clicks use it to match the
            // tapped slot to its id.
            this.timeList = timeList
        }

        /**
         * Deselecting a calendar date drops the whole calendar order, so the commit button stays
         * disabled until a new date and time are picked.
         */
        override fun onDataCancelCallback() {
            timeView.visibility = View.GONE
            orderInfo = null
            orderCommitText.setBackgroundResource(R.drawable.department_order_commit_invalid_bg)
            orderCommitText.text = context.getText(R.string.select_time_hint)
        }

        /**
         * Handles the tab switch, the two calendar time buttons, the protocol link, expand and
         * collapse, opening the doctor page and commit, all keyed by view id.
         */
        override fun onClick(v: View?) {
            v?.apply {
                when (id) {
                    // The views change only when the other tab was active, but any tap on either
                    // tab clears every selection. Tapping the active tab therefore also resets the
                    // panel.
                    R.id.department_item_order_fast_text -> {
                        if (showCalendarView) {
                            fastOrderText.setTextColor(itemView.resources.getColor(R.color.department_item_tab_select))
                            fastOrderLine.visibility = View.VISIBLE
                            fastOrderView.visibility = View.VISIBLE
                            calendarOrderText.setTextColor(itemView.resources.getColor(R.color.department_item_tab_normal))
                            calendarOrderView.visibility = View.GONE
                            calenderOrderLine.visibility = View.GONE
                            showCalendarView = false
                        }
                        // After the reset, the calendar and fast selections both start over, so no
                        // pick from the previous tab can reach commit.
                        resetSelectMsg()
                    }
                    R.id.department_item_calendar_text -> {
                        if (!showCalendarView) {
                            fastOrderText.setTextColor(itemView.resources.getColor(R.color.department_item_tab_normal))
                            fastOrderLine.visibility = View.GONE
                            fastOrderView.visibility = View.GONE
                            calendarOrderText.setTextColor(itemView.resources.getColor(R.color.department_item_tab_select))
                            calendarOrderView.visibility = View.VISIBLE
                            calenderOrderLine.visibility = View.VISIBLE
                            showCalendarView = true
                        }
                        resetSelectMsg()
                    }
                    // Only works after a calendar date is chosen, which is when orderInfo exists.
                    // Tapping the selected slot again deselects it: timeframeId becomes 0 and
                    // timeframe becomes empty. Tapping it when it is not selected selects it and
                    // enables commit.
                    R.id.department_item_time_first_view -> {
                        orderInfo?.apply {
                            secondTimeImg.visibility = View.GONE
                            if (!timeList.isNullOrEmpty()) {
                                // The check compares slot ids, not timeframe text. That is how a
                                // second tap on the same slot is recognized as a deselect.
                                if (timeList!![0].id == timeframeId) {
                                    firstTimeImg.visibility = View.GONE
                                    timeframeId = 0
                                    timeframe = ""
                                    orderCommitText.setBackgroundResource(R.drawable.department_order_commit_invalid_bg)
                                    orderCommitText.text = this@ItemHolder.context.getText(R.string.select_time_hint)
                                    orderInfoText.text =
                                        "$departmentName/${this@ItemHolder.doctorEntity?.name}/${year}年/$month" + "月$day" + "日"
                                } else {
                                    // Selecting here always hides the other slot's checkmark, so
                                    // at most one checkmark shows.
                                    firstTimeImg.visibility = View.VISIBLE
                                    timeframeId = timeList!![0].id
                                    timeframe = timeList!![0].timeframe
                                    //底部按钮可进行下一步操作，提交订单
                                    orderCommitText.setBackgroundResource(R.drawable.department_order_commit_selector)
                                    orderCommitText.text = this@ItemHolder.context.getText(R.string.register_next)
                                    orderInfoText.text =
                                        "$departmentName/${this@ItemHolder.doctorEntity?.name}/${year}年/$month" + "月$day" + "日/" + timeList!![0].timeframe
                                }
                            }
                        }
                    }
                    // Works like the first time button but for slot index 1. The button only
                    // becomes visible when the list has at least two entries.
                    R.id.department_item_time_second_view -> {
                        orderInfo?.apply {
                            firstTimeImg.visibility = View.GONE
                            if (!timeList.isNullOrEmpty()) {
                                if (timeList!![1].id == timeframeId) {
                                    secondTimeImg.visibility = View.GONE
                                    timeframeId = 0
                                    timeframe = ""
                                    orderCommitText.setBackgroundResource(R.drawable.department_order_commit_invalid_bg)
                                    orderCommitText.text = this@ItemHolder.context.getText(R.string.select_time_hint)
                                    orderInfoText.text =
                                        "$departmentName/${this@ItemHolder.doctorEntity?.name}/${year}年/$month" + "月$day" + "日"
                                } else {
                                    secondTimeImg.visibility = View.VISIBLE
                                    timeframeId = timeList!![1].id
                                    timeframe = timeList!![1].timeframe
                                    //底部按钮可进行下一步操作，提交订单
                                    orderCommitText.setBackgroundResource(R.drawable.department_order_commit_selector)
                                    orderCommitText.text = this@ItemHolder.context.getText(R.string.register_next)
                                    orderInfoText.text =
                                        "$departmentName/${this@ItemHolder.doctorEntity?.name}/${year}年/$month" + "月$day" + "日/" + timeList!![1].timeframe
                                }
                            }
                        }
                    }

                    // Only asks the host to show the protocol; the row does not change.
                    R.id.department_item_order_question -> {
                        adapter.callback.appointmentProtocolClick()
                    }

                    // Expands or collapses the row the same way as the order button listener set
                    // in bindData.
                    R.id.department_item_doctor_info_view -> {
                        doctorEntity?.apply {
                            if (showScheduleView) {
                                scheduleView.visibility = View.GONE
                                showScheduleView = false
                            } else {
                                adapter.showDoctorSchedule(this)
                            }
                        }
                    }

                    // Opens the doctor page for the bound doctor's id; nothing happens while no
                    // doctor is bound.
                    R.id.department_item_doctor_more -> {
                        doctorEntity?.apply {
                            DoctorActivity.gotoDoctorActivity(id, itemView.context)
                        }
                    }

                    // The commit button is always clickable, and its background only shows whether
                    // an order is ready. This branch checks again that the current mode's
                    // selection is complete before calling onCommitOrder.
                    R.id.department_item_order_commit -> {
                        // Calendar mode submits the orderInfo built by onDataSelectCallback, and
                        // only once a time button has set a non-empty timeframe.
                        if (showCalendarView) {
                            orderInfo?.apply {
                                if (!this.timeframe.isEmpty()) {
                                    adapter.callback.onCommitOrder(this)
                                }
                            }
                        } else {
                            // Fast mode builds a new OrderInfoEntity from the chosen date and
                            // time, and submits only when both are set.
                            currScheduleTimeEntity?.let { timeEntity ->
                                val info = OrderInfoEntity()
                                currScheduleEntity?.let { scheduleEntity ->
                                    info.year = scheduleEntity.year
                                    info.month = scheduleEntity.month
                                    info.day = scheduleEntity.date
                                    // On this path the weekday is stored as the name string set in
                                    // showFastDate, while the calendar path stores the numeric
                                    // week.
                                    info.weekStr = scheduleEntity.week
                                    info.doctorId = doctorEntity?.id.toString()
                                    info.doctorEntity = doctorEntity
                                    info.departmentId = doctorEntity?.department_id.toString()
                                    info.type = OrderInfoEntity.TYPE_NORMAL  //快速预约
                                    info.timeframe = timeEntity.timeframe
                                    info.timeframeId = timeEntity.id
                                    adapter.callback.onCommitOrder(info)
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns both booking modes to "nothing chosen". It unchecks every fast date, hides both
         * time pickers, disables commit, and clears the fast time choice and the calendar order
         * before clearing the calendar's own selection.
         */
        private fun resetSelectMsg() {
            dateViewList.apply {
                forEach {
                    it.updateCheckState(null)
                }
            }
            fastTimeView.visibility = View.GONE
            orderCommitText.setBackgroundResource(R.drawable.department_order_commit_invalid_bg)
            orderCommitText.text = itemView.context.getText(R.string.select_time_hint)
            timeView.visibility = View.GONE
            currScheduleTimeEntity = null
            orderInfo = null
            calendarView.cancelSelect()
        }


        /**
         * Records the fast date, drops any earlier time choice, and rebuilds the time picker as a
         * "选择时间" title followed by rows of two slots.
         */
        override fun dateSelect(entity: ScheduleEntity) {
            dateViewList.forEach {
                it.updateCheckState(entity)
            }
            timeView.visibility = View.VISIBLE
            fastTimeContainer.removeAllViews()
            fastTimeContainer.addView(FastOrderTitleView(itemView.context, "选择时间"))
            fastInfoText.text =
                "$departmentName/${doctorEntity?.name}/${entity.year}年/${entity.month}月${entity.date}日"
            // currScheduleEntity is replaced here while currScheduleTimeEntity is reset, so commit
            // needs a new time pick after any date change.
            currScheduleEntity = entity
            currScheduleTimeEntity = null
            fastTimeView.visibility = View.VISIBLE
            fastTimeContainer.removeAllViews()
            fastTimeContainer.addView(FastOrderTitleView(itemView.context, "选择时间"))
            // Uses the same inclusive pairing as showFastDate. For example, 3 slots give rows
            // (0,1) and (2, none), and 2 slots give one row, with the last pass adding nothing.
            val length = entity.timeArray.size / 2
            for (index in 0..length) {
                val index1 = index * 2
                val index2 = index1 + 1
                if (index2 < entity.timeArray.size) {
                    val timeView = FastOrderTimeView(
                        itemView.context,
                        entity.timeArray[index1],
                        entity.timeArray[index2],
                        this
                    )
                    timeViewList.add(timeView)
                    fastTimeContainer.addView(timeView)
                } else if (index1 < entity.timeArray.size) {
                    val timeView = FastOrderTimeView(
                        itemView.context,
                        entity.timeArray[index1],
                        null,
                        this
                    )
                    timeViewList.add(timeView)
                    fastTimeContainer.addView(timeView)
                }
            }
        }

        /**
         * Clears both fast selections and hides the time picker, which disables commit in fast
         * mode.
         */
        override fun dateCancel() {
            fastTimeContainer.removeAllViews()
            //底部按钮不可进行下一步操作
            orderCommitText.setBackgroundResource(R.drawable.department_order_commit_invalid_bg)
            orderCommitText.text = context.getText(R.string.select_time_hint)
            currScheduleTimeEntity = null
            currScheduleEntity = null
            fastTimeView.visibility = View.GONE
            fastTimeContainer.removeAllViews()
        }

        /**
         * Adds the chosen timeframe to the summary line and enables commit. Every time view that
         * has been created receives the chosen entity for its check state.
         */
        override fun timeSelect(entity: ScheduleTimeEntity) {
            currScheduleEntity?.apply {
                fastInfoText.text =
                    "$departmentName/${doctorEntity?.name}/${year}年/${month}月${date}日 ${entity.timeframe}"
            }
            //底部按钮可进行下一步操作
            orderCommitText.setBackgroundResource(R.drawable.department_order_commit_selector)
            orderCommitText.text = context.getText(R.string.register_next)
            currScheduleTimeEntity = entity
            timeViewList.forEach {
                it.updateCheckState(entity)
            }
        }

        /**
         * Removes the timeframe from the summary but keeps the chosen date, so only a new time
         * pick is needed before commit.
         */
        override fun timeCancel() {
            currScheduleEntity?.apply {
                fastInfoText.text =
                    "$departmentName/${doctorEntity?.name}/${year}年/${month}月${date}日"
            }
            //底部按钮不可进行下一步操作
            orderCommitText.setBackgroundResource(R.drawable.department_order_commit_invalid_bg)
            orderCommitText.text = context.getText(R.string.select_time_hint)
            currScheduleTimeEntity = null
        }

    }

    /**
     * Implemented by the host screen and reached from the item holders through their adapter
     * reference.
     */
    interface DepartmentItemCallback {

        /**
         * Called with the doctor's id when that doctor's row is expanded but its schedule list is
         * still null.
         */
        fun onScheduleClick(doctorId: String)

        /**
         * Receives the finished order from either mode; in calendar mode it is only called once a
         * timeframe is set.
         */
        fun onCommitOrder(info: OrderInfoEntity)

        /**
         * Called when the appointment protocol link in an expanded row is tapped.
         */
        fun appointmentProtocolClick()

    }

}
