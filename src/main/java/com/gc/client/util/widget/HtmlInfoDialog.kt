/*
 * Shows a centered confirmation dialog whose body is a WebView, filled either from an app asset
 * file or from an inline HTML string. All views are set up once in onCreate from the constructor
 * values, so the titles and isText only take effect if set before the dialog is first shown. The
 * callback is read at click time, so it can still be swapped later. Each button dismisses the
 * dialog first and then calls the optional InfoDialogCallback.
 */
package com.gc.client.util.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.gc.client.R

/**
 * htmlName is a path relative to the assets folder when isText is false, and the HTML markup
 * itself when isText is true.
 */
class HtmlInfoDialog(context: Context, val title: String, private val htmlName: String, var ensureTitle: String? = null,
                     var cancelTitle: String? = null, var isText: Boolean = false,
                     var callback: InfoDialogCallback? = null) : Dialog(context, R.style.dialog_info) {

    private lateinit var ensureText: TextView
    private lateinit var cancelText: TextView
    private lateinit var titleText: TextView
    private lateinit var webView: WebView
    private lateinit var webViewWrapView:View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e(TAG, "onCreate: ")
        val view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_html_info, null)
        val dm = context.resources.displayMetrics
        //设置dialog的最小宽度为屏幕宽度减去 40dp
        view.minimumWidth = (dm.widthPixels - 40 * dm.density).toInt()
        setContentView(view)
        window?.setGravity(Gravity.CENTER)
        titleText = view.findViewById(R.id.dialog_html_info_title)
        ensureText = view.findViewById(R.id.dialog_html_info_ensure)
        cancelText = view.findViewById(R.id.dialog_html_info_cancel)
        webView = view.findViewById(R.id.dialog_html_info_web_view)
        webViewWrapView = view.findViewById(R.id.dialog_html_info_wrap_view)
        // Dismissing before the callback means any dialog the callback opens appears after this
        // one has closed.
        ensureText.setOnClickListener {
            dismiss()
            callback?.ensureClick()
        }
        cancelText.setOnClickListener {
            dismiss()
            callback?.cancelClick()
        }
        titleText.text = title
        if (cancelTitle == null) {
            cancelText.visibility = View.GONE
        } else {
            cancelText.visibility = View.VISIBLE
            cancelText.text = cancelTitle
        }
        if (ensureTitle != null) {
            ensureText.text = ensureTitle
        } else {
            ensureText.setText(R.string.close)
        }

        // The web area is fixed at half the screen height, for example 960 pixels on a 1920-pixel
        // screen, whatever the page length.
        webViewWrapView.layoutParams.height = dm.heightPixels/2

        if(isText){
            // With a null base URL, relative links or image paths in the markup have nothing to
            // resolve against.
            webView.loadDataWithBaseURL(null,htmlName,"text/html","utf-8",null)
        }else{
            val url = String.format("file:///android_asset/%s",htmlName)
            webView.loadUrl(url)
        }
    }

    /**
     * cancelClick can only fire when a non-null cancelTitle made the cancel button visible.
     */
    interface InfoDialogCallback {
        fun ensureClick();
        fun cancelClick();
    }

    companion object {
        private const val TAG = "InfoDialog"
    }
}
