/*
 * A modal dialog that offers an app update: it shows a title, the release notes as text and as
 * HTML in a WebView, and downloads an APK when the confirm text is tapped. The download callbacks
 * post their UI changes through a handler to the thread that built the dialog, and the downloading
 * flag stops a second tap from starting another download. On success the downloaded file is passed
 * to the system package installer.
 */
package com.gc.client.util.widget

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.gc.client.R
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.DownloadCallback

import java.io.File

class UpgradeDialog(context: Context, val title: String, val content: String, private val url: String)
    : Dialog(context, R.style.dialog_info) {

    /**
     * Set on the first tap and cleared by either onFailure or onSuccess, so only one download runs
     * at a time.
     */
    private var downloading = false

    /**
     * Bound to the looper of the thread that constructs the dialog, and throws if that thread has
     * none; callback UI work is posted here.
     */
    private val mHandler = Handler(Looper.myLooper()!!)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e(TAG, "onCreate: ")
        val contentView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_upgrade, null)
        val displayMetrics = context.resources.displayMetrics
        // The screen width minus 40dp, e.g. 1080px at density 3 gives 1080 - 120 = 960px.
        val minimumWidth = (displayMetrics.widthPixels - 40 * displayMetrics.density).toInt()
        contentView.minimumWidth = minimumWidth
        setContentView(contentView)
        window?.setGravity(Gravity.CENTER)
        // The view is inflated with a null parent, so its layoutParams are only set by
        // setContentView; this line must stay after that call.
        contentView.layoutParams.width = minimumWidth

        titleText = contentView.findViewById(R.id.dialog_upgrade_title)
        contentText = contentView.findViewById(R.id.dialog_upgrade_content)
        upgradeText = contentView.findViewById(R.id.dialog_upgrade_ensure)
        webView = contentView.findViewById(R.id.dialog_upgrade_web_view)
        webViewWrapView = contentView.findViewById(R.id.dialog_upgrade_wrap_view)

        titleText.text = title
        contentText.text = content
        setCanceledOnTouchOutside(false)
        upgradeText.setOnClickListener {

            if (downloading) return@setOnClickListener
            downloading = true
            download()
        }
        // Swallow the back key so the dialog can't be dismissed
        setOnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_BACK && event != null && event.repeatCount == 0
        }
        // Caps the WebView area at two fifths of the screen height, e.g. 800px on a 2000px screen.
        webViewWrapView.layoutParams.height = 2 * displayMetrics.heightPixels / 5
        // The same content string is shown here as HTML, with no base URL.
        webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null)

    }

    private lateinit var titleText: TextView
    private lateinit var contentText: TextView
    private lateinit var upgradeText: TextView

    private lateinit var webView:WebView

    private lateinit var webViewWrapView:View

    private fun download() {
        val externalCacheDir = context.externalCacheDir
        // A timestamped name means each download writes a new file.
        val file = File(externalCacheDir, "${System.currentTimeMillis()}.apk")
        ApiUtils.download(url, file.absolutePath, object : DownloadCallback {
            override fun onFailure(msg: String) {
                mHandler.post {
                    upgradeText.setText(R.string.upgrade)
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    downloading = false
                }
            }

            override fun onSuccess(path: String) {
                // Only the UI reset is posted; the installer intent below is built and started on
                // the callback's own thread.
                mHandler.post {
                    upgradeText.setText(R.string.upgrade)
                    downloading = false
                }
                Log.e(TAG, "onSuccess: do upgrade")
                val file = File(path)
                val intent = Intent(Intent.ACTION_VIEW)
                // Needed to start an activity from a dialog's Context, which may not be an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    val apkUri = FileProvider.getUriForFile(context, "com.gc.client.fileprovider", file)
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
                } else intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                context.startActivity(intent)
            }

            override fun onProgress(progress: Int) {
                mHandler.post {
                    // Shows the reported progress as a percentage in the confirm button's label.
                    upgradeText.text = "下载中($progress%)"
                }
            }

        })
    }

    companion object {
        private const val TAG = "InfoDialog"
    }
}
