/*
 * Shows the confirmation screen after an appointment is booked, reading everything from the shared
 * ConstantHelper.orderInfo rather than from the Intent. onCreate sets up a title-less window, then
 * initView binds every widget before initData fills them, so the lateinit fields are assigned
 * before use. initData picks one of two layouts: a service booking with a treatment-name and time
 * header, or a clinic booking with the doctor's avatar, department logo and name. Leaving by
 * either the back view or the system back key opens HomeActivity and finishes this screen.
 */
package com.gc.client.main.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.gc.client.R
import com.gc.client.util.ConstantHelper
import com.gc.client.util.UIUtils
import com.gc.client.util.svg.SvgLoader
import com.gc.client.util.widget.GlideRoundTransform

/**
 * 预约完成页面
 */
class AppointmentFinishActivity : AppCompatActivity() {

    private lateinit var topProjectText: TextView
    private lateinit var topTimeText: TextView
    private lateinit var doctorView: View
    private lateinit var serverView: View

    private lateinit var avatarImg: ImageView
    private lateinit var departmentLogo: ImageView
    private lateinit var doctorMsgText: TextView
    private lateinit var doctorTitleText: TextView
    private lateinit var appointmentDateText: TextView
    private lateinit var appointmentTimeText: TextView
    private lateinit var appointmentFeeText: TextView

    private lateinit var patientNameText: TextView
    private lateinit var patientPhoneText: TextView
    private lateinit var patientCardTypeText: TextView
    private lateinit var patientIdNumberText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before setContentView, because Android rejects window features requested
        // after content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        UIUtils.transparencyBar(this)
        setContentView(R.layout.activity_appointment_finish)
        window.navigationBarColor = resources.getColor(R.color.common_bg)

        initView()
        initData()
    }

    private fun initView() {
        //top view
        topProjectText = findViewById(R.id.appointment_finish_top_project_text)
        topTimeText = findViewById(R.id.appointment_finish_top_time_text)

        //content view
        doctorView = findViewById(R.id.appointment_finish_doctor_view)
        serverView = findViewById(R.id.appointment_finish_server_view)

        avatarImg = findViewById(R.id.appointment_finish_doctor_avatar)
        departmentLogo = findViewById(R.id.appointment_finish_department_logo)
        doctorMsgText = findViewById(R.id.appointment_finish_doctor_msg)
        doctorTitleText = findViewById(R.id.appointment_finish_doctor_title)
        appointmentDateText = findViewById(R.id.appointment_finish_info_date)
        appointmentTimeText = findViewById(R.id.appointment_finish_info_time)
        appointmentFeeText = findViewById(R.id.appointment_finish_info_fee)

        patientNameText = findViewById(R.id.appointment_finish_patient_name)
        patientPhoneText = findViewById(R.id.appointment_finish_patient_phone)
        patientCardTypeText = findViewById(R.id.appointment_finish_patient_card_type)
        patientIdNumberText = findViewById(R.id.appointment_finish_patient_id_number)
    }

    private fun initData() {
        //预约信息页面信息
        val orderInfo = ConstantHelper.orderInfo
        // If no order info is stored, every field keeps its layout default, and the patient block
        // below is skipped too, since it reads through the same nullable reference.
        orderInfo?.let { info ->
            if (info.serviceId.isNotEmpty()) {
                //服务类
                serverView.visibility = View.VISIBLE
                // The two content views are mutually exclusive; each branch shows one and hides
                // the other.
                doctorView.visibility = View.GONE
                // Maps the service subset id to a treatment name: "1" gives Thermage, "2" gives
                // the OPT entry, and any other value falls through to the non-ablative fractional
                // entry.
                topProjectText.text = info.serviceSubsetId.let { subsetId ->
                    if (subsetId == "1") {
                        "Thermage"
                    } else if (subsetId == "2") {
                        "M22 | OPT激光治疗"
                    } else {
                        "M22 | 非剥脱光纤点阵激光治疗"
                    }
                }
                // The header stacks the date above the time on two lines.
                topTimeText.text = "${info.dateMsg}\n${info.timeMsg}"
            } else {
                //门诊类
                serverView.visibility = View.GONE
                doctorView.visibility = View.VISIBLE
                // doctorEntity takes precedence, and doctorDetailEntity is used only when it is
                // null; if both are null, the doctor widgets stay empty.
                info.doctorEntity?.let { doctor ->
                    Glide.with(this)
                            .load(doctor.avatarUrl)
                            .transform(
                                    MultiTransformation(
                                            CenterCrop(),
                                            GlideRoundTransform(8)
                                    )
                            )
                            .into(avatarImg)
                    // Both the logo and the department name are looked up from the doctor's
                    // department_id through ConstantHelper.
                    SvgLoader.loadSvg(this, ConstantHelper.getDepartmentLogo(doctor.department_id), departmentLogo)
                    doctorMsgText.text =
                            "${ConstantHelper.getDepartmentName(doctor.department_id)}/${doctor.name}"
                    doctorTitleText.text = "${doctor.title}"
                } ?: run {
                    // Same rendering as the branch above, except the avatar comes from avatarThumb
                    // instead of avatarUrl.
                    info.doctorDetailEntity?.let { doctor ->
                        Glide.with(this)
                                .load(doctor.avatarThumb)
                                .transform(
                                        MultiTransformation(
                                                CenterCrop(),
                                                GlideRoundTransform(8)
                                        )
                                )
                                .into(avatarImg)
                        SvgLoader.loadSvg(
                                this,
                                ConstantHelper.getDepartmentLogo(doctor.department_id),
                                departmentLogo
                        )
                        doctorMsgText.text =
                                "${ConstantHelper.getDepartmentName(doctor.department_id)}/${doctor.name}"
                        doctorTitleText.text = "${doctor.title}"
                    }
                }
            }
            // These appointment fields are filled for both booking types.
            appointmentDateText.text = info.dateMsg
            appointmentTimeText.text = info.timeMsg
            appointmentFeeText.text = info.feeMsg
        }
        //患者信息页面信息
        val userInfo = orderInfo?.userInfo
        userInfo?.let {
            patientNameText.text = it.name
            // Phone and ID number use the hidden variants of the user fields rather than the full
            // values.
            patientPhoneText.text = it.mobileHidden
            patientCardTypeText.text = it.cardType
            patientIdNumberText.text = it.idNumberHidden
        }
    }

    fun click(v: View) {
        // Only the back view is handled; any other view passed here does nothing.
        if (v.id == R.id.appointment_finish_back_view) {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }

    }

    /**
     * Overrides the default back behavior, so the user lands on HomeActivity instead of the
     * previous screen in the stack.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }
}
