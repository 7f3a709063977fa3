/*
 * Plays video full screen with the shared player held in ConstantHelper.player. Each onResume
 * attaches that player to the view and starts playback, and onPause pauses it, so playback runs
 * only while the screen is in front. The view's callbacks show or hide the back control and close
 * the screen on expand.
 */
package com.gc.client.main.ui

import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.gc.client.R
import com.gc.client.mine.widget.VideoPlayView
import com.gc.client.util.ConstantHelper
import com.gc.client.util.UIUtils

class FullVideoActivity : AppCompatActivity(), VideoPlayView.VideoPlayViewCallback {

    private lateinit var playView: VideoPlayView
    private  lateinit var  backView : View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Title and fullscreen settings are applied before setContentView, because window features
        // must be requested before content is added.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)


        UIUtils.transparencyBar(this)
        setContentView(R.layout.activity_full_video)
        window.navigationBarColor = resources.getColor(R.color.common_bg)
        playView = findViewById(R.id.full_video_play_view)
        backView = findViewById(R.id.full_video_back_view)
        playView.setCallback(this)
    }

    fun click(v : View){
        when(v.id){
            R.id.full_video_back_view -> {
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-attached on every resume, so the view uses whatever player ConstantHelper holds at
        // that moment.
        playView.initWithPlayer(ConstantHelper.player)
        playView.play()
    }

    override fun onPause() {
        super.onPause()
        playView.pause()
    }

    override fun onOptViewChange(show: Boolean) {
        if (show){
            backView.visibility = View.VISIBLE
        }else{
            backView.visibility = View.GONE
        }
    }

    override fun onExpandClick() {
       finish()
    }
}
