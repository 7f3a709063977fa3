/*
 * Drives a booking screen for a service project: the user picks a date on a calendar, then a time
 * slot, then the patient, accepts the booking notice and submits. The calendar, the time rows and
 * the member items call back into the activity. The activity writes date, slot and booking type
 * into one shared orderInfo object and keeps the prompt and warning rows in step through
 * updateSelectState. A presenter built in initData from the intent's server and project ids
 * supplies schedules, member lists, notice texts and submit requests, and calls the view methods
 * back. On submit, doCommit checks login and the notice checkbox, fills in the patient and hands
 * orderInfo to one of three presenter calls.
 */
package com.gc.client.main.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.gc.client.R
import com.gc.client.entity.ScheduleEntity
import com.gc.client.entity.ScheduleTimeEntity
import com.gc.client.main.adapter.OrderCalendarAdapter
import com.gc.client.main.contract.ServerAppointmentContract
import com.gc.client.main.entity.OrderInfoEntity
import com.gc.client.main.widget.AppointmentItemView
import com.gc.client.main.widget.FastOrderTimeView
import com.gc.client.main.widget.OrderCalendarView
import com.gc.client.mine.entity.UserEntity
import com.gc.client.mine.presenter.ServerAppointmentPresenterImpl
import com.gc.client.util.AppConfig
import com.gc.client.util.CommonUtils
import com.gc.client.util.ConstantHelper
import com.gc.client.util.UIUtils
import com.gc.client.util.api.TokenHelper
import com.gc.client.util.widget.HtmlInfoDialog
import com.gc.client.util.widget.LoadingDialog
import com.gc.client.util.widget.LoginDialog

/**
 * Implements the presenter's view contract plus the callbacks of the calendar adapter, the fast
 * time rows and the member items, so all of them report directly to this activity.
 */
