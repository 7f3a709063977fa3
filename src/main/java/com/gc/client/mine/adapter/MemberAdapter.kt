/*
 * Builds a member-management list made of a header with an input form for adding a member, one row
 * per existing member, and a footer with a protocol link. Positions run header at 0, members at
 * 1..n and footer at n+1, and getItemViewType, onBindViewHolder and getItemCount all depend on
 * that layout. refreshMemberList replaces the data and rebinds every row, which lets the header
 * hide its form once five members exist. The header validates the form and asks for confirmation
 * in an InfoDialog before it reports the new member through MemberAddCallback; clearMemberInfo
 * empties the form afterwards.
 */
package com.gc.client.mine.adapter

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.gc.client.R
import com.gc.client.mine.entity.UserEntity
import com.gc.client.util.CommonUtils
import com.gc.client.util.widget.InfoDialog

class MemberAdapter(val callback: MemberAddCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
        const val TYPE_FOOTER = 2
    }

    /**
     * The member at index i is shown at adapter position i + 1.
     */
    private val memberList = ArrayList<UserEntity>()

    /**
     * Kept as a single instance so clearMemberInfo can reach its input fields.
     */
    private var headerHolder: HeaderHolder? = null

    /**
     * The header holder is reused once built, while item and footer holders are created fresh on
     * each call; any type other than header or item gets the footer layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when(viewType) {
            TYPE_HEADER -> {
                if (null == headerHolder) {
                    val inflater = LayoutInflater.from(parent.context)
                    val view = inflater.inflate(R.layout.layout_member_header, parent, false)
                    headerHolder = HeaderHolder(view, callback)
                    return headerHolder!!
                }
                return headerHolder!!
            }
            TYPE_ITEM -> {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.layout_member_item, parent, false)
                return ItemHolder(view)
            }
            else -> {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.layout_member_bottom, parent, false)
                return BottomHolder(view, callback)
            }
        }
    }

    /**
     * Picks the holder by position in the same way as getItemViewType, so each cast matches the
     * holder created for that type. With 3 members, position 0 is the header, positions 1-3 show
     * memberList[0..2] and position 4 is the footer.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            (holder as HeaderHolder).bindData(memberList.size)
        } else if (position == memberList.size + 1) {
            (holder as BottomHolder).bindData(memberList.size)
        } else {
            (holder as ItemHolder).bindData(memberList[position - 1])
        }
    }

    override fun getItemCount(): Int {
        // Header plus footer, so an empty list still gives two rows.
        return memberList.size + 2
    }

    override fun getItemViewType(position: Int): Int {
        return when(position) {
            0 -> TYPE_HEADER
            // With an empty list the footer is at position 1, right after the header.
            memberList.size + 1 -> TYPE_FOOTER
            else -> TYPE_ITEM
        }
    }

    /**
     * The items are copied into memberList, so later changes to the caller's list do not reach the
     * adapter until the next refresh.
     */
    fun refreshMemberList(list: List<UserEntity>) {
        memberList.clear()
        memberList.addAll(list)
        notifyDataSetChanged()
    }

    fun clearMemberInfo() {
        // Does nothing if the header has not been created yet.
        if (null != headerHolder) {
            headerHolder!!.clearData()
        }
    }

    class HeaderHolder(itemView: View, val callback: MemberAddCallback) : RecyclerView.ViewHolder(itemView) {

        private val nameEdit: EditText = itemView.findViewById(R.id.member_header_name_edit)
        private val idEdit: EditText = itemView.findViewById(R.id.member_header_id_edit)
        private val phoneEdit: EditText = itemView.findViewById(R.id.member_header_phone_edit)
        private val typeText: TextView = itemView.findViewById(R.id.member_header_card_text)
        private val titleText: TextView = itemView.findViewById(R.id.member_header_title_text)
        private val inputView: View = itemView.findViewById(R.id.member_header_input_view)
        private val lineView: View = itemView.findViewById(R.id.member_header_line_view)
        private val addText: TextView = itemView.findViewById(R.id.member_header_add)
        /**
         * Sent with a new member and used to validate the number; it starts as CARD_ID and only
         * the type picker changes it.
         */
        var cardType = UserEntity.CARD_ID

        init {
            typeText.setOnClickListener {
                val builder = AlertDialog.Builder(itemView.context)
                builder.setTitle("请选择证件类型")
                // Choice index 0, 1 and 2 maps to CARD_ID, CARD_OFFICER and CARD_PASSPORT, and the
                // label is then refreshed from UserEntity.getCardType.
                builder.setItems(arrayOf("身份证", "军官证", "护照")) { _, which ->
                    when (which) {
                        0 -> cardType = UserEntity.CARD_ID
                        1 -> cardType = UserEntity.CARD_OFFICER
                        2 -> cardType = UserEntity.CARD_PASSPORT
                    }
                    typeText.text = UserEntity.getCardType(cardType)
                }
                builder.show()
            }
            addText.setOnClickListener {
                // Checks run in order and stop at the first failure. A name under 2 characters or
                // a phone under 11 characters returns silently, while an ID number under 5
                // characters or one rejected by CommonUtils.cardNoCheck shows
                // register_card_no_err. For example, a two-letter name with a ten-digit phone
                // returns with no message.
                val name = nameEdit.text.toString()
                if (name.length < 2) {
                    return@setOnClickListener
                }
                val mobile = phoneEdit.text.toString()
                if (mobile.length < 11) {
                    return@setOnClickListener
                }
                val idNumber = idEdit.text.toString()
                if (idNumber.length < 5) {
                    Toast.makeText(
                        itemView.context,
                        R.string.register_card_no_err,
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }

                // 按证件类型验证证件号码
                if (!CommonUtils.cardNoCheck(idNumber, cardType)) {
                    Toast.makeText(
                        itemView.context,
                        R.string.register_card_no_err,
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }

                // The confirmation text lists the name, card type label, ID number and phone, and
                // the member is reported only if the user confirms.
                val title = itemView.context.resources.getString(R.string.member_add_ensure)
                val positive = itemView.context.resources.getString(R.string.ensure)
                val negative = itemView.context.resources.getString(R.string.cancel)
                val info = itemView.context.resources.getString(R.string.member_add_ensure_info
                    , name, UserEntity.getCardType(cardType), idNumber, mobile)
                InfoDialog(
                    itemView.context,
                    title,
                    info,
                    positive,
                    negative,
                    object : InfoDialog.InfoDialogCallback {
                        override fun ensureClick() {
                            // name, mobile and idNumber were captured when add was clicked, but
                            // cardType is read from the property at the moment of confirmation.
                            callback.onAddMemberClick(name, mobile, cardType, idNumber)
                        }

                        override fun cancelClick() {

                        }
                    }
                ).show()
            }
        }

        /**
         * count is the number of members. Below 5 the add hint and form show; at 5 or more the
         * full hint replaces them. The divider is hidden at exactly 0 or 5 and shown for 1 to 4.
         */
        fun bindData(count: Int) {
            if (count < 5) {
                titleText.setText(R.string.member_add_hint)
            } else {
                titleText.setText(R.string.member_full_hint)
            }
            if (count < 5) {
                inputView.visibility = View.VISIBLE
            } else {
                inputView.visibility = View.GONE
            }

            if (count == 0 || count == 5) {
                lineView.visibility = View.GONE
            } else {
                lineView.visibility = View.VISIBLE
            }
        }

        fun clearData() {
            // Only the text fields are emptied; cardType and its label keep the last choice.
            nameEdit.setText("")
            idEdit.setText("")
            phoneEdit.setText("")
        }
    }

    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val nameText: TextView = itemView.findViewById(R.id.member_item_patient_name)
        private val idText: TextView = itemView.findViewById(R.id.member_item_patient_id_number)
        private val typeText: TextView = itemView.findViewById(R.id.member_item_patient_card_type)
        private val phoneText: TextView = itemView.findViewById(R.id.member_item_patient_phone)

        fun bindData(member: UserEntity) {
            nameText.text = member.name
            idText.text = member.idNumberHidden
            typeText.text = member.cardType
            phoneText.text = member.mobileHidden
        }

    }

    class BottomHolder(itemView: View, val callback: MemberAddCallback) : RecyclerView.ViewHolder(itemView) {

        private val paddingView: View = itemView.findViewById(R.id.member_bottom_padding_view)
        private val infoView: View = itemView.findViewById(R.id.member_bottom_info_view)

        init {
            infoView.setOnClickListener {
                callback.showMemberProtocol()
            }
        }

        /**
         * The padding view shows only when there are no members: visible for 0 and gone for 1 or
         * more.
         */
        fun bindData(count: Int) {
            if (count > 0) {
                paddingView.visibility = View.GONE
            } else {
                paddingView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * onAddMemberClick receives values that passed the header's checks and the confirm dialog,
     * while showMemberProtocol fires from the footer's info view.
     */
    interface MemberAddCallback {

        fun onAddMemberClick(name: String, mobile: String, cardType: String, idNumber: String)

        fun showMemberProtocol()
    }
}
