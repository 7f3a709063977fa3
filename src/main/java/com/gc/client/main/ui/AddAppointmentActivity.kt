/*
 * Confirms an appointment booking, showing the doctor, date, time and fee from
 * ConstantHelper.orderInfo, and lets the user book either for themselves or for a person in one of
 * five member slots. initView binds the views and initData then fills them and creates the
 * presenter, so initData must run after initView. The presenter answers through the
 * AddAppointmentView methods: toasts, the loading dialog, the member slots, the protocol dialog
 * and the success screen. Click handlers share showMemberFlag (active tab), preSelectMember
 * (chosen slot) and checkSelect (agreement ticked), and doCommit reads all three to pick which
 * presenter booking call to make.
 */
package com.gc.client.main.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.gc.client.R
import com.gc.client.main.contract.AddAppointmentContract
import com.gc.client.main.presenter.AddAppointmentPresenterImpl
import com.gc.client.main.widget.AppointmentItemView
import com.gc.client.mine.entity.UserEntity
import com.gc.client.util.AppConfig
import com.gc.client.util.CommonUtils
import com.gc.client.util.ConstantHelper
import com.gc.client.util.UIUtils
import com.gc.client.util.svg.SvgLoader
import com.gc.client.util.widget.GlideRoundTransform
import com.gc.client.util.widget.HtmlInfoDialog
import com.gc.client.util.widget.LoadingDialog

/**
 * Acts as the presenter's view and as the callback for every member slot, so slot taps arrive in
 * onAppointmentItemClick.
 */
class AddAppointmentActivity : AppCompatActivity(), AddAppointmentContract.AddAppointmentView, AppointmentItemView.AppointmentItemCallback {

    companion object {
        private const val TAG = "AddAppointmentActivity"
    }

    private lateinit var loadingDialog : LoadingDialog

    private lateinit var checkImg : ImageView
    private lateinit var avatarImg : ImageView
    private lateinit var departmentLogo : ImageView
    private lateinit var doctorMsgText : TextView
    private lateinit var doctorTitleText : TextView
    private lateinit var appointmentDateText : TextView
    private lateinit var appointmentTimeText : TextView
    private lateinit var appointmentFeeText : TextView
    private lateinit var mineText : TextView
    private lateinit var memberText : TextView
    private lateinit var patientNameText : TextView
    private lateinit var patientPhoneText : TextView
    private lateinit var patientCardTypeText : TextView
    private lateinit var patientIdNumberText : TextView
    private lateinit var patientCardTypeSelectText : TextView
    private lateinit var patientNameEdit : EditText
    private lateinit var patientPhoneEdit : EditText
    private lateinit var patientIdNumberEdit : EditText
    private lateinit var addMemberInfoView : View
    private lateinit var addMemberView : View
    private lateinit var addMemberHintText : TextView
    private lateinit var appointmentProtocolText : TextView
    private lateinit var patientCardTypeView : View

    /**
     * Holds the five slot views in layout order, so a list index here is also the slot index used
     * by showUserInfo and preSelectMember.
     */
    private val memberList = ArrayList<AppointmentItemView>()

    private lateinit var memberItem1 : AppointmentItemView
    private lateinit var memberItem2 : AppointmentItemView
    private lateinit var memberItem3 : AppointmentItemView
    private lateinit var memberItem4 : AppointmentItemView
    private lateinit var memberItem5 : AppointmentItemView

    /**
     * False while the "mine" tab is active and true on the member tab; it starts false, so the
     * user's own info is shown first.
     */
    private var showMemberFlag = false

    /**
     * Index of the selected member slot, from 0 to 4. It stays at 0 until a slot is tapped and is
     * kept across tab switches, so returning to the member tab reselects the same slot.
     */
    private var preSelectMember = 0

    /**
     * Whether the appointment notice has been agreed to; doCommit refuses to submit while it is
     * false.
     */
    private var checkSelect = false

    private var preClickTime :Long = 0

    /**
     * Card type for a manually entered patient; it only changes through selectCardType and is only
     * read when a new patient is built in doCommit.
     */
    private var cardType :String =UserEntity.CARD_ID

    private lateinit var presenter : AddAppointmentPresenterImpl

