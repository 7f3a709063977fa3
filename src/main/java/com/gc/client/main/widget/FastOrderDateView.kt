/*
 * Builds a row of one or two selectable date items for fast ordering, inflated from a shared item
 * layout, with each item showing its entity's dateStr. Tapping an unchecked item only reports that
 * entity through FastOrderDateCallback.dateSelect; its check mark appears only once the owner
 * calls updateCheckState with that entity. Tapping a checked item hides its mark, clears its flag
 * and reports dateCancel. When no second entity is given, the second item is hidden.
 */
package com.gc.client.main.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.gc.client.R
import com.gc.client.entity.ScheduleEntity

/**
 * 快速下单-日期选择view
 */
class FastOrderDateView(context: Context, firstEntity: ScheduleEntity, secondEntity: ScheduleEntity? = null, callback: FastOrderDateCallback) :
    LinearLayout(context) {

    /**
     * The flags track whether each check image is shown: updateCheckState sets them, and a tap on
     * a checked item clears them.
     */
    private var firstCheckState: Boolean = false
    private var secondCheckState: Boolean = false

    /**
     * These are public, unlike in the time view, so the owner can read which entities this row
     * holds, for example to find the row that should show a selection.
     */
    val firstEntity: ScheduleEntity = firstEntity
    val secondEntity: ScheduleEntity? = secondEntity

    private val firstCheckView: View
    private val firstCheckImg: ImageView
    private val firstContentText: TextView

    private val secondCheckView: View
    private val secondCheckImg: ImageView
    private val secondContentText: TextView
    private val secondView: View


    init {
        LayoutInflater.from(context).inflate(
            R.layout.layout_order_fast_item, this,
            true
        )
        firstCheckView = findViewById(R.id.fast_order_check_view_first)
        firstCheckImg = findViewById(R.id.fast_order_check_img_first)
        firstContentText = findViewById(R.id.fast_order_content_text_first)

        secondCheckView = findViewById(R.id.fast_order_check_view_second)
        secondCheckImg = findViewById(R.id.fast_order_check_img_second)
        secondContentText = findViewById(R.id.fast_order_content_text_second)
        secondView = findViewById(R.id.fast_order_second_view)

        firstContentText.text = firstEntity.dateStr

        firstCheckView.setOnClickListener {
            // The flag and image are not changed here, so a tap on an unchecked date shows no mark
            // until the owner answers with updateCheckState.
            if (!firstCheckState) {
                callback.dateSelect(firstEntity)
            } else {
                firstCheckImg.visibility = View.GONE

                callback.dateCancel()
                firstCheckState = false

            }
        }

        if (secondEntity == null) {
            secondView.visibility = View.GONE
        } else {
            secondView.visibility = View.VISIBLE
            secondContentText.text = secondEntity.dateStr
            secondCheckView.setOnClickListener {
                if (!secondCheckState) {
                    callback.dateSelect(secondEntity)
                } else {
                    secondCheckImg.visibility = View.GONE

                    callback.dateCancel()
                    secondCheckState = false

                }
            }
        }
    }

    /**
     * Each item is checked exactly when entity == its own entity and is cleared otherwise, so null
     * clears both items. When both entities are equal, both items become checked. When there is no
     * second entity, the second item's state is left as it is.
     */
    fun updateCheckState(entity: ScheduleEntity?) {
        if (entity == firstEntity) {
            firstCheckState = true
            firstCheckImg.visibility = View.VISIBLE
        } else {
            firstCheckState = false
            firstCheckImg.visibility = View.GONE
        }

        if (secondEntity != null) {
            if (entity == secondEntity) {
                secondCheckState = true
                secondCheckImg.visibility = View.VISIBLE
            } else {
                secondCheckState = false
                secondCheckImg.visibility = View.GONE
            }
        }
    }

    interface FastOrderDateCallback {
        fun dateSelect(entity: ScheduleEntity)
        fun dateCancel()
    }
}
