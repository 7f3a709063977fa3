/*
 * Shows one appointment slot, either an empty "add" placeholder or a bound user with a name and a
 * check circle, and reports taps to a host through AppointmentItemCallback. The host sets the
 * callback, calls bindData to attach a user and slot index, and calls changeSelectState to toggle
 * selection. changeSelectState picks one of four visual states from whether a user is attached and
 * whether the slot is selected. Taps on the add view or the circle are forwarded only while the
 * slot is not selected.
 */
package com.gc.client.main.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.gc.client.R
import com.gc.client.mine.entity.UserEntity

class AppointmentItemView(
    context: Context,
    attributeSet: AttributeSet
) : RelativeLayout(context, attributeSet), View.OnClickListener {
    /**
     * The four STATE_ values name the visual layouts applied by changeState, and state records the
     * last one applied.
     */
    companion object {
        private const val STATE_NONE = 0

        private const val STATE_ADD = 1

        private const val STATE_USER = 2

        private const val STATE_USER_SHOW = 3

        private const val TAG = "AppointmentItemView";
    }

    private val addView: View

    private val circleImg: ImageView

    private val nameText: TextView

    private var state = STATE_NONE

    /**
     * Set only by changeSelectState; while true, taps on the add view and the circle are
     * swallowed.
     */
    private var selectState = false

    private var callback: AppointmentItemCallback? = null

    var userEntity: UserEntity? = null

    var itemIndex = 0

    interface AppointmentItemCallback {
        fun onAppointmentItemClick(index: Int, item: AppointmentItemView)
    }

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_view_appointment_item, this, true)
        addView = findViewById(R.id.appointment_item_add)
        circleImg = findViewById(R.id.appointment_item_circle)
        nameText = findViewById(R.id.appointment_item_name)
        // The add view uses a lambda while the circle goes through onClick, but both apply the
        // same selection guard and pass itemIndex and this view.
        addView.setOnClickListener {
            if (!selectState) {
                callback?.onAppointmentItemClick(itemIndex, this)
            }
        }
        circleImg.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v == null) return
        when (v.id) {
            R.id.appointment_item_circle -> {
                if (!selectState) {
                    callback?.onAppointmentItemClick(itemIndex, this)
                }
            }
        }
    }

    /**
     * A null entity leaves userEntity, the name and the visual state as they were and only updates
     * itemIndex; a non-null one forces STATE_USER with the unchecked circle, whatever selectState
     * currently is.
     */
    fun bindData(entity: UserEntity?, index : Int) {
        if (entity != null) {
            userEntity = entity
            nameText.text = entity.name
            changeState(STATE_USER)
        }
        itemIndex = index
    }

    private fun changeState(state: Int) {
        when (state) {
            STATE_ADD -> {
                addView.visibility = View.INVISIBLE
                nameText.visibility = View.INVISIBLE
                circleImg.visibility = View.VISIBLE
                circleImg.setImageResource(R.drawable.ic_circle_checked)
            }
            STATE_USER -> {
                addView.visibility = View.INVISIBLE
                nameText.visibility = View.VISIBLE
                circleImg.visibility = View.VISIBLE
                circleImg.setImageResource(R.drawable.ic_circle_uncheck)
            }
            STATE_USER_SHOW -> {
                addView.visibility = View.INVISIBLE
                nameText.visibility = View.VISIBLE
                circleImg.visibility = View.VISIBLE
                circleImg.setImageResource(R.drawable.ic_circle_checked)
            }
            // The circle image is left as it was here because the circle itself is hidden.
            STATE_NONE -> {
                addView.visibility = View.VISIBLE
                nameText.visibility = View.INVISIBLE
                circleImg.visibility = View.INVISIBLE
            }
        }
        this.state = state
    }

    fun changeSelectState(select: Boolean) {
        selectState = select
        // Example: with no user, select=true gives STATE_ADD, so only a checked circle shows; with
        // a user, select=false gives STATE_USER, so the name and an unchecked circle show.
        if (userEntity == null) {
            if (select) {
                changeState(STATE_ADD)
            } else {
                changeState(STATE_NONE)
            }
        } else {
            if (select) {
                changeState(STATE_USER_SHOW)
            } else {
                changeState(STATE_USER)
            }
        }
    }

    fun setCallback(callback: AppointmentItemCallback) {
        this.callback = callback
    }
}
