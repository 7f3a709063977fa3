/*
 * Collapsible card showing a service entity's title, optional SVG icon and description, with an
 * open/close toggle. Collapsing is handled locally, but opening is delegated: a tap while
 * collapsed only passes the entity to ExportAdvantageItemCallback. The card expands only when
 * changeContentState is later called with an entity equal to its own. Any other entity passed
 * there collapses this card, so one call made on several cards can leave at most the matching ones
 * open.
 */
package com.gc.client.main.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.gc.client.R
import com.gc.client.main.entity.DepartmentEntity
import com.gc.client.main.entity.ServerContentEntity
import com.gc.client.util.svg.SvgLoader

class ExportAdvantageItemView(
    context: Context,
    private val entity: ServerContentEntity,
    private val callback : ExportAdvantageItemCallback
) : RelativeLayout(context) {

    companion object {
        private const val TAG = "DepartmentItemView"
    }

    /**
     * True while the description is expanded; it decides whether a toggle tap collapses locally or
     * asks the callback.
     */
    private var showFlag = false

    interface ExportAdvantageItemCallback{
        fun onItemOpenClick(entity: ServerContentEntity)
    }

    private val entityList = ArrayList<DepartmentEntity>()

    private val titleText: TextView
    private val contentText: TextView
    private val optWrapView: View
    private val optImg: ImageView
    private val iconImg: ImageView

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_export_advantage_item, this, true)
        titleText = findViewById(R.id.export_advantage_item_title)
        contentText = findViewById(R.id.export_advantage_item_desc)
        optWrapView = findViewById(R.id.export_advantage_item_opt_wrap)
        optImg = findViewById(R.id.export_advantage_item_opt_img)
        iconImg = findViewById(R.id.export_advantage_item_img)

        titleText.text = entity.name
        contentText.text = entity.text
        optWrapView.setOnClickListener {
            if (showFlag){
                contentText.visibility = View.GONE
                showFlag = false
                optImg.setImageResource(R.drawable.ic_advantage_line_open)
            } else {
                callback.onItemOpenClick(entity)
            }
        }
        entity.image?.let { SvgLoader.loadSvg(context, it.fileUrl, iconImg) }
    }

    fun changeContentState(entity: ServerContentEntity) {
        // Compared with ==, that is equals on ServerContentEntity, not by reference.
        if (this.entity == entity) {
            showFlag = true
            contentText.visibility = View.VISIBLE
            optImg.setImageResource(R.drawable.ic_advantage_line_close)
        } else {
            showFlag = false
            contentText.visibility = View.GONE
            optImg.setImageResource(R.drawable.ic_advantage_line_open)
        }
    }
}