    /**
     * Runs the window setup before setContentView, because requestWindowFeature has to be called
     * before content is added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        UIUtils.transparencyBar(this)
        setContentView(R.layout.activity_add_appointment)
        window.navigationBarColor = resources.getColor(R.color.common_bg)
        // initView must come first, because initData writes into the lateinit views it assigns.
        initView()
        initData()
    }

    fun initView(){
        loadingDialog = LoadingDialog(this)
        checkImg = findViewById(R.id.appointment_protocol_check_img)
        avatarImg = findViewById(R.id.add_appointment_doctor_avatar)
        departmentLogo = findViewById(R.id.add_appointment_department_logo)
        doctorMsgText = findViewById(R.id.add_appointment_doctor_msg)
        doctorTitleText = findViewById(R.id.add_appointment_doctor_title)
        appointmentDateText = findViewById(R.id.add_appointment_info_date)
        appointmentTimeText = findViewById(R.id.add_appointment_info_time)
        appointmentFeeText = findViewById(R.id.add_appointment_info_fee)
        mineText = findViewById(R.id.add_appointment_mine)
        memberText = findViewById(R.id.add_appointment_member)
        patientNameText = findViewById(R.id.appointment_patient_name)
        patientPhoneText = findViewById(R.id.appointment_patient_phone)
        patientCardTypeText = findViewById(R.id.appointment_patient_card_type)
        patientIdNumberText = findViewById(R.id.appointment_patient_id_number)
        patientNameEdit = findViewById(R.id.appointment_patient_name_edit)
        patientPhoneEdit = findViewById(R.id.appointment_patient_phone_edit)
        patientIdNumberEdit = findViewById(R.id.appointment_patient_id_number_edit)
        patientCardTypeSelectText = findViewById(R.id.appointment_patient_card_type_select)
        patientCardTypeView = findViewById(R.id.appointment_patient_card_type_view)
        addMemberView = findViewById(R.id.add_appointment_add_member_view)
        addMemberInfoView = findViewById(R.id.appointment_add_member_info)
        addMemberHintText = findViewById(R.id.add_appointment_add_member_hint)
        appointmentProtocolText = findViewById(R.id.appointment_protocol_title_text)
        memberItem1 = findViewById(R.id.add_appointment_member1)
        memberItem2 = findViewById(R.id.add_appointment_member2)
        memberItem3 = findViewById(R.id.add_appointment_member3)
        memberItem4 = findViewById(R.id.add_appointment_member4)
        memberItem5 = findViewById(R.id.add_appointment_member5)
        // Slots are added in this fixed order, so memberItem1 is index 0 and memberItem5 is index
        // 4.
        memberList.add(memberItem1)
        memberList.add(memberItem2)
        memberList.add(memberItem3)
        memberList.add(memberItem4)
        memberList.add(memberItem5)
        for (item in memberList){
            item.setCallback(this)
        }
    }

    fun initData(){
        // When there is no pending order, the doctor and time fields are left as the layout
        // defines them.
        ConstantHelper.orderInfo?.let {info->
            val doctorEntity = info.doctorEntity
            // doctorEntity takes priority; doctorDetailEntity is used only when doctorEntity is
            // null, and if both are null only the date, time and fee are filled.
            if (doctorEntity != null){
                Glide.with(this)
                        .load(doctorEntity.avatarUrl)
                        .transform(MultiTransformation(CenterCrop(),
                                GlideRoundTransform(8)))
                        .into(avatarImg)
                SvgLoader.loadSvg(this, ConstantHelper.getDepartmentLogo(doctorEntity.department_id), departmentLogo)
                // Builds text such as "department/doctor name" from the department looked up by
                // id.
                doctorMsgText.text = ConstantHelper.getDepartmentName(doctorEntity.department_id)+"/"+doctorEntity.name
                doctorTitleText.text = doctorEntity.title.toString()
            }else{
                val doctorDetailEntity = info.doctorDetailEntity
                if (doctorDetailEntity != null){
                    Glide.with(this)
                            .load(doctorDetailEntity.avatarPath)
                            .transform(MultiTransformation(CenterCrop(),
                                    GlideRoundTransform(8)))
                            .into(avatarImg)
                    SvgLoader.loadSvg(this, ConstantHelper.getDepartmentLogo(doctorDetailEntity.department_id), departmentLogo)
                    doctorMsgText.text = ConstantHelper.getDepartmentName(doctorDetailEntity.department_id)+"/"+doctorDetailEntity.name
                    doctorTitleText.text = doctorDetailEntity.title.toString()
                }
            }
            appointmentDateText.text = info.dateMsg
            appointmentTimeText.text = info.timeMsg
            appointmentFeeText.text = info.feeMsg
        }
        // Shows the logged-in user's details, since the screen opens on the "mine" tab.
        val userInfo = ConstantHelper.userInfo
        if (null != userInfo){
            patientMsgUpdate(userInfo)
        }
        // The presenter is created only here, so any click path that calls presenter depends on
        // initData having run.
        presenter = AddAppointmentPresenterImpl(this)
        // Registering the presenter as a lifecycle observer lets it react to this activity's
        // lifecycle events.
        lifecycle.addObserver(presenter)
        appointmentProtocolText.text = getClickableSpan()
        // LinkMovementMethod is what makes the ClickableSpan respond to taps; without it the
        // notice title would render but ignore clicks.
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

    /**
     * Always fills all five slots: with a list of two users, slots 0 and 1 get those users and
     * slots 2, 3 and 4 are bound to null. Entries past the fifth are ignored.
     */
    override fun showUserInfo(list: List<UserEntity>) {
        for (i in 0..4){
            if (i < list.size){
                memberList[i].bindData(list[i],i)
            }else{
                memberList[i].bindData(null,i)
            }
        }
    }

