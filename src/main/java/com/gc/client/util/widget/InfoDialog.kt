/*
 * Shows a centered dialog with a title, plain-text content and one or two buttons, all set up once
 * in onCreate from the constructor values. It has the same structure as the HTML dialog, but puts
 * the content in a TextView and declares its own callback interface of the same shape. Each click
 * dismisses the dialog first and then calls the optional callback, which is read at click time.
 */
package com.gc.client.util.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.gc.client.R

/**
 * ensureTitle and cancelTitle are read only in onCreate, so changing them after the first show
 * leaves the buttons unchanged.
 */
class InfoDialog(context: Context, val title: String, val content: String, var ensureTitle: String? = null,
                 var cancelTitle: String? = null,
                 var callback: InfoDialogCallback? = null) : Dialog(context, R.style.dialog_info) {

    private lateinit var ensureText: TextView
    private lateinit var cancelText: TextView
    private lateinit var titleText: TextView
    private lateinit var contentText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e(TAG, "onCreate: ")
        val view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_info, null)
        val dm = context.resources.displayMetrics
        //设置dialog的最小宽度为屏幕宽度减去 40dp
        view.minimumWidth = (dm.widthPixels - 40 * dm.density).toInt()
        setContentView(view)
        window?.setGravity(Gravity.CENTER)
        titleText = view.findViewById(R.id.dialog_info_title)
        contentText = view.findViewById(R.id.dialog_info_content)
        ensureText = view.findViewById(R.id.dialog_info_ensure)
        cancelText = view.findViewById(R.id.dialog_info_cancel)
        ensureText.setOnClickListener {
            dismiss()
            callback?.ensureClick()
        }
        cancelText.setOnClickListener {
            dismiss()
            callback?.cancelClick()
        }
        titleText.text = title
        contentText.text = content
        // A null cancelTitle leaves a single button; an empty string still shows the button, only
        // with no label.
        if (cancelTitle == null) {
            cancelText.visibility = View.GONE
        } else {
            cancelText.visibility = View.VISIBLE
            cancelText.text = cancelTitle
        }
        // With no ensureTitle, the confirm button reads R.string.close, so a one-button dialog
        // works as a plain notice.
        if (ensureTitle != null) {
            ensureText.text = ensureTitle
        } else {
            ensureText.setText(R.string.close)
        }
    }

    interface InfoDialogCallback {
        fun ensureClick();
        fun cancelClick();
    }

    companion object {
        private const val TAG = "InfoDialog"
    }
}
