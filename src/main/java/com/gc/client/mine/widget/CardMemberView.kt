/*
 * Shows one member's name and masked ID number with a tappable check mark, and passes taps to the
 * callback instead of selecting itself. A tap while selected clears the mark and calls
 * onMemberCancel. A tap while unselected only calls onMemberSelect, so the mark appears only after
 * the host calls setCheckState.
 */
package com.gc.client.mine.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.gc.client.R
import com.gc.client.mine.entity.UserEntity

class CardMemberView(context: Context, callback: CardMemberViewCallback, userInfo: UserEntity) : LinearLayout(context) {

    interface CardMemberViewCallback {
        fun onMemberSelect(userInfo: UserEntity)

        fun onMemberCancel()
    }

    private var nameText: TextView
    private var idNumberText: TextView
    private var checkView: View
    private var checkImg: ImageView
    private val userInfo: UserEntity

    private var selectState = false

    init {
        this.userInfo = userInfo
        LayoutInflater.from(context).inflate(R.layout.layout_card_member_item, this, true)
        nameText = findViewById(R.id.card_member_name)
        idNumberText = findViewById(R.id.card_member_id_number)
        checkImg = findViewById(R.id.card_member_check_img)
        checkView = findViewById(R.id.card_member_check_view)
        nameText.text = userInfo.name
        idNumberText.text = userInfo.idNumberHidden
        // selectState changes only here, on cancel, and in setCheckState, so a select tap leaves
        // it false until the host responds.
        checkView.setOnClickListener {
            if (selectState) {
                selectState = false
                checkImg.setImageResource(R.drawable.ic_circle_uncheck)
                callback.onMemberCancel()
            } else {
                callback.onMemberSelect(userInfo)
            }
        }
    }

    fun setCheckState(userInfo: UserEntity) {
        // The members are compared with equals, and any other member unchecks this row, so the
        // host can call this on every row with the chosen member to keep a single mark.
        if (userInfo == this.userInfo) {
            selectState = true
            checkImg.setImageResource(R.drawable.ic_circle_checked)
        } else {
            selectState = false
            checkImg.setImageResource(R.drawable.ic_circle_uncheck)
        }
    }
}
