/*
 * Shows appointment records in a RecyclerView, with a header row at position 0 and one row per
 * AppointmentEntity after it. refreshRecords replaces the adapter's own list and forces a full
 * rebind. onBindViewHolder maps adapter position p to recordList[p - 1] and hands that record to
 * ItemHolder.bindData. Each ItemHolder keeps the entity it last bound, so its click handler can
 * expand the patient details or ask for cancel confirmation through InfoDialog. On confirmation it
 * passes that entity to the RecordAdapterCallback given to the adapter.
 */
package com.gc.client.mine.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.gc.client.R
import com.gc.client.mine.entity.AppointmentEntity
import com.gc.client.util.svg.SvgLoader
import com.gc.client.util.widget.GlideRoundTransform
import com.gc.client.util.widget.InfoDialog

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

/**
 * callback is handed to every ItemHolder this adapter creates, and it receives the confirmed
 * cancellations.
 */
class RecordAdapter(val callback: RecordAdapterCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds the single header holder; once it is inflated, each later request for view type 0 gets
     * this same instance back.
     */
    private var headerHolder: HeaderHolder? = null
    /**
     * The adapter's own copy of the records; only refreshRecords changes it.
     */
    private val recordList = ArrayList<AppointmentEntity>()


    // Position 0 is the header; records follow from position 1.
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return 0
        }
        return 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            val headerHolder = this.headerHolder
            if (headerHolder == null) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_record_header, parent, false)
                val holder = HeaderHolder(view)
                this.headerHolder = holder
                return holder
            } else {
                return headerHolder
            }
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_record_item, parent, false)
            return ItemHolder(view, callback)
        }
    }


    override fun getItemCount(): Int {
        // The extra 1 is the header row, so an empty list still gives a count of 1.
        return recordList.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header carries no data. For position p the record is recordList[p - 1], and p itself
        // is passed as index, so the first record gets index 1.
        if (position > 0) {
            (holder as ItemHolder).bindData(recordList[position - 1], position)
        }
    }

    fun refreshRecords(list: List<AppointmentEntity>) {
        // Copies the given elements instead of keeping the caller's list, then rebinds every row,
        // including the header.
        recordList.clear()
        recordList.addAll(list)
        notifyDataSetChanged()
    }

    interface RecordAdapterCallback {
        fun onCancelClick(entity: AppointmentEntity)
    }

    class HeaderHolder(val itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    /**
     * The views are looked up once per holder and the listeners are set once in init, so each
     * rebind only changes content and visibility.
     */
    class ItemHolder(val itemView: View, val callback: RecordAdapterCallback) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val nameText = itemView.findViewById<TextView>(R.id.record_patient_name)
        private val phoneText = itemView.findViewById<TextView>(R.id.record_patient_phone)
        private val cardTypeText = itemView.findViewById<TextView>(R.id.record_patient_card_type)
        private val idNumberText = itemView.findViewById<TextView>(R.id.record_patient_id_number)
        private val miniInfoText = itemView.findViewById<TextView>(R.id.record_patient_info_mini_text)
        private val fullInfoView = itemView.findViewById<View>(R.id.record_patient_info_full_view)
        private val avatarImg: ImageView = itemView.findViewById(R.id.record_item_doctor_avatar)
        private val departmentLogo: ImageView = itemView.findViewById(R.id.record_item_department_logo)
        private val doctorMsgText: TextView = itemView.findViewById(R.id.record_item_doctor_msg)
        private val doctorTitleText: TextView = itemView.findViewById(R.id.record_item_doctor_title)
        private val appointmentDateText: TextView = itemView.findViewById(R.id.record_item_info_date)
        private val appointmentTimeText: TextView = itemView.findViewById(R.id.record_item_info_time)
        private val stateText: TextView = itemView.findViewById(R.id.record_item_state_text)
        private val stateView: View = itemView.findViewById(R.id.record_item_state_view)
        private val cancelView: View = itemView.findViewById(R.id.record_patient_cancel_view)
        /**
         * The record last bound to this holder; the cancel dialog reads it when ensure is tapped.
         */
        private var entity: AppointmentEntity? = null

        init {
            miniInfoText.setOnClickListener(this)
            cancelView.setOnClickListener(this)
        }

        fun bindData(entity: AppointmentEntity, index: Int) {
            this.entity = entity
            nameText.text = entity.name
            phoneText.text = entity.mobileHidden
            cardTypeText.text = entity.cardType
            idNumberText.text = entity.idNumberHidden

            miniInfoText.text = "就诊人:${entity.name} （点击查看详细）"
            // Only the first record (adapter position 1) opens with full patient details; every
            // other row starts collapsed and expands when its summary is tapped. Both branches set
            // both views, so a recycled holder does not keep another row's state.
            if (index == 1) {
                miniInfoText.visibility = View.GONE
                fullInfoView.visibility = View.VISIBLE
            } else {
                miniInfoText.visibility = View.VISIBLE
                fullInfoView.visibility = View.GONE
            }
            // When doctor_id is 0, the avatar slot shows entity.serverImg and the two texts come
            // from the service fields. Otherwise the doctor's avatar and title and the department
            // logo and name are used.
            if (entity.doctor_id == 0) {
                SvgLoader.loadSvg(itemView.context, entity.serverImg, avatarImg)
                departmentLogo.visibility = View.GONE
                doctorTitleText.text = entity.service_subset_name
                doctorMsgText.text = entity.service_name
            } else {
                val doctorEntity = entity.doctorEntity
                if (doctorEntity != null) {
                    Glide.with(itemView.context).load(doctorEntity.avatarUrl).transform(MultiTransformation(CenterCrop(), GlideRoundTransform(8))).into(avatarImg)
                    doctorTitleText.text = doctorEntity.title
                } else {
                    // Clearing stops a recycled holder from still showing an avatar from a record
                    // bound earlier.
                    Glide.with(itemView.context).clear(avatarImg)
                    doctorTitleText.text = ""
                }
                // Set visible again because a service row bound earlier to this holder may have
                // hidden it.
                departmentLogo.visibility = View.VISIBLE
                SvgLoader.loadSvg(itemView.context, entity.departmentImg, departmentLogo)

                // For example, department_name "A" and doctor "B" give "A/B".
                doctorMsgText.text = entity.department_name + "/" + entity.doctor
            }
            appointmentDateText.text = dateFormat(entity.date)
            appointmentTimeText.text = entity.timeframe

            // Statuses 0, 1 and 3 have their own label, color and dot. Any other status shows the
            // server's status text in grey, without a dot.
            if (entity.status == 0) {
                stateText.setText(R.string.record_state_need_confirm)
                stateText.setTextColor(itemView.context.resources.getColor(R.color.record_state_need_confirm))
                stateView.setBackgroundResource(R.drawable.record_need_confirm_circle_bg)
            } else if (entity.status == 1) {
                stateText.setText(R.string.record_state_success)
                stateText.setTextColor(itemView.context.resources.getColor(R.color.record_state_finish))
                stateView.setBackgroundResource(R.drawable.record_finish_circle_bg)
            } else if (entity.status == 3) {
                stateText.setText(R.string.record_state_canceled)
                stateText.setTextColor(itemView.context.resources.getColor(R.color.record_state_canceled))
                stateView.setBackgroundResource(R.drawable.record_canceled_circle_bg)
            } else {
                stateText.text = entity.status_text
                stateText.setTextColor(itemView.context.resources.getColor(R.color.record_state_canceled))
                stateView.background = null
            }

            // Cancel is offered for every status except 3, the one labelled as canceled.
            if (entity.status == 3) {
                cancelView.visibility = View.GONE
            } else {
                cancelView.visibility = View.VISIBLE
            }
        }

        override fun onClick(v: View?) {
            if (v == null) {
                return
            }
            // Clicks only arrive from miniInfoText and cancelView, the two views registered in
            // init.
            when (v.id) {
                R.id.record_patient_info_mini_text -> {
                    // Expanding lasts only until the next bindData, which resets the visibility
                    // from the row index.
                    fullInfoView.visibility = View.VISIBLE
                    miniInfoText.visibility = View.GONE
                }
                R.id.record_patient_cancel_view -> {
                    val title = itemView.context.resources.getString(R.string.record_cancel)
                    val ensure = itemView.context.resources.getString(R.string.ensure)
                    val cancel = itemView.context.resources.getString(R.string.cancel)
                    val hint = itemView.context.resources.getString(R.string.record_cancel_hint)

                    val dialog = InfoDialog(itemView.context, title, hint, ensure, cancel, object : InfoDialog.InfoDialogCallback {
                        override fun ensureClick() {
                            // The entity is read when ensure is tapped, not when the dialog opens,
                            // so the callback gets whatever record the holder is bound to at that
                            // moment.
                            val e = entity
                            if (e != null) {
                                callback.onCancelClick(e)
                            }
                        }

                        override fun cancelClick() {

                        }
                    })
                    dialog.show()
                }
            }
        }

        // Turns "yyyy-MM-dd" into a Chinese date with the weekday; falls back to today if parsing fails.
        fun dateFormat(dateStr: String): String {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            val weekDay = arrayOf<String>("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
            val calendar = Calendar.getInstance()
            try {
                calendar.time = dateFormat.parse(dateStr)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes weekDay
            // directly: Sunday gives 0, which is 星期日.
            var index = calendar.get(Calendar.DAY_OF_WEEK) - 1
            if (index < 0) {
                index = 0
            }
            val year = calendar.get(Calendar.YEAR)
            // Calendar months start at 0, so January comes back as 0 and becomes 1.
            val month = calendar.get(Calendar.MONTH) + 1
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            // Numbers are not zero-padded, so month 3 prints as 3月, not 03月.
            return "${year}年${month}月${day}日 ${weekDay[index]}"
        }


    }

}
