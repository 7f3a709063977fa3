/*
 * Builds a title bar by inflating a fixed layout into this RelativeLayout, taking title and
 * operation text from XML attributes, and wiring the back button. Callers adjust it afterwards:
 * setTitle and setOperate change text only, while showOptText and showOptImg also make a view
 * visible and attach a click listener. The back button calls backClickListener if one is set,
 * otherwise it finishes the hosting Activity.
 */
package com.gc.client.common

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.gc.client.R

/**
 * 顶部view
 */
class TopView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    private lateinit var mContext: Context

    private lateinit var backView: View
    private lateinit var title: TextView
    private lateinit var optText: TextView
    private lateinit var optImgView: View
    private lateinit var optImg: ImageView

    private var optImgClickListener: OnClickListener? = null
    private var backClickListener: OnBackClickListener? = null
    private var operateClickListener: OnOperateClickListener? = null

    interface OnBackClickListener {
        fun backClick()
    }

    interface OnOperateClickListener {
        fun operateClick()
    }

    init {
        initValues(context, attrs)
    }

    private fun initValues(context: Context, attrs: AttributeSet) {
        mContext = context

        //initView
        LayoutInflater.from(context).inflate(R.layout.layout_view_top, this, true)
        backView = findViewById(R.id.top_back_view)
        title = findViewById(R.id.topViewTitle)
        optText = findViewById(R.id.topViewOperate)
        optImgView = findViewById(R.id.top_opt_img_view)
        optImg = findViewById(R.id.top_opt_img)

        //get
        val ta = context.obtainStyledAttributes(attrs, R.styleable.topView)
        // -1 means the attribute was absent; text is set only when a resource id was given, so
        // otherwise the inflated layout's own text stays.
        val titleId = ta.getResourceId(R.styleable.topView_topTitle, -1)
        if (titleId != -1) {
            title.text = resources.getString(titleId)
        }
        val operateId = ta.getResourceId(R.styleable.topView_topOperate, -1)
        if (operateId != -1) {
            optText.text = resources.getString(operateId)
        }

        // The TypedArray is recycled once both ids are read and must not be used after this.
        ta.recycle()
        backView.setOnClickListener {
            if (backClickListener != null) {
                backClickListener!!.backClick()
            } else {
                // With no listener, back closes the screen only when the context is an Activity;
                // in any other context the tap does nothing.
                if (mContext is Activity) {
                    (mContext as Activity).finish()
                }
            }
        }
    }

    /**
     * 设置标题
     */
    fun setTitle(text: String?) {
        title.text = text
    }

    /**
     * 设置操作文字
     */
    fun setOperate(text: String?) {
        optText.text = text
    }

    /**
     * 添加操作图标
     */
    fun showOptImg(@DrawableRes imgResId: Int, clickListener: OnClickListener?) {
        // The container view, not the ImageView, is shown and gets the click, so the whole
        // container area is tappable; a null listener clears any earlier one.
        optImgView.visibility = View.VISIBLE
        optImg.setImageResource(imgResId)
        optImgView.setOnClickListener(clickListener)
    }

    /**
     * 显示文字按钮
     */
    fun showOptText(text: String?, clickListener: OnClickListener?) {
        optText.text = text
        optText.visibility = View.VISIBLE

        optText.setOnClickListener(clickListener)
    }
}
