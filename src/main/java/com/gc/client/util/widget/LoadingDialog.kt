/*
 * Shows a spinner dialog with an animated image and a message while work is in progress.
 * showLoadingDialog builds a fresh Dialog whenever none is showing, and dismissLoadingDialog
 * closes the one built most recently.
 */
package com.gc.client.util.widget

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.gc.client.R

class LoadingDialog(private val mContext: Context) {
    private var loadingDialog: Dialog? = null

     fun showLoadingDialog(text:String = "Loading...") {
         // If a dialog is already visible, the call is ignored and the new text is not applied.
         if (loadingDialog != null && loadingDialog!!.isShowing) return
        val view: View = View.inflate(mContext, R.layout.layout_dialog_loading, null)
        val spinnerImageView = view.findViewById<ImageView>(R.id.spinnerImageView)
        val loadText = view.findViewById<TextView>(R.id.dialog_loading_text)
        loadText.text = text
        val drawable = spinnerImageView.drawable
        //开始动画
        (drawable as AnimationDrawable).start()
        loadingDialog = Dialog(mContext, R.style.dialog_loading)
        loadingDialog!!.setContentView(view)
        loadingDialog!!.window?.setGravity(Gravity.CENTER)
        loadingDialog!!.setCanceledOnTouchOutside(false)// 点击外部不可取消dialog
        // The back key can still close the dialog without dismissLoadingDialog being called; the
        // next show then builds a new one.
        loadingDialog!!.setCancelable(true)
        loadingDialog!!.show()
    }

     fun dismissLoadingDialog() {
         // Does nothing before the first show or once the dialog has already been closed.
         if (loadingDialog != null) {
             if (loadingDialog!!.isShowing) {
                 loadingDialog!!.dismiss()
             }
         }
    }
}
