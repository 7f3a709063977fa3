/*
 * Shows a scrolling detail page whose text, images and one video are filled from a map of
 * ServerContentEntity values keyed by numeric strings, one fixed view per key. onCreate sizes the
 * top views from the screen width, builds the presenter with this activity as its view and
 * registers it as a lifecycle observer. When showContent is called, each show helper fills its
 * section, and an optCode passed in the launch intent may trigger a delayed scroll to one section.
 * The video player is handed to FullVideoActivity through ConstantHelper.player, and finish clears
 * that reference and releases the player.
 */
package com.gc.client.main.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.gc.client.R
import com.gc.client.main.contract.SkinContract
import com.gc.client.main.entity.ServerContentEntity
import com.gc.client.main.presenter.SkinPresenterImpl
import com.gc.client.mine.widget.VideoPlayView
import com.gc.client.util.ConstantHelper
import com.gc.client.util.UIUtils
import com.gc.client.util.widget.GlideRoundTransform
import com.gc.client.util.widget.PhoneCallDialog

class SkinActivity : AppCompatActivity(),SkinContract.SkinView,VideoPlayView.VideoPlayViewCallback{
    
    /**
     * True from setContentView until finish; the delayed scroll in showContent checks it so it
     * does nothing once the page is closing.
     */
    private var viewValid = false
    private lateinit var presenter:SkinPresenterImpl
    private lateinit var bgImg: ImageView
    private lateinit var skinDescImg: ImageView
    private lateinit var headerView: RelativeLayout
    private lateinit var scrollView: ScrollView
    private lateinit var serverDescView: LinearLayout
    private lateinit var projectView: LinearLayout
    private lateinit var thermageView: CardView

    //video
    private var videoPath: String? = null
    /**
     * The cover image sits over the player inside the wrap view until the cover is tapped; the
     * wrap view's size is set in showLaserView.
     */
    private lateinit var videoCoverImg: ImageView
    private lateinit var videoView: VideoPlayView
    private lateinit var videoWrapView:RelativeLayout