    override fun showAddSuccessView() {
        startActivity(Intent(this,AppointmentFinishActivity::class.java))
    }

    /**
     * Shows the protocol title and content in an HtmlInfoDialog. The content comes from the
     * presenter through this contract method.
     */
    override fun showProtocol(title: String, content: String) {
        val dialog = HtmlInfoDialog(this, title, content, null, null, true)
        dialog.show()
    }

    /**
     * Dispatches on the clicked view's id; ids that are not listed do nothing.
     */
    fun click(v: View){
        when(v.id){
            R.id.add_appointment_back_view->{
                finish()
            }
            R.id.add_appointment_mine->{
                showMineView()
            }
            R.id.add_appointment_member->{
                showMemberView()
            }
            R.id.appointment_patient_card_type_select->{
                selectCardType()
            }
            // Toggles the agreement flag and shows the tick image only while the flag is true.
            R.id.appointment_protocol_check_view->{
                if (checkSelect){
                    checkSelect = false
                    checkImg.visibility = View.GONE
                }else{
                    checkSelect = true
                    checkImg.visibility = View.VISIBLE
                }
            }
            R.id.add_appointment_question->{
                presenter.getProtocol(AppConfig.PROTOCOL_ID_MEMBER)
            }
            R.id.appointment_commit_text->{
                doCommit()
            }
        }
    }

    /**
     * Choice 0, 1 or 2 maps to the ID card, officer card or passport constant, and the label is
     * then redrawn from cardType.
     */
    private fun selectCardType(){
        val builder = AlertDialog.Builder(this)
        builder.setTitle("请选择证件类型")
        builder.setItems(arrayOf("身份证","军官证","护照")){ _, i ->
            when(i){
                0->cardType = UserEntity.CARD_ID
                1->cardType = UserEntity.CARD_OFFICER
                2->cardType = UserEntity.CARD_PASSPORT
            }
            patientCardTypeSelectText.text = UserEntity.getCardType(cardType)
        }
        builder.show()
    }

    /**
     * Checks run in order (agreement, then tab, then slot), and each failed check shows a toast
     * and returns without calling the presenter.
     */
    private fun doCommit(){
        if (!checkSelect){
            Toast.makeText(applicationContext, R.string.appointment_commit_err1, Toast.LENGTH_SHORT).show()
            return
        }
        // On the member tab, the selected slot decides the call: an empty slot means a new patient
        // typed into the edit fields, and a filled slot means an existing member identified by id.
        if (showMemberFlag){
            val user = memberList[preSelectMember].userEntity
            if (user == null){
                val userName = patientNameEdit.text.toString()
                val userPhone = patientPhoneEdit.text.toString()
                val userId = patientIdNumberEdit.text.toString()
                // An id of fewer than five characters is rejected before cardNoCheck runs; both
                // failures show the same card-number message.
                if (userId.length < 5){
                    Toast.makeText(applicationContext, R.string.register_card_no_err, Toast.LENGTH_SHORT).show()
                    return
                }
                if (!CommonUtils.cardNoCheck(userId,cardType)) {
                    Toast.makeText(applicationContext, R.string.register_card_no_err, Toast.LENGTH_SHORT).show()
                    return
                }
                // Name and phone are checked after the id, so a bad id is reported first. For
                // example, a two-character name with a ten-digit phone still fails here.
                if (userName.length < 2 || userPhone.length < 11){
                    Toast.makeText(applicationContext, R.string.appointment_commit_err2, Toast.LENGTH_SHORT).show()
                    return
                }
                val user = UserEntity()
                user.name = userName
                user.mobile = userPhone
                user.idnumber = userId
                user.idtypecode = cardType
                val orderInfo = ConstantHelper.orderInfo
                // If no order is pending, the commit does nothing and shows no message.
                if (orderInfo != null){
                    orderInfo.userInfo = user
                    presenter.addAppointmentWithUser(orderInfo, user)
                }
            }else{
                val orderInfo = ConstantHelper.orderInfo
                if (orderInfo != null){
                    orderInfo.userInfo = user
                    presenter.addAppointmentWithMember(orderInfo, user.id)
                }
            }
        }else{
            val orderInfo = ConstantHelper.orderInfo
            if (orderInfo != null){
                // On the "mine" tab the logged-in user is attached to the order and no fields are
                // validated.
                orderInfo.userInfo = ConstantHelper.userInfo
                presenter.addAppointment(orderInfo)
            }
        }
    }

