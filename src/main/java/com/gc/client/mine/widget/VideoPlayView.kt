/*
 * Plays one video in an inflated layout built from an ExoPlayer view, a play/pause button, elapsed
 * and total time labels, a toggleable overlay and a VideoProgressBar. A caller must first call
 * init(path) or initWithPlayer(...); both run initView, which wires the click listeners and builds
 * the polling runnable. While playing is true, that runnable reposts itself every 500 ms on
 * mHandle. Each run copies the player's position and duration into the bar, the labels and the
 * currDuration/totalDuration fields. Dragging the bar relies on those cached fields to preview a
 * time and to seek, and release() cancels pending ticks and releases the player.
 */
package com.gc.client.mine.widget

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.gc.client.R
import com.gc.client.main.widget.VideoProgressBar
import com.gc.client.util.TimeUtils
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

class VideoPlayView constructor(context: Context, attributeSet: AttributeSet): RelativeLayout(context, attributeSet), VideoProgressBar.VideoProgressListener {

    private lateinit var playerView: PlayerView
    private lateinit var coverView: View
    private lateinit var videoProgressBar: VideoProgressBar
    private lateinit var playImg: ImageView
    private lateinit var startTime: TextView
    private lateinit var stopTime: TextView
    private lateinit var optView: View
    private lateinit var progressTime: TextView
    private lateinit var expandImg: ImageView

    /**
     * Bound to the looper of the constructing thread, and the !! throws if that thread has none.
     * All polling ticks run on this looper.
     */
    private val mHandle = Handler(Looper.myLooper()!!)
    private var showOpt = false
    /**
     * Decides whether a tick reposts itself and which way the play button toggles. It is also read
     * back after a drag to restore playback.
     */
    private var playing = false
    private var exoPlayer: ExoPlayer? = null
    private var runnable: Runnable? = null

    /**
     * Cached in milliseconds by the polling tick. Both stay 0 until the first tick, so a drag
     * before then previews and seeks to 0.
     */
    private var currDuration = 0L
    private var totalDuration = 0L