    /**
     * Read from the launch intent; 0 means no auto-scroll, while 1, 2 and 3 pick the same scroll
     * targets as the matching clicks in click().
     */
    private var optCode = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("SkinActivity", "onCreate: ")
        // Window features must be requested before content is added, so this call has to stay
        // ahead of setContentView or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        UIUtils.transparencyBar(this)
        setContentView(R.layout.activity_skin)
        window.navigationBarColor = resources.getColor(R.color.common_bg)
        viewValid = true
        // initValues must run first, because initData calls setCallback on videoView, which is
        // bound only there.
        initValues()
        initData()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.e("onNewIntent", "onCreate: ")
    }

    private fun initValues(){
        bgImg = findViewById(R.id.skin_top_bg_img)
        skinDescImg = findViewById(R.id.skin_hospital_desc_img)
        headerView = findViewById(R.id.skin_header_view)
        serverDescView = findViewById(R.id.skin_view_desc)
        projectView = findViewById(R.id.skin_view_project)
        thermageView = findViewById(R.id.skin_view_thermage)
        scrollView = findViewById(R.id.skin_scroll_view)
        videoCoverImg = findViewById(R.id.skin_laser_video_cover_img)
        videoView = findViewById(R.id.skin_video_play_view)
        videoWrapView = findViewById(R.id.skin_laser_video_wrap_view)
        // Sizes are written into the layout params before the first layout pass, so they take
        // effect without a separate layout request.
        adjustViewSize()
    }

    private fun initData(){
        optCode = intent.getIntExtra(TAG_OPT_CODE,0)
        presenter = SkinPresenterImpl(this);
        // Registering the presenter as an observer lets it follow this activity's lifecycle
        // events.
        lifecycle.addObserver(presenter)
        videoView.setCallback(this)
    }

    /**
     * Sizes come from the screen width and fixed aspect ratios; on a 1080 px wide screen at
     * density 3, bgImg becomes 1080 x 646 (1080*449/750 = 646.56, truncated).
     */
    private fun adjustViewSize(){
         //限定大小
         val dm = resources.displayMetrics
        val bgImgW = dm.widthPixels * 1.0f
        val bgImgH  = bgImgW * 449/750
        changeTopViewSize(bgImg,bgImgW.toInt(),bgImgH.toInt())

        // The description image takes 54.8% of the width: 591.84 px wide and 591.84*424/411 =
        // 610.56, so 591 x 610 after truncation.
        val skinDescWidth = bgImgW * 0.548f
        val skinDescHeight = skinDescWidth * 424/411
        changeTopViewSize(skinDescImg,skinDescWidth.toInt(),skinDescHeight.toInt())

        val headerW = bgImgW
        // The header is 20 dp taller than the background image: 646.56 + 60 = 706.56, so 706 px at
        // density 3.
        val headerH = bgImgH + 20 * dm.density
        changeTopViewSize(headerView,headerW.toInt(),headerH.toInt())
    }

    /**
     * Changes the view's existing LayoutParams object in place instead of assigning a new one, so
     * it relies on being called before the view is laid out.
     */
    private fun changeTopViewSize(v:View,width:Int,height:Int){
        val p = v.layoutParams
        p.width = width
        p.height = height
    }

    /**
     * Dispatches on the clicked view's id; ids with no branch are ignored.
     */
    fun click(v: View) {
        when (v.id) {
            R.id.skin_back_view -> { finish() }
            R.id.skin_project_text1,R.id.skin_server_thermage_text -> {
                // The target is the summed measured height of the sections above the section to
                // reach, plus 20 dp of spacing; the heights are 0 until layout has run.
                val y = headerView.height + serverDescView.height + projectView.height+
                        (resources.displayMetrics.density * 20).toInt()
                scrollView.smoothScrollTo(0,y)
            }
            // This target is the last section, so the code scrolls to the bottom instead of
            // computing an offset.
            R.id.skin_project_text3 -> {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN)
            }
            // This target sits one section lower, so it also adds thermageView's height and uses
            // 40 dp of spacing.
            R.id.skin_server_m22_text -> {
                val y = headerView.height+serverDescView.height+projectView.height+
                        thermageView.height+ (resources.displayMetrics.density * 40).toInt()
                scrollView.smoothScrollTo(0,y)
            }
            // Both call views open the same dialog with the same number.
            R.id.skin_m22_call_view,R.id.skin_thermage_call_view -> {
                PhoneCallDialog(this,"000-00000000").show()
            }
            R.id.skin_thermage_order_text -> {
                ServerAppointmentActivity.startAppointmentActivity("3","1",this)
            }
            R.id.skin_unhair_order_text -> {
                ServerAppointmentActivity.startAppointmentActivity("3","3",this)
            }
            R.id.skin_laser_order_text -> {
                ServerAppointmentActivity.startAppointmentActivity("3","2",this)
            }
            // The cover is removed and the player shown before play(), so the first tap on the
            // cover starts playback in place.
            R.id.skin_laser_video_cover_img -> {
                videoView.visibility = View.VISIBLE
                videoCoverImg.visibility = View.GONE
                videoView.play()
            }
        }
    }

    companion object {
        private const val TAG_OPT_CODE = "optCode"
        /**
         * Entry point for other screens; optCode travels as an int extra and is read back in
         * initData.
         */
        fun startSkinActivity(optCode:Int,context:Context){
            val intent = Intent(context,SkinActivity::class.java)
            intent.putExtra(TAG_OPT_CODE,optCode)
            context.startActivity(intent)
        }
    }

    /**
     * videoPath is stored first because showLaserView reads it when key "25" is present; each
     * helper skips any key missing from the map, leaving that view as the layout defines it.
     */
    override fun showContent(contentMap: Map<String, ServerContentEntity>,path:String?) {
        videoPath =path
        showServerDescView(contentMap)
        showProjectView(contentMap)
        showGroupView(contentMap)
        showMaterialView(contentMap)
        showAdvantageView(contentMap)
        showTheoryView(contentMap)
        showLaserView(contentMap)

        //需要延迟300毫秒，否则大小还是0
        if(optCode != 0){
            // Posts to the calling thread's looper, so this must run on a thread that has one,
            // since !! throws when myLooper() is null.
            Handler(Looper.myLooper()!!).postDelayed({
                if(viewValid){
                    // These offsets repeat the ones in click(), so a change to the section layout
                    // must be made in both places.
                    if(optCode==1){//热玛吉
                        val y = headerView.height + serverDescView.height + projectView.height+
                                (resources.displayMetrics.density * 20).toInt()
                        scrollView.smoothScrollTo(0,y)
                    }else if(optCode ==2){//星拓M22
                        val  y= headerView.height+serverDescView.height+projectView.height+
                                thermageView.height+ (resources.displayMetrics.density * 40).toInt()
                        scrollView.smoothScrollTo(0,y)
                    }else if(optCode ==3){//激光
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN)
                    }
                }
            },300L)
        }
    }

    /**
     * Keys "1" and "3" fill the two description texts; key "2" fills a banner image with rounded
     * corners.
     */
    private fun showServerDescView(contentMap: Map<String, ServerContentEntity>){
        contentMap["1"]?.let {
            findViewById<TextView>(R.id.skin_server_desc_text1).text = it.text
        }
        contentMap["2"]?.let {
            val view = findViewById<ImageView>(R.id.skin_server_desc_img)
            val layoutParams = view.layoutParams
            val dm = resources.displayMetrics
            // The banner is 50 dp narrower than the screen at a 712:206 ratio: at 1080 px and
            // density 3, that is 930 x 269 (930*206/712 = 269.07).
            layoutParams.width = (dm.widthPixels -50*dm.density).toInt()
            layoutParams.height = ((dm.widthPixels -50*dm.density) * 206/712).toInt()
            Glide.with(this)
                .load(it.image?.fileUrl)
                .transform(GlideRoundTransform( 4))
                .into(view)
        }
        contentMap["3"]?.let {
            findViewById<TextView>(R.id.skin_server_desc_text2).text = it.text
        }

    }

    /**
     * Keys "5" to "7" fill the three project tiles, each with the entity's name and image.
     */
    private fun showProjectView(contentMap: Map<String, ServerContentEntity>){
        contentMap["5"]?.let {
            findViewById<TextView>(R.id.skin_project_text1).text = it.name
            Glide.with(this)
                .load(it.image?.fileUrl)
                .into(findViewById<ImageView>(R.id.skin_project_img1))
        }
        contentMap["6"]?.let {
            findViewById<TextView>(R.id.skin_project_text2).text = it.name
            Glide.with(this)
                .load(it.image?.fileUrl)
                .into(findViewById<ImageView>(R.id.skin_project_img2))
        }
        contentMap["7"]?.let {
            findViewById<TextView>(R.id.skin_project_text3).text = it.name
            Glide.with(this)
                .load(it.image?.fileUrl)
                .into(findViewById<ImageView>(R.id.skin_project_img3))
        }
    }

    /**
     * Keys "8" and "10" fill the group texts; key "9" fills the expert's name, description and
     * photo.
     */
    private fun showGroupView(contentMap: Map<String, ServerContentEntity>){
        contentMap["8"]?.let {
            findViewById<TextView>(R.id.skin_group_desc_text1).text = it.text
        }
        contentMap["9"]?.let {
            findViewById<TextView>(R.id.skin_expert_name).text = it.name
            findViewById<TextView>(R.id.skin_expert_desc).text = it.text
            val imgView = findViewById<ImageView>(R.id.skin_expert_img)
            val dm = resources.displayMetrics
            val layoutParams = imgView.layoutParams
            // The photo is 52 dp narrower than the screen at a 691:333 ratio: 1080 - 156 = 924
            // wide and 924*333/691 = 445 high.
            layoutParams.width = (dm.widthPixels -52*dm.density).toInt()
            layoutParams.height = ((dm.widthPixels -52*dm.density) * 333/691).toInt()
            Glide.with(this)
                .load(it.image?.fileUrl)
                .into(imgView)
        }
        contentMap["10"]?.let {
            findViewById<TextView>(R.id.skin_group_desc_text2).text = it.text
        }
    }

    /**
     * Key "11" fills a logo and its description text; key "12" fills a separate description image.
     */
    private fun showMaterialView(contentMap: Map<String, ServerContentEntity>){
        contentMap["11"]?.let {
            findViewById<ImageView>(R.id.skin_thermage_logo_img).let {view->
                Glide.with(this)
                    .load(it.image?.fileUrl)
                    .into(view)
            }
            findViewById<TextView>(R.id.skin_thermage_desc_text).text = it.text
        }
        contentMap["12"]?.let {
            findViewById<ImageView>(R.id.skin_thermage_desc_img).let {view->
                Glide.with(this)
                    .load(it.image?.fileUrl)
                    .into(view)
            }
        }
    }

    /**
     * Keys "13" to "18" map in order onto the six advantage slots; showAdvantageItem does nothing
     * for a null entry.
     */
    private fun showAdvantageView(contentMap: Map<String, ServerContentEntity>){
        showAdvantageItem(contentMap["13"],R.id.skin_thermage_advantage_text1,R.id.skin_thermage_advantage_img1)
        showAdvantageItem(contentMap["14"],R.id.skin_thermage_advantage_text2,R.id.skin_thermage_advantage_img2)
        showAdvantageItem(contentMap["15"],R.id.skin_thermage_advantage_text3,R.id.skin_thermage_advantage_img3)
        showAdvantageItem(contentMap["16"],R.id.skin_thermage_advantage_text4,R.id.skin_thermage_advantage_img4)
        showAdvantageItem(contentMap["17"],R.id.skin_thermage_advantage_text5,R.id.skin_thermage_advantage_img5)
        showAdvantageItem(contentMap["18"],R.id.skin_thermage_advantage_text6,R.id.skin_thermage_advantage_img6)
    }
    
    /**
     * Shows the entity's name, not its text, next to the image.
     */
    private fun showAdvantageItem(content: ServerContentEntity?,txtId:Int,imgId:Int){
        content?.let { 
            val view = findViewById<ImageView>(imgId)
            Glide.with(this)
                .load(it.image?.fileUrl)
                .into(view)
            findViewById<TextView>(txtId).text = it.name
        }
    }

    /**
     * Keys "20" to "23" map in order onto the four theory slots.
     */
    private fun showTheoryView(contentMap: Map<String, ServerContentEntity>){
        showTheoryItem(contentMap["20"],R.id.skin_thermage_theory_text1,R.id.skin_thermage_theory_img1)
        showTheoryItem(contentMap["21"],R.id.skin_thermage_theory_text2,R.id.skin_thermage_theory_img2)
        showTheoryItem(contentMap["22"],R.id.skin_thermage_theory_text3,R.id.skin_thermage_theory_img3)
        showTheoryItem(contentMap["23"],R.id.skin_thermage_theory_text4,R.id.skin_thermage_theory_img4)
    }

    private fun showTheoryItem(content: ServerContentEntity?,txtId:Int,imgId:Int){
        content?.let {
            val view = findViewById<ImageView>(imgId)
            val dm = resources.displayMetrics
            val layoutParams = view.layoutParams
            // Two images fit side by side in the width minus 60 dp: at 1080 px, (1080 - 180)/2 =
            // 450 wide and 450*140/159 = 396 high.
            layoutParams.width = (dm.widthPixels -60*dm.density).toInt()/2
            layoutParams.height = ((dm.widthPixels -60*dm.density)/2 * 140/159).toInt()
            Glide.with(this)
                .load(it.image?.fileUrl)
                .into(view)
            findViewById<TextView>(txtId).text = it.text
        }
    }

    /**
     * Fills the logo, video, description and effect sections from keys "24" to "29"; each key is
     * handled on its own.
     */
    private fun showLaserView(contentMap: Map<String, ServerContentEntity>){
        contentMap["24"]?.let {
            findViewById<ImageView>(R.id.skin_laser_logo_img).let {view->
                Glide.with(this)
                    .load(it.image?.fileUrl)
                    .into(view)
            }
        }
        contentMap["25"]?.let {
            val view = findViewById<ImageView>(R.id.skin_laser_video_cover_img)
            val dm = resources.displayMetrics
            // This sizes the wrap view around the player and cover, not the cover image itself, at
            // 16:9: (1080 - 120) = 960 x 540.
            val layoutParams = videoWrapView.layoutParams
            layoutParams.width = (dm.widthPixels -40*dm.density).toInt()
            layoutParams.height = ((dm.widthPixels -40*dm.density) * 720/1280).toInt()
            Glide.with(this)
                .load(it.image?.fileUrl)
                .into(view)
            // The player is set up only when key "25" is present and a path was passed to
            // showContent.
            videoPath?.let {path->
                videoView.init(path)
            }
        }
        contentMap["26"]?.let {
            findViewById<ImageView>(R.id.skin_laser_desc_img).let {view->
                Glide.with(this)
                    .load(it.image?.fileUrl)
                    .into(view)
            }
            findViewById<TextView>(R.id.skin_laser_desc_text).text = it.text
        }
        contentMap["27"]?.let {
            findViewById<TextView>(R.id.skin_laser_curative_content_text).text = it.text
        }
        contentMap["28"]?.let {
            findViewById<ImageView>(R.id.skin_unhair_desc_img).let {view->
                Glide.with(this)
                    .load(it.image?.fileUrl)
                    .into(view)
            }
            findViewById<TextView>(R.id.skin_unhair_desc_text).text = it.text
        }
        contentMap["29"]?.let {
            findViewById<TextView>(R.id.skin_unhair_curative_content_text).text = it.text
        }
    }


    /**
     * Uses the application context, so the toast does not hold a reference to this activity.
     */
    override fun showToast(msg: String) {
        Toast.makeText(applicationContext,msg,Toast.LENGTH_SHORT).show()
    }

    /**
     * Clears the player shared through ConstantHelper and releases the local one, so neither is
     * left behind when the page closes, and stops the delayed scroll from running on it.
     */
    override fun finish() {
        super.finish()
        viewValid = false
        ConstantHelper.player = null
        videoView.release()
    }

    /**
     * Pauses before handing the same player through ConstantHelper.player, so FullVideoActivity
     * picks up the player object this page has been using.
     */
    override fun onExpandClick() {
        videoView.pause()
        ConstantHelper.player = videoView.getPlayer()
        startActivity(Intent(this,FullVideoActivity::class.java))
    }

    override fun onOptViewChange(show: Boolean) {

    }

}