    /**
     * Returns early when the "mine" tab is already active, so the styling and the refresh are not
     * repeated.
     */
    private fun showMineView(){
        if(!showMemberFlag){
            return
        }
        showMemberFlag = false
        mineText.setBackgroundResource(R.drawable.appointment_user_select_bg)
        // The member tab loses its background and takes the unselected colour, the reverse of
        // showMemberView.
        memberText.setBackgroundDrawable(null)
        mineText.setTextColor(resources.getColor(R.color.white))
        memberText.setTextColor(resources.getColor(R.color.appointment_text_member_unselect))
        addMemberView.visibility = View.GONE
        addMemberInfoView.visibility = View.GONE
        // Replaces whatever member or typed patient was shown with the logged-in user; a null user
        // switches the panel to input mode.
        patientMsgUpdate(ConstantHelper.userInfo)
    }

    /**
     * Returns early when the member tab is already active; otherwise it reselects the previously
     * chosen slot and shows its data.
     */
    private fun showMemberView(){
        if (showMemberFlag){
            return
        }
        showMemberFlag = true
        mineText.setBackgroundDrawable(null)
        memberText.setBackgroundResource(R.drawable.appointment_user_select_bg)
        mineText.setTextColor(resources.getColor(R.color.appointment_text_member_unselect))
        memberText.setTextColor(resources.getColor(R.color.white))
        addMemberView.visibility = View.VISIBLE
        val user = memberList[preSelectMember].userEntity
        memberList[preSelectMember].changeSelectState(true)
        addMemberInfoView.visibility = View.VISIBLE
        // Passing fromMember as true also updates the hint to say whether the slot is empty or
        // filled.
        patientMsgUpdate(user, true)
    }

    /**
     * Switches the patient panel between read-only labels (user given) and editable fields with
     * the card type chooser (user null). The hint text only changes when fromMember is true.
     */
    private fun patientMsgUpdate(userInfo: UserEntity?, fromMember: Boolean = false){
        if (fromMember){
            if (null == userInfo){
                addMemberHintText.setText(R.string.appointment_add_member_hint)
            }else{
                addMemberHintText.setText(R.string.appointment_input_member_hint)
            }
        }
        if (userInfo != null){
            patientNameEdit.visibility = View.GONE
            patientIdNumberEdit.visibility = View.GONE
            patientPhoneEdit.visibility = View.GONE
            patientCardTypeView.visibility = View.GONE
            patientNameText.visibility = View.VISIBLE
            patientPhoneText.visibility = View.VISIBLE
            patientIdNumberText.visibility = View.VISIBLE
            patientCardTypeText.visibility = View.VISIBLE
            patientNameText.text = userInfo.name
            // Phone and id number are shown through the masked mobileHidden and idNumberHidden
            // properties.
            patientPhoneText.text = userInfo.mobileHidden
            patientCardTypeText.text = userInfo.cardType
            patientIdNumberText.text = userInfo.idNumberHidden
        }else{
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
     * Selection is matched by view identity, so exactly one slot is selected afterwards and
     * preSelectMember records its position, for example 2 for memberItem3.
     */
    override fun onAppointmentItemClick(index: Int, item: AppointmentItemView) {
        for (i in 0..4){
            memberList[i].changeSelectState(memberList[i] == item)
            if (memberList[i] == item){
                preSelectMember = i
            }
        }
        // An empty slot switches the panel to input fields for a new patient.
        patientMsgUpdate(item.userEntity, true)
    }

    private fun getClickableSpan(): SpannableString {
        val str: CharSequence = "我已阅读并同意《预约须知》(点击可查看)"
        val textSpan = SpannableString(str)
        val linkListener = View.OnClickListener {
            Log.e(TAG, "getClickableSpan: click")
            showAppointmentProtocol()
        }
        val clickable = Clickable(applicationContext, linkListener)
        // Only the title between the book-title marks is clickable
        textSpan.setSpan(clickable, 8, 12,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return textSpan
    }

    /**
     * Forwards the span's click to the given listener.
     */
    class Clickable(val context: Context, private val mListener: View.OnClickListener) :
            ClickableSpan(), View.OnClickListener {
        override fun onClick(v: View) {
            mListener.onClick(v)
        }

        /**
         * Does not call super, so the default link colour is not applied; the title keeps the
         * surrounding text colour and only gains an underline.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = true
        }
    }

    /**
     * Requests the appointment notice, the same path as the question button but with a different
     * protocol id.
     */
    private fun showAppointmentProtocol() {
        presenter.getProtocol(AppConfig.PROTOCOL_ID_APPOINTMENT)
    }
}