    private var callback: VideoPlayViewCallback? = null

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_video_play, this, true)
        playerView = view.findViewById(R.id.video_player_view)
        coverView = view.findViewById(R.id.video_player_cover_view)
        videoProgressBar = view.findViewById(R.id.video_progress_bar)
        playImg = view.findViewById(R.id.video_play_img)
        startTime = view.findViewById(R.id.video_start_time)
        stopTime = view.findViewById(R.id.video_total_time)
        optView = view.findViewById(R.id.video_opt_view)
        progressTime = view.findViewById(R.id.video_progress_time)
        expandImg = view.findViewById(R.id.video_expand_img)
    }

    /**
     * Must run before play(), because play() dereferences runnable with !!.
     */
    private fun initView() {
        videoProgressBar.setProgressListener(this)

        runnable = Runnable {
            exoPlayer?.let {
                if (playing) {
                    var duration = it.duration
                    var currPosition = it.currentPosition
                    // While the duration is unknown the player reports a negative value, so the
                    // tick skips every UI update but still reposts.
                    if (currPosition >= 0 && duration >= 0) {
                        if (duration != 0L) {
                            // Percent is 0 to 100, and multiplying first keeps integer precision:
                            // 30000 ms of 120000 ms gives 3000000 / 120000 = 25.
                            videoProgressBar.setProgress(((currPosition * 100) / duration).toInt())
                        }
                        totalDuration = duration
                        currDuration = currPosition
                        // TimeUtils is given whole seconds, so the millisecond values are
                        // truncated by dividing by 1000.
                        startTime.text = TimeUtils.duration2minute(currPosition / 1000)
                        stopTime.text = TimeUtils.duration2minute(duration / 1000)
                        // At the end, rewind to 0 and reset the button and bar. The repost below
                        // still runs for this tick, and the next tick stops because playing is now
                        // false.
                        if (currPosition >= duration) {
                            //播放完毕，将播放位置移动到0
                            exoPlayer?.let { player ->
                                player.playWhenReady = false
                                player.seekTo(0)
                                playing = false
                                playImg.setImageResource(R.drawable.ic_play_white)
                                videoProgressBar.setProgress(0)
                            }
                        }
                    }
                    // Only this repost keeps polling alive. pause() removes no callbacks, so one
                    // pending tick still runs and then ends the chain.
                    runnable?.let { r ->
                        mHandle.postDelayed(r, 500)
                    }
                }
            }
        }

        // A tap on the cover flips the overlay and tells the callback the new visibility.
        coverView.setOnClickListener {
            Log.e("TAG", "initView: playerView click")
            if (showOpt) {
                optView.visibility = View.GONE
                showOpt = false
            } else {
                optView.visibility = View.VISIBLE
                showOpt = true
            }
            callback?.onOptViewChange(showOpt)
        }

        playImg.setOnClickListener {
            if (playing) {
                pause()
            } else {
                play()
            }
        }

        expandImg.setOnClickListener {
            callback?.onExpandClick()
        }
    }

    fun getPlayer(): ExoPlayer? {
        return exoPlayer
    }

    /**
     * Builds a new player for a single media file fetched over HTTP. It prepares the player but
     * leaves playWhenReady false, so nothing plays until play() is called.
     */
    fun init(path: String) {
        //初始化各种参数
        initView()

        exoPlayer = SimpleExoPlayer.Builder(context, DefaultRenderersFactory(context)).build()
        playerView.player = exoPlayer
        //禁用自动显示Controller
        playerView.controllerAutoShow = false
        //不使用Controller
        playerView.useController = false
        exoPlayer?.playWhenReady = false

        val uri = Uri.parse(path)
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
        val mediaSource = ProgressiveMediaSource.Factory(httpDataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
        exoPlayer?.setMediaSource(mediaSource)
        exoPlayer?.prepare()

        playImg.setImageResource(R.drawable.ic_play_white)
    }

    /**
     * Attaches a player created elsewhere, without preparing it or changing its source. It shows
     * the pause icon, but playing stays false, so the first button tap calls play() and starts
     * polling.
     */
    fun initWithPlayer(exoPlayer: ExoPlayer?) {
        initView()
        this.exoPlayer = exoPlayer
        exoPlayer?.let {
            playerView.player = it
            playerView.controllerAutoShow = false
            playerView.useController = false
        }

        playImg.setImageResource(R.drawable.ic_pause)
    }

    /**
     * Does nothing when no player is attached. Otherwise it starts playback and schedules the
     * first tick.
     */
    fun play() {
        exoPlayer?.let {
            it.play()
            Log.e("TAG", "play: ")
            playing = true
            mHandle.postDelayed(runnable!!, 500)

            playImg.setImageResource(R.drawable.ic_pause)
        }
    }

    fun pause() {
        exoPlayer?.let {
            it.pause()
            playing = false
            playImg.setImageResource(R.drawable.ic_play_white)
        }
    }

    /**
     * Cancels pending ticks before releasing, so no tick touches a released player. A player
     * passed to initWithPlayer is released too.
     */
    fun release() {
        runnable?.let { mHandle.removeCallbacks(it) }
        exoPlayer?.release()
    }

    fun setCallback(callback: VideoPlayViewCallback) {
        this.callback = callback
    }

    /**
     * Shows the last polled position when a drag starts. It pauses the player but leaves playing
     * set, so afterProgressChange knows whether to resume.
     */
    override fun beforeProgressChange(progress: Int) {
        //更新进度时间
        progressTime.text = TimeUtils.duration2minute(currDuration / 1000)
        progressTime.visibility = View.VISIBLE
        if (playing) {
            exoPlayer?.pause()
        }
    }

    override fun onProgressChange(progress: Int) {
        // Preview time from the drag percent: 120000 ms at progress 25 gives 120000 * 25 / 100 =
        // 30000 ms, shown as 30 s.
        progressTime.text = TimeUtils.duration2minute(totalDuration * progress / 100 / 1000)
    }

    /**
     * Resumes only if playback was on before the drag, then seeks to the same percentage of the
     * cached duration.
     */
    override fun afterProgressChange(progress: Int) {
        exoPlayer?.playWhenReady = playing
        exoPlayer?.seekTo(totalDuration * progress / 100)
        progressTime.visibility = View.GONE
    }

    /**
     * Lets the host react to overlay visibility changes and to taps on the expand icon.
     */
    interface VideoPlayViewCallback {
        fun onOptViewChange(show: Boolean)
        fun onExpandClick()
    }
}
