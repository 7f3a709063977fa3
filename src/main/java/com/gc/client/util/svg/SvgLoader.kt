/*
 * Fetches an SVG over HTTP on OkHttp's thread, parses it and renders it to a Picture. The result
 * is then posted to the main thread and set on the ImageView. Every failure along the way returns
 * silently and leaves the view's current image as it is.
 */
package com.gc.client.util.svg

import android.content.Context
import android.graphics.drawable.PictureDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGParseException
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 加载网络 svg 图片（科室、服务图标）
 */
object SvgLoader {
    private val client = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun loadSvg(context: Context, url: String, imageView: ImageView) {
        // A URL that HttpUrl cannot parse ends the call before any request is made.
        val httpUrl = HttpUrl.parse(url) ?: return
        client.newCall(Request.Builder().url(httpUrl).build()).enqueue(object : Callback {
            // Network errors are ignored, so the view keeps whatever it showed before.
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                // A missing body, or an SVGParseException, makes the whole expression null and
                // returns. use closes the body in either case.
                val svg = try {
                    response.body()?.use { SVG.getFromInputStream(it.byteStream()) }
                } catch (e: SVGParseException) {
                    null
                } ?: return
                // Rendering happens here on the network thread, so the main thread only attaches
                // the finished drawable.
                val drawable = PictureDrawable(svg.renderToPicture())
                // Views may only be changed on the main thread, hence the post.
                mainHandler.post {
                    // PictureDrawable 只能软件绘制
                    imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    imageView.setImageDrawable(drawable)
                }
            }
        })
    }
}