class ServerAppointmentActivity : AppCompatActivity(), ServerAppointmentContract.ServerAppointmentView, OrderCalendarAdapter.DateSelectCallback,
    FastOrderTimeView.FastOrderTimeCallback, AppointmentItemView.AppointmentItemCallback {

    companion object {
        /**
         * Starts this screen with the two ids that initData reads back; both travel as string
         * extras under the keys below.
         */
        fun startAppointmentActivity(id: String, projectId: String, context: Context) {
            val intent = Intent(context, ServerAppointmentActivity::class.java)
            intent.putExtra(TAG_SERVER_ID, id)
            intent.putExtra(TAG_SERVER_PROJECT_ID, projectId)
            context.startActivity(intent)
        }

        private const val TAG_SERVER_ID = "serverId"
        private const val TAG_SERVER_PROJECT_ID = "projectId"

        /**
         * Display states for updateSelectState: a date still to be chosen, a slot still to be
         * confirmed (warning icon), and a fixed slot chosen from the fast list (green check).
         */
        private const val ITEM_DATE_SELECT = 0
        private const val ITEM_TIME_SELECT = 1
        private const val ITEM_TIME_FAST = 2
    }

    private lateinit var presenter: ServerAppointmentPresenterImpl
    private lateinit var topProjectText: TextView

    private lateinit var selectDateText: TextView

    private lateinit var orderTimeText: TextView

    private lateinit var orderProjectText: TextView

    private lateinit var warnView: View
    private lateinit var warnImg: ImageView
    private lateinit var warnText: TextView

    private lateinit var firstTimeView: View
    private lateinit var firstTimeImg: ImageView
    private lateinit var firstTimeText: TextView

    private lateinit var secondTimeView: View
    private lateinit var secondTimeImg: ImageView
    private lateinit var secondTimeText: TextView

    private lateinit var timeView: View

    private lateinit var fastTimeView: View
    private lateinit var fastTimeContainer: LinearLayout

    private lateinit var calendarView: OrderCalendarView

    private lateinit var loadingDialog: LoadingDialog

    /**
     * Slots shown in the two-row panel for non-fast dates; clicks on those rows read entries 0 and
     * 1 from it. It is only set on the non-fast path and may be null.
     */
    private var timeList: List<ScheduleTimeEntity>? = null

    /**
     * Rows built in the fast panel, kept so that a chosen slot can be reported to every row to
     * refresh its check mark.
     */
    private val timeViewList = ArrayList<FastOrderTimeView>()

    /**
     * Single order object filled in step by step (category, date, slot, type, patient) and
     * submitted by doCommit.
     */
    private val orderInfo = OrderInfoEntity()

    private lateinit var checkImg: ImageView

    /**
     * Whether the booking notice is accepted; doCommit refuses to submit while this is false.
     */
    private var checkSelect = false

    private lateinit var mineText: TextView

    private lateinit var memberText: TextView

    private lateinit var patientNameText: TextView
    private lateinit var patientPhoneText: TextView
    private lateinit var patientCardTypeText: TextView
    private lateinit var patientIdNumberText: TextView
    private lateinit var patientNameEdit: EditText
    private lateinit var patientPhoneEdit: EditText
    private lateinit var patientIdNumberEdit: EditText
    private lateinit var patientCardTypeSelectText: TextView
    private lateinit var patientCardTypeView: View

    private lateinit var addMemberView: View

    private lateinit var addMemberInfoView: View

    private lateinit var addMemberHintText: TextView

    private lateinit var appointmentProtocolText: TextView

    private lateinit var memberItem1: AppointmentItemView
    private lateinit var memberItem2: AppointmentItemView
    private lateinit var memberItem3: AppointmentItemView
    private lateinit var memberItem4: AppointmentItemView
    private lateinit var memberItem5: AppointmentItemView

    /**
     * The five member slots in layout order; indexes into this list match the positions used by
     * showUserInfo and preSelectMember.
     */
    private val memberList = ArrayList<AppointmentItemView>()

    /**
     * True while the member tab is shown, false for the own-account tab; it picks the branch
     * doCommit takes.
     */
    private var showMemberFlag = false

    /**
     * Card type for a member typed in by hand; selectCardType changes it and doCommit checks the
     * id number against it.
     */
    private var cardType = UserEntity.CARD_ID

    /**
     * Position in memberList of the last chosen member, starting at the first slot; showMemberView
     * and doCommit read it.
     */
    private var preSelectMember = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window feature has to be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        UIUtils.transparencyBar(this)
        setContentView(R.layout.activity_server_appointment)
        window.navigationBarColor = resources.getColor(R.color.common_bg)
        // initView must come first, because initData and the callbacks it triggers write to the
        // views that initView looks up.
        initView()
        initData()
    }

    private fun initView() {
        calendarView = findViewById(R.id.server_appointment_calendar_view)
        topProjectText = findViewById(R.id.server_appointment_top_project_text)
        warnView = findViewById(R.id.server_appointment_warn_view)
        warnImg = findViewById(R.id.server_appointment_warn_img)
        warnText = findViewById(R.id.server_appointment_warn_text)
        selectDateText = findViewById(R.id.server_appointment_select_text)
        orderTimeText = findViewById(R.id.server_appointment_time_text)
        orderProjectText = findViewById(R.id.server_appointment_project_text)
        firstTimeView = findViewById(R.id.server_appointment_time_first_view)
        firstTimeImg = findViewById(R.id.server_appointment_time_first_img)
        firstTimeText = findViewById(R.id.server_appointment_time_first_text)
        secondTimeView = findViewById(R.id.server_appointment_time_second_view)
        secondTimeImg = findViewById(R.id.server_appointment_time_second_img)
        secondTimeText = findViewById(R.id.server_appointment_time_second_text)
        timeView = findViewById(R.id.server_appointment_time_indeterminacy_view)
        fastTimeView = findViewById(R.id.server_appointment_fast_time_view)
        fastTimeContainer = findViewById(R.id.server_appointment_fast_time_container)
        loadingDialog = LoadingDialog(this)
        calendarView.setCallback(this)
        checkImg = findViewById(R.id.server_appointment_protocol_check_img)
        mineText = findViewById(R.id.server_add_appointment_mine)
        memberText = findViewById(R.id.server_add_appointment_member)
        patientNameText = findViewById(R.id.server_appointment_patient_name)
        patientPhoneText = findViewById(R.id.server_appointment_patient_phone)
        patientCardTypeText = findViewById(R.id.server_appointment_patient_card_type)
        patientIdNumberText = findViewById(R.id.server_appointment_patient_id_number)
        patientNameEdit = findViewById(R.id.server_appointment_patient_name_edit)
        patientPhoneEdit = findViewById(R.id.server_appointment_patient_phone_edit)
        patientIdNumberEdit = findViewById(R.id.server_appointment_patient_id_number_edit)
        patientCardTypeSelectText = findViewById(R.id.server_appointment_patient_card_type_select)
        patientCardTypeView = findViewById(R.id.server_appointment_patient_card_type_view)
        addMemberView = findViewById(R.id.server_add_appointment_add_member_view)
        addMemberInfoView = findViewById(R.id.server_appointment_add_member_info)
        addMemberHintText = findViewById(R.id.server_add_appointment_add_member_hint)
        appointmentProtocolText = findViewById(R.id.server_appointment_protocol_title_text)

        memberItem1 = findViewById(R.id.server_add_appointment_member1)
        memberItem2 = findViewById(R.id.server_add_appointment_member2)
        memberItem3 = findViewById(R.id.server_add_appointment_member3)
        memberItem4 = findViewById(R.id.server_add_appointment_member4)
        memberItem5 = findViewById(R.id.server_add_appointment_member5)

        // Exactly five slots; showUserInfo fits the member list from the presenter onto these by
        // position.
        memberList.add(memberItem1)
        memberList.add(memberItem2)
        memberList.add(memberItem3)
        memberList.add(memberItem4)
        memberList.add(memberItem5)
        for (item in memberList) {
            item.setCallback(this)
        }
    }

    private fun initData() {
        val serverId = intent.getStringExtra(TAG_SERVER_ID)
        val projectId = intent.getStringExtra(TAG_SERVER_PROJECT_ID)
        // Either id may be null if the starter left it out; both are passed to the presenter as
        // they are.
        presenter = ServerAppointmentPresenterImpl(this, serverId, projectId)
        // Registering the presenter as a lifecycle observer lets it react to this activity's
        // lifecycle events.
        lifecycle.addObserver(presenter)
        updateSelectState(ITEM_DATE_SELECT)
        // Maps the project id to a fixed title, shown both at the top and in the order summary.
        // Any id other than "1" or "2" gets the third title, and a null id leaves both texts as
        // laid out.
        if (projectId != null) {
            when (projectId) {
                "1" -> {
                    orderProjectText.text = "Thermage"
                    topProjectText.text = "Thermage"
                }
                "2" -> {
                    orderProjectText.text = "M22 | OPT激光治疗"
                    topProjectText.text = "M22 | OPT激光治疗"
                }
                else -> {
                    orderProjectText.text = "M22 | 非剥脱光纤点阵激光治疗"
                    topProjectText.text = "M22 | 非剥脱光纤点阵激光治疗"
                }
            }
        }
        // Marks the order as a server booking; date, slot and patient are added later.
        orderInfo.category = OrderInfoEntity.CATEGORY_SERVER
        val userInfo = ConstantHelper.userInfo
        // Without a stored user, patientMsgUpdate is not called here and the patient block keeps
        // its layout state until a tab is picked.
        if (userInfo != null) {
            patientMsgUpdate(userInfo)
        }
        appointmentProtocolText.text = getClickableSpan()
        // LinkMovementMethod is what makes the ClickableSpan respond to taps.
        appointmentProtocolText.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun showToast(msg: String) {
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showLoadingDialog() {
        loadingDialog.showLoadingDialog()
    }

    override fun dismissLoadingDialog() {
        loadingDialog.dismissLoadingDialog()
    }

    override fun showUserInfo(list: List<UserEntity>) {
        // Walks all five slots rather than the list. With three users, slots 0 to 2 get them and
        // slots 3 and 4 are bound to null; users past the fifth are not shown.
        for (index in 0..4) {
            if (index < list.size) {
                memberList[index].bindData(list[index], index)
            } else {
                memberList[index].bindData(null, index)
            }
        }
    }

    override fun showAddSuccessView() {
        // Opens the finish screen; this activity is not finished here and stays on the back stack.
        val intent = Intent(this, AppointmentFinishActivity::class.java)
        startActivity(intent)
    }

    override fun showProtocol(title: String, content: String) {
        HtmlInfoDialog(this, title, content, null, null, true).show()
    }

    /**
     * 展示排期数据
     * @param scheduleList
     * @param list
     */
    override fun showSchedule(scheduleList: List<ScheduleEntity>, list: List<ScheduleEntity>) {
        calendarView.refreshSchedule(scheduleList, list)
    }

    /**
     * Chooses between the date prompt and the warning row. Any code other than ITEM_DATE_SELECT
     * shows the warning row; ITEM_TIME_SELECT gets the warning icon and text, and every other code
     * gets the green check and its text.
     */
    private fun updateSelectState(code: Int) {
        if (code == ITEM_DATE_SELECT) {
            selectDateText.visibility = View.VISIBLE
            warnView.visibility = View.GONE
        } else {
            selectDateText.visibility = View.GONE
            warnView.visibility = View.VISIBLE
            if (code == ITEM_TIME_SELECT) {
                warnImg.setImageResource(R.drawable.ic_warning)
                warnText.setText(R.string.order_warning)
            } else {
                warnImg.setImageResource(R.drawable.ic_green_check)
                warnText.setText(R.string.order_warning_text2)
            }
        }
    }

    /**
     * Stores the picked date, drops any earlier slot, then fills one of two panels. Fast dates get
     * rows of fixed slots, two per row; other dates get up to two slots that book as still to be
     * confirmed.
     */
    override fun onDataSelectCallback(year: Int, month: Int, day: Int, week: Int, isFast: Boolean, list: List<ScheduleTimeEntity>?) {
        orderInfo.year = year
        orderInfo.month = month
        orderInfo.day = day
        orderInfo.week = week
        // Clearing first means a slot chosen on the previous date never carries over to this one.
        timeCancel()
        if (isFast) {
            timeView.visibility = View.GONE
            fastTimeView.visibility = View.VISIBLE
            // Old rows are removed and the list is cleared together, so the views and timeViewList
            // stay in step; a null list leaves the panel empty.
            fastTimeContainer.removeAllViews()
            timeViewList.clear()
            if (list == null) {
                return
            }
            // Runs size/2+1 times and pairs the slots. With 5 slots the rows are (0,1), (2,3),
            // then (4, null). With 4 slots the third pass has neither index in range and adds
            // nothing.
            for (index in 0..(list.size / 2)) {
                if (index * 2 + 1 < list.size) {
                    val timeItem = FastOrderTimeView(this, list[index * 2], list[index * 2 + 1], this)
                    timeViewList.add(timeItem)
                    fastTimeContainer.addView(timeItem)
                } else if (index * 2 < list.size) {
                    val timeItem = FastOrderTimeView(this, list[index * 2], null, this)
                    timeViewList.add(timeItem)
                    fastTimeContainer.addView(timeItem)
                }
            }
        } else {
            fastTimeView.visibility = View.GONE
            timeView.visibility = View.VISIBLE
            firstTimeView.visibility = View.GONE
            secondTimeView.visibility = View.GONE
            // A null or empty list leaves both rows hidden; a single slot shows only the first
            // row.
            if (list != null) {
                if (list.isNotEmpty()) {
                    firstTimeView.visibility = View.VISIBLE
                    firstTimeImg.visibility = View.GONE
                    firstTimeText.text = list[0].timeframe
                }
                if (list.size > 1) {
                    secondTimeView.visibility = View.VISIBLE
                    secondTimeImg.visibility = View.GONE
                    secondTimeText.text = list[1].timeframe
                }
            }

            // Saved for the click handlers of the two rows; the fast path leaves the value from an
            // earlier date in place.
            timeList = list
        }
    }

    /**
     * Hides both time panels and clears the chosen slot.
     */
    override fun onDataCancelCallback() {
        timeView.visibility = View.GONE
        fastTimeView.visibility = View.GONE
        // timeCancel also restores the date prompt and the date-select state, so the order holds
        // no slot while no date is chosen.
        timeCancel()
    }

    /**
     * Called by a fast row when its slot is picked. The booking is fixed at that slot, so the type
     * is TYPE_NORMAL and the state shows the green check.
     */
    override fun timeSelect(entity: ScheduleTimeEntity) {
        orderTimeText.visibility = View.VISIBLE
        selectDateText.visibility = View.GONE

        orderInfo.timeframe = entity.timeframe
        orderInfo.timeframeId = entity.id
        orderInfo.type = OrderInfoEntity.TYPE_NORMAL
        orderTimeText.text = "${orderInfo.year}年${orderInfo.month}月${orderInfo.day}日 ${entity.timeframe} "
        updateSelectState(ITEM_TIME_FAST)
        // Every row is told the chosen slot so that it can mark or unmark its own check.
        for (item in timeViewList) {
            item.updateCheckState(entity)
        }
    }

    /**
     * Resets the slot to id 0 and an empty frame, which the row click handlers treat as nothing
     * chosen, and brings back the date prompt.
     */
    override fun timeCancel() {
        orderInfo.timeframeId = 0
        orderInfo.timeframe = ""
        orderTimeText.visibility = View.GONE
        selectDateText.visibility = View.VISIBLE
        updateSelectState(ITEM_DATE_SELECT)
    }

    /**
     * Single click handler for the layout's views, dispatched by view id; ids not listed here are
     * ignored.
     */
    fun click(v: View) {
        when (v.id) {
            R.id.server_appointment_back_view -> finish()
            R.id.server_appointment_time_first_view -> {
                // The two rows act as a radio pair: picking the first hides the second row's
                // check, and tapping the row whose slot is already chosen clears the choice again.
                secondTimeImg.visibility = View.GONE
                timeList?.let {
                    if (it.isEmpty()) {
                        return
                    }
                    // Compares by slot id. If it matches the current choice, the tap deselects;
                    // otherwise it picks this slot as a TYPE_DEMAND booking whose time is still to
                    // be confirmed.
                    if (it[0].id == orderInfo.timeframeId) {
                        firstTimeImg.visibility = View.GONE
                        orderInfo.timeframeId = 0
                        orderInfo.timeframe = ""
                        orderTimeText.visibility = View.GONE
                        selectDateText.visibility = View.VISIBLE
                        updateSelectState(ITEM_DATE_SELECT)
                    } else {
                        firstTimeImg.visibility = View.VISIBLE
                        orderInfo.timeframeId = it[0].id
                        orderInfo.timeframe = it[0].timeframe
                        orderTimeText.visibility = View.VISIBLE
                        selectDateText.visibility = View.GONE
                        orderTimeText.text = "${orderInfo.year}年${orderInfo.month}月${orderInfo.day}日 ${it[0]?.timeframe} (时间待确认)"
                        orderInfo.type = OrderInfoEntity.TYPE_DEMAND
                        updateSelectState(ITEM_TIME_SELECT)
                    }
                }
            }
            R.id.server_appointment_time_second_view -> {
                // Mirror of the first row, working on entry 1 of timeList.
                firstTimeImg.visibility = View.GONE
                timeList?.let {
                    if (it.isEmpty()) {
                        return
                    }
                    if (it[1].id == orderInfo.timeframeId) {
                        secondTimeImg.visibility = View.GONE
                        orderInfo.timeframeId = 0
                        orderInfo.timeframe = ""
                        orderTimeText.visibility = View.GONE
                        selectDateText.visibility = View.VISIBLE
                        updateSelectState(ITEM_DATE_SELECT)
                    } else {
                        secondTimeImg.visibility = View.VISIBLE
                        orderInfo.timeframeId = it[1].id
                        orderInfo.timeframe = it[1].timeframe
                        orderTimeText.visibility = View.VISIBLE
                        selectDateText.visibility = View.GONE
                        orderTimeText.text = "${orderInfo.year}年${orderInfo.month}月${orderInfo.day}日 ${it[1]?.timeframe} (时间待确认)"
                        orderInfo.type = OrderInfoEntity.TYPE_DEMAND
                        updateSelectState(ITEM_TIME_SELECT)
                    }
                }
            }
            R.id.server_appointment_protocol_check_view -> {
                // Toggles acceptance; the check image is the only visible sign of the state.
                if (checkSelect) {
                    checkSelect = false
                    checkImg.visibility = View.GONE
                } else {
                    checkSelect = true
                    checkImg.visibility = View.VISIBLE
                }
            }
            R.id.server_appointment_commit_text -> doCommit()
            R.id.server_add_appointment_mine -> showMineView()
            R.id.server_add_appointment_member -> showMemberView()
            // Asks the presenter for the member notice, which comes back through showProtocol.
            R.id.server_add_appointment_question -> presenter.getProtocol(AppConfig.PROTOCOL_ID_MEMBER)
            R.id.server_appointment_patient_card_type_select -> selectCardType()
        }
    }

    /**
     * Matches the clicked view by equality rather than by the index argument. This leaves exactly
     * one item selected and remembers its position for showMemberView and doCommit.
     */
    override fun onAppointmentItemClick(index: Int, item: AppointmentItemView) {
        for ((position, itemView) in memberList.withIndex()) {
            itemView.changeSelectState(itemView == item)
            if (itemView == item) {
                preSelectMember = position
            }
        }
        // With fromMember set, an empty slot (null user) opens the input fields and shows the
        // add-member hint.
        patientMsgUpdate(item.userEntity, true)
    }

    private var preClickTime = 0L
    /**
     * 获取预约须知的点击文本
     */
    private fun getClickableSpan(): SpannableString {
        val rule = "我已阅读并同意《预约须知》(点击可查看)"
        val spanString = SpannableString(rule)//需要显示的内容
        // Indexes 8 to 12, end exclusive, cover the four characters inside 《》, so only the notice
        // title can be tapped.
        val start = 8//开始的位置
        val end = 12//点击结束的位置
        //设置点击
        val span = Clickable(applicationContext, View.OnClickListener {
            presenter.getProtocol(AppConfig.PROTOCOL_ID_APPOINTMENT)
        })
        spanString.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spanString
    }

    /**
     * Forwards span taps to the listener it was given.
     */
    class Clickable(val context: Context, private val mListener: View.OnClickListener) :
        ClickableSpan(), View.OnClickListener {
        override fun onClick(view: View) {
            mListener.onClick(view)
        }

        /**
         * Does not call the base method, so underline is the only style set on the paint.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = true
        }
    }

    /**
     * Switches to the own-account tab and does nothing if that tab is already showing. It hides
     * the member area and shows the stored user's data, or the input fields if there is none.
     */
    private fun showMineView() {
        if (!showMemberFlag) {
            return
        }
        showMemberFlag = false
        mineText.setBackgroundResource(R.drawable.appointment_user_select_bg)
        memberText.background = null
        mineText.setTextColor(resources.getColor(R.color.white))
        memberText.setTextColor(resources.getColor(R.color.appointment_text_member_unselect))
        addMemberView.visibility = View.GONE
        addMemberInfoView.visibility = View.GONE
        patientMsgUpdate(ConstantHelper.userInfo)
    }

    /**
     * Switches to the member tab and does nothing if that tab is already showing. It reselects the
     * member at preSelectMember and shows that member's data, or the input fields if the slot is
     * empty.
     */
    private fun showMemberView() {
        if (showMemberFlag) {
            return
        }
        showMemberFlag = true
        mineText.background = null
        memberText.setBackgroundResource(R.drawable.appointment_user_select_bg)
        mineText.setTextColor(resources.getColor(R.color.appointment_text_member_unselect))
        memberText.setTextColor(resources.getColor(R.color.white))
        addMemberView.visibility = View.VISIBLE
        val user = memberList[preSelectMember].userEntity
        memberList[preSelectMember].changeSelectState(true)
        addMemberInfoView.visibility = View.VISIBLE
        patientMsgUpdate(user, true)
    }

    /**
     * Shows either read-only masked data for a known user or editable fields for a new one. The
     * hint text is only changed when the call comes from the member tab.
     */
    private fun patientMsgUpdate(userInfo: UserEntity?, fromMember: Boolean = false) {
        if (fromMember) {
            if (userInfo == null) {
                addMemberHintText.setText(R.string.appointment_add_member_hint)
            } else {
                addMemberHintText.setText(R.string.appointment_input_member_hint)
            }
        }
        if (userInfo != null) {
            patientNameEdit.visibility = View.GONE
            patientIdNumberEdit.visibility = View.GONE
            patientPhoneEdit.visibility = View.GONE
            patientCardTypeView.visibility = View.GONE

            patientNameText.visibility = View.VISIBLE
            patientPhoneText.visibility = View.VISIBLE
            patientIdNumberText.visibility = View.VISIBLE
            patientCardTypeText.visibility = View.VISIBLE

            patientNameText.text = userInfo.name
            patientPhoneText.text = userInfo.mobileHidden
            patientCardTypeText.text = userInfo.cardType
            patientIdNumberText.text = userInfo.idNumberHidden

        } else {
            patientNameEdit.visibility = View.VISIBLE
            patientIdNumberEdit.visibility = View.VISIBLE
            patientPhoneEdit.visibility = View.VISIBLE
            patientCardTypeView.visibility = View.VISIBLE

            patientNameText.visibility = View.GONE
            patientPhoneText.visibility = View.GONE
            patientIdNumberText.visibility = View.GONE
            patientCardTypeText.visibility = View.GONE
        }
    }

    /**
     * Dialog choices 0, 1 and 2 map to the three card constants; the label shown comes from
     * UserEntity.getCardType, not from the dialog text.
     */
    private fun selectCardType() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("请选择证件类型")
        builder.setItems(arrayOf("身份证", "军官证", "护照")) { _, which ->
            when (which) {
                0 -> cardType = UserEntity.CARD_ID
                1 -> cardType = UserEntity.CARD_OFFICER
                2 -> cardType = UserEntity.CARD_PASSPORT
            }
            patientCardTypeSelectText.text = UserEntity.getCardType(cardType)
        }
        builder.show()
    }

    /**
     * Checks run in order: login, notice accepted, then patient data. The order is stored in
     * ConstantHelper.orderInfo before each presenter call.
     */
    private fun doCommit() {
        if (!TokenHelper.isLogin()) {
            LoginDialog(this).show()
            return
        }
        if (!checkSelect) {
            Toast.makeText(applicationContext, R.string.appointment_commit_err1, Toast.LENGTH_SHORT).show()
            return
        }
        if (showMemberFlag) {
            // A null user in the chosen slot means a new member typed in by hand.
            val userInfo = memberList[preSelectMember].userEntity
            if (userInfo == null) {
                val userName = patientNameEdit.text.toString()
                val userPhone = patientPhoneEdit.text.toString()
                val idNumberStr = patientIdNumberEdit.text.toString()
                // An id number under 5 characters fails before the type check; after that,
                // CommonUtils.cardNoCheck validates it against cardType.
                if (idNumberStr.length < 5) {
                    Toast.makeText(applicationContext, R.string.register_card_no_err, Toast.LENGTH_SHORT).show()
                    return
                }
                if (!CommonUtils.cardNoCheck(idNumberStr, cardType)) {
                    Toast.makeText(applicationContext, R.string.register_card_no_err, Toast.LENGTH_SHORT).show()
                    return
                }
                // The name needs at least 2 characters and the phone at least 11. A 10-digit phone
                // gets the same message as a short name, and only lengths are checked here.
                if (userName.length < 2 || userPhone.length < 11) {
                    Toast.makeText(applicationContext, R.string.appointment_commit_err2, Toast.LENGTH_SHORT).show()
                    return
                }
                val user = UserEntity()
                user.name = userName
                user.mobile = userPhone
                user.idnumber = idNumberStr
                user.idtypecode = cardType
                orderInfo.userInfo = user
                ConstantHelper.orderInfo = orderInfo
                presenter.addAppointmentWithUser(orderInfo, user)
            } else {
                // A saved member is sent to the presenter by id only.
                orderInfo.userInfo = userInfo
                ConstantHelper.orderInfo = orderInfo
                presenter.addAppointmentWithMember(orderInfo, userInfo.id)
            }
        } else {
            // An own-account booking takes the global user info, which is null when no user is
            // stored; the presenter receives only orderInfo.
            orderInfo.userInfo = ConstantHelper.userInfo
            ConstantHelper.orderInfo = orderInfo
            presenter.addAppointment(orderInfo)
        }
    }
}
