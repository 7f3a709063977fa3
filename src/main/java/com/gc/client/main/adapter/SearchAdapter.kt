/*
 * Lists search results, each with an avatar image and three lines of text where keywords wrapped
 * in <mark> tags are highlighted. URLs ending in svg are loaded through SvgLoader, and all others
 * go through Glide with a center crop and a rounded transform. Tapping a row opens a screen chosen
 * from the entity's type and id. refreshData replaces the whole list and rebinds every row.
 */
package com.gc.client.main.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.gc.client.R
import com.gc.client.entity.KeywordEntity
import com.gc.client.main.entity.SearchEntity
import com.gc.client.main.ui.DepartmentActivity
import com.gc.client.main.ui.DoctorActivity
import com.gc.client.main.ui.ExpertActivity
import com.gc.client.main.ui.HealthActivity
import com.gc.client.main.ui.SkinActivity
import com.gc.client.util.svg.SvgLoader
import com.gc.client.util.widget.GlideRoundTransform

class SearchAdapter(val context: Context) : RecyclerView.Adapter<SearchAdapter.ItemHolder>() {

    private val entityList = ArrayList<SearchEntity>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_search_item, parent, false)
        return ItemHolder(view, context)
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val entity = entityList[position]
        holder.bindData(entity)
    }

    override fun getItemCount() = entityList.size

    fun refreshData(list: List<SearchEntity>) {
        entityList.clear()
        entityList.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * The context passed in here is the one used to start activities on tap, separate from the
     * view's own context used for image loading.
     */
    class ItemHolder(itemView: View, context: Context) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set on each bind so the shared click listener acts on the row currently shown.
         */
        private var entity: SearchEntity? = null
        private val img: ImageView = itemView.findViewById(R.id.search_item_img)
        private val nameText: TextView = itemView.findViewById(R.id.search_item_name)
        private val titleText: TextView = itemView.findViewById(R.id.search_item_title)
        private val contentText: TextView = itemView.findViewById(R.id.search_item_content)

        init {
            itemView.setOnClickListener {
                entity?.let {
                    // Types other than doctor, department and service, and service ids other than
                    // 1, 2 and 3, fall through and do nothing on tap.
                    when (it.type) {
                        "doctor" -> {
                            DoctorActivity.gotoDoctorActivity(it.id.toString(), context)
                        }
                        "department" -> {
                            DepartmentActivity.startActivity(it.id.toString(), it.title, context)
                        }
                        "service" -> {
                            when (it.id) {
                                1 -> {
                                    context.startActivity(Intent(context, ExpertActivity::class.java))
                                }
                                2 -> {
                                    context.startActivity(Intent(context, HealthActivity::class.java))
                                }
                                3 -> {
                                    context.startActivity(Intent(context, SkinActivity::class.java))
                                }
                            }
                        }
                    }
                }
            }
        }
        fun bindData(entity: SearchEntity) {
            this.entity = entity
            val url = (entity.avatarUrl)
            // Only the literal suffix is checked, and the check is case-sensitive, so an SVG URL
            // followed by a query string goes to Glide.
            if (url.endsWith("svg")) {
                SvgLoader.loadSvg(itemView.context, url, img)
            } else {
                Glide.with(itemView.context)
                    .load(url)
                    .transform(MultiTransformation(CenterCrop(), GlideRoundTransform(4)))
                    .into(img)
            }
            nameText.text = textFormat(entity.title)
            titleText.text = textFormat(entity.stitle)
            contentText.text = textFormat(entity.describe)
        }

        /**
         * Removes the <mark> and </mark> tags and records where each keyword falls in the stripped
         * text. For "a<mark>bc</mark>d", markStart is 1 and markEnd is 9, so "a" is appended,
         * keyword "bc" spans offsets 1 to 3, and current jumps to 16. The next pass finds no pair,
         * so "d" is appended and the result is "abcd" with one highlight.
         */
        private fun textFormat(str: String): SpannableString {
            val sb = StringBuilder()
            val list = ArrayList<KeywordEntity>()

            var current = 0
            while (current < str.length) {
                val markStart = str.indexOf("<mark>", current)
                // Both tags are searched from the same position, independently of each other.
                val markEnd = str.indexOf("</mark>", current)
                if ((markStart != -1) && (markEnd != -1)) {
                    sb.append(str.substring(current, markStart))
                    // 6 is the length of "<mark>", so the keyword starts right after the opening
                    // tag.
                    val keyword = str.substring(markStart + 6, markEnd)
                    // The offsets are taken from sb before the keyword is appended, so they index
                    // the stripped output and not the raw string.
                    list.add(KeywordEntity(keyword, sb.length, sb.length + keyword.length))
                    sb.append(str.substring(markStart + 6, markEnd))
                    // 7 is the length of "</mark>", so scanning resumes right after the closing
                    // tag.
                    current = markEnd + 7
                } else {
                    // With no complete tag pair left, the rest of the string is copied verbatim,
                    // including any unmatched tag.
                    sb.append(str.substring(current))
                    break
                }
            }
            val ss = SpannableString(sb.toString())
            list.forEach {
                // Each keyword gets two spans over the same range, a yellow background and black
                // text.
                ss.setSpan(BackgroundColorSpan(Color.YELLOW), it.start, it.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                ss.setSpan(ForegroundColorSpan(Color.BLACK), it.start, it.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return ss
        }
    }
}
