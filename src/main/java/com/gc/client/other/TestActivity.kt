/*
 * Builds a screen that shows a long message text, a keyword text with highlighted ranges, a video
 * player and a progress bar, plus several coroutine routines and a calendar routine, most of which
 * log thread ids or dates. onCreate binds every view first, because showText and initData write
 * into those lateinit fields and would throw if run earlier. showText strips mark tags and turns
 * each tagged range into coloured spans, and initData sizes the player to the screen width. click
 * dispatches on the view id to drive playback, expand the message text or run a blocking coroutine
 * demo.
 */
package com.gc.client.other

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gc.client.R
import com.gc.client.entity.KeywordEntity
import com.gc.client.main.widget.VideoProgressBar
import com.gc.client.mine.widget.VideoPlayView
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.NetCallback
import java.util.Calendar
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class TestActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "TestActivity"
    }

    private lateinit var text: TextView
    private lateinit var scrollViewV : ScrollView
    private var preScrollX = 0
    private lateinit var msgText: TextView
    private lateinit var coverText: TextView
    private lateinit var videoProgressBar: VideoProgressBar
    private lateinit var playerView: VideoPlayView
    /**
     * Bound to the looper of the constructing thread; the non-null assertion throws if that thread
     * has no looper.
     */
    private val mHandler = Handler(Looper.myLooper()!!)
    private var runnable : Runnable ?= null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        text = findViewById(R.id.test_text)
        scrollViewV = findViewById(R.id.test_scroll_view_v)
        msgText = findViewById(R.id.test_msg_text)
        coverText = findViewById(R.id.test_cover_text)
        videoProgressBar = findViewById(R.id.video_progress_bar)
        playerView = findViewById(R.id.test_player_view)
        showText()
        initListener()
        initData()


        // Each stage of a progress change is only logged with the progress value it reports.
        videoProgressBar.setProgressListener(object : VideoProgressBar.VideoProgressListener {
            override fun beforeProgressChange(progress: Int) {
                Log.e(TAG,"beforeProgressChange: progress = $progress")
            }

            override fun onProgressChange(progress: Int) {
                Log.e(TAG,"onProgressChange: progress = $progress")
            }

            override fun afterProgressChange(progress: Int) {
                Log.e(TAG,"afterProgressChange: progress = $progress")
            }

        })
    }

    fun initData() {
        ApiUtils.getAppointments(object : NetCallback<CommonResult> {
            override fun onSuccess(t: CommonResult) {

            }

            override fun onFailure(msg: String) {

            }
        })
        // Long text shown beneath coverText; tapping coverText in click hides the cover and lifts
        // msgText to 100 lines.
        msgText.text = "你不可为任何非法或本协议禁止的目的使用本站点，不得利用本站点及其内容侵犯其他组织或个人的合法权益。你不可使用任何形式的装置、程序、算法或者任何相同或相似的手动程序，访问、获取、复制或监测本站点任何部分或任何内容，亦不可通过任何非本站点提供的方式访问、获取、复制本站点的任何资料、文件或信息。你不可试图通过非法侵入、破解密码或任何其他非法方式，未经授权访问本站点的任何内容或使用本站点的任何服务。你不可追踪、反向查找、破解、破译本站点的任何用户的信息，包括但不限于任何非你所有的账户。你不可违反本站点或链接至本站点的任何网络安全机制或认证措施，\n不可探测、扫描或者测试本站点或连接至本站点的任何网络弱点，"

        playerView.init("https://assets.video-host.example/service/2019/0905/145751zx.mp4")
        // 调整视频宽高，以适应不同设备的分辨率
        val widthPixels = resources.displayMetrics.widthPixels
        // Keeps a 1280x720 aspect ratio at full screen width: 1080 px wide gives 1080*720/1280 =
        // 607.5, truncated to 607 px high.
        val height = (widthPixels * 720 * 1.0f / 1280).toInt()
        val layoutParams = playerView.layoutParams
        layoutParams.width = widthPixels
        layoutParams.height = height
    }

    fun click(v: View) {
        when(v.id) {
            R.id.test_btn -> {
                Log.e(TAG, "click: main enter")
                // runBlocking holds the calling thread until the async result arrives about 5 x
                // 500 ms = 2.5 s later, so main exit is logged only after ret2 = 1.
                runBlocking {
                    val ret = GlobalScope.async {
                        return@async asyncTest1()
                    }
                    Log.e(TAG, "click: ret2 = ${ret.await()}")
                }
                Log.e(TAG, "click: main exit")
            }
            R.id.test_btn2 -> {
                Log.e(TAG, "click: test_btn2")
            }
            R.id.test_cover_text -> {
                coverText.visibility = View.GONE
                // Lets the message text grow past its layout line limit once the cover is gone.
                msgText.maxLines = 100
            }
            R.id.play -> {
                playerView.play()
            }
            R.id.pause -> {
                playerView.pause()
            }
        }
    }

    private fun ioTest() {
        GlobalScope.launch(Dispatchers.IO) {
            // Starts a Main-dispatcher async from inside an IO coroutine; its body is empty and
            // its result is not awaited.
            GlobalScope.async(Dispatchers.Main) {

            }
        }
    }

    /**
     * Returns 100 at once; the launched coroutine's one-second delay runs on its own and is not
     * waited for.
     */
    private fun suspendTest(): Int {
        GlobalScope.launch {
            delay(1000)
        }
        return 100
    }

    private fun coroutineWithContext() {
        val mainLooper = Looper.getMainLooper()
        Log.e(TAG,"coroutineWithContext: main looper id = ${mainLooper.thread.id}")
        Log.e(TAG,"coroutineWithContext: main threadId = ${Thread.currentThread().id}")
        // launch with no dispatcher runs on Dispatchers.Default, so the first log shows a worker
        // thread id; withContext then suspends it, runs the delay on the main thread and resumes
        // with 1.
        GlobalScope.launch {
            Log.e(TAG, "coroutineWithContext 当前线程id：${Thread.currentThread().id}")
            val ret = withContext(Dispatchers.Main)  {
                delay(1000)
                Log.e(TAG, "coroutineWithContext: inner threadId = ${Thread.currentThread().id}")
                return@withContext 1
            }
            Log.e(TAG,"coroutineWithContext:ret = $ret")
        }
    }

    private fun coroutineTest() {
        Log.e(TAG, "coroutineTest: enter")
        // Timeline: ioOpt takes about 300 ms, then both asyncs run concurrently; asyncTest2 ends
        // near 3 x 400 = 1200 ms and asyncTest1 near 2500 ms, so awaiting ret2 first adds no wait
        // and ret3 = 1 + 2 = 3.
        GlobalScope.launch {
            ioOpt()
            Log.e(TAG, "当前线程id：${Thread.currentThread().id}")
            val ret1 = GlobalScope.async { asyncTest1() }
            val ret2 = GlobalScope.async { asyncTest2() }
            Log.e(TAG, "coroutineTest: after async")

            val value2 = ret2.await()
            Log.e(TAG, "coroutineTest: 2")
            val value1 = ret1.await()
            Log.e(TAG, "coroutineTest: 1")
            val ret3 = value1 + value2
            Log.e(TAG, "coroutineTest: after wait ret3 = $ret3")

        }
        // Logged right away, usually before anything inside the launched coroutine, because launch
        // does not wait.
        Log.e(TAG, "coroutineTest: exit")
    }

    /**
     * Suspends five times for 500 ms each, about 2.5 s, logging the thread it resumes on, then
     * returns 1.
     */
    suspend fun asyncTest1(): Int {
        repeat(5) {
            delay(500)
            Log.e(TAG, "asyncTest1: threadId = ${Thread.currentThread().id}")
        }
        return 1
    }

    suspend fun asyncTest2(): Int {
        repeat(3) {
            delay(400)
            Log.e(TAG, "asyncTest2: threadId = ${Thread.currentThread().id}")
        }
        return 2
    }

    // 模拟io操作
    private suspend fun ioOpt() {
        // delay suspends without blocking, so the caller's thread stays free during the 300 ms.
        delay(300)
        Log.e(TAG, "ioOpt 当前线程id：${Thread.currentThread().id}")
    }

    private fun showText() {
        val textStr = "日照<mark>香炉</mark>生紫烟,日照<mark>香炉</mark>生紫烟"
        var start = 0
        var end: Int
        val stringBuilder = StringBuilder()
        val list : MutableList<KeywordEntity> = ArrayList()
        // Trace: the first tag pair yields plain 日照 and keyword 香炉 at output range 2..4, and start
        // jumps to 17; the second yields 香炉 at 10..12; the remaining 生紫烟 has no tag and ends the
        // loop, so content has 15 characters.
        while (start < textStr.length) {
            // start: current read position; markStart/end: bounds of the next <mark>...</mark> pair
            val markStart = textStr.indexOf("<mark>", start)
            // Searched from start independently of markStart, so each closing tag must follow its
            // opening tag or the substring below gets a reversed range.
            end = textStr.indexOf("</mark>", start)
            if (markStart != -1 && end != -1) {
                stringBuilder.append(textStr.substring(start, markStart))
                // 6 and 7 are the lengths of <mark> and </mark>, so only the inner keyword is
                // copied and reading resumes after the closing tag.
                val keyword = textStr.substring(markStart + 6, end)
                // Offsets come from the builder length before appending, so they index the
                // tag-free content, not textStr.
                list.add(KeywordEntity(keyword, stringBuilder.length, stringBuilder.length + keyword.length))
                stringBuilder.append(textStr.substring(markStart + 6, end))
                start = end + 7
            } else {
                stringBuilder.append(textStr.substring(start))
                break
            }
        }
        val content = stringBuilder.toString()
        val spannableString = SpannableString(content)
        for (keyword in list) {
            // Opaque red background and opaque blue text in ARGB; exclusive flags keep text
            // inserted at either edge outside the span.
            spannableString.setSpan(BackgroundColorSpan(0xFFFF0000.toInt()),keyword.start,keyword.end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(0xff0000ff.toInt()),keyword.start,keyword.end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            Log.e(TAG,"showText: key = ${keyword.text} start = ${keyword.start} end = ${keyword.end}")
        }
        text.text = spannableString
    }

    private fun calendarTest() {
        val instance = Calendar.getInstance()
        // Calendar.MONTH is zero-based and DAY_OF_WEEK counts Sunday as 1, so these are raw field
        // numbers.
        Log.e(TAG, "calendarTest: today = ${instance.get(Calendar.DAY_OF_MONTH)} week = ${instance.get(Calendar.DAY_OF_WEEK)}  currMonth = ${instance.get(
                Calendar.MONTH)} currYear = ${instance.get(Calendar.YEAR)}")
    }

    private fun initListener() {

    }
}
