/*
 * Shows a card screen whose only built row is a header that lists members, lets the user pick one
 * and opens a card-adding dialog. The adapter caches one HeaderHolder and hands it the member
 * list; refreshMemberList may run before or after that holder exists. Inside the header, each
 * CardMemberView reports selection through CardMemberViewCallback and the chosen UserEntity is
 * stored. The AddCardDialog callbacks then forward the typed card number or the scan request,
 * together with that user, to the CardAdapterCallback given to the adapter.
 */
package com.gc.client.mine.adapter

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView
import com.gc.client.R
import com.gc.client.entity.CardEntity
import com.gc.client.mine.entity.UserEntity
import com.gc.client.mine.widget.CardMemberView
import com.gc.client.util.widget.AddCardDialog

class CardAdapter(private val callback: CardAdapterCallback) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only its size is read here, in getItemCount.
     */
    private val cardList = ArrayList<CardEntity>()

    /**
     * Created on the first onCreateViewHolder call and then reused both for later calls and by
     * refreshMemberList.
     */
    private var headerHolder: HeaderHolder? = null

    /**
     * Remembers the last list given to refreshMemberList so the header can show it at creation
     * time.
     */
    private var memberList: List<UserEntity> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The first call inflates layout_card_header and fills it with the stored members; later
        // calls return the same holder without adding members again.
        if (null == headerHolder) {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.layout_card_header, parent, false)
            headerHolder = HeaderHolder(view, callback)
            headerHolder!!.showMember(memberList)
            return headerHolder!!
        }
        return headerHolder!!
    }

    /**
     * Position 0 is type 0 and every other position is type 1; with two cards, positions 1 and 2
     * are type 1.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return 0
        }
        return 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

    }

    override fun getItemCount(): Int {
        // The extra position is the header, so two cards give three positions.
        return cardList.size + 1
    }

    /**
     * A list that arrives before the header holder exists is shown when the header is created.
     * Each call appends one CardMemberView per user to the views already there.
     */
    fun refreshMemberList(list: List<UserEntity>) {
        memberList = list
        if (null != headerHolder) {
            headerHolder!!.showMember(list)
        }
    }

    class HeaderHolder(
        val itemView: View,
        private val addCallback: CardAdapterCallback
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener,
        CardMemberView.CardMemberViewCallback, AddCardDialog.AddCardDialogCallback {

        /**
         * Tracks whether the member panel is open, so an arrow click switches between GONE with
         * the right arrow and VISIBLE with the down arrow.
         */
        private var showMember = false
        /**
         * Set by onMemberSelect and cleared by onMemberCancel; the next button does nothing while
         * it is null, and its value goes out with every dialog result.
         */
        private var userInfo: UserEntity? = null

        private val memberContainerView: LinearLayout = itemView.findViewById(R.id.card_header_member_container)
        private val arrowImg: ImageView = itemView.findViewById(R.id.card_header_arrow)
        private val memberListView: LinearLayout = itemView.findViewById(R.id.card_header_member_view)
        private val cancelText: TextView = itemView.findViewById(R.id.card_header_cancel_text)
        private val nextText: TextView = itemView.findViewById(R.id.card_header_next_text)
        /**
         * Holds every CardMemberView added by showMember, so one selection can update each view's
         * check state.
         */
        private val memberViewList = ArrayList<CardMemberView>()


        init {
            cancelText.setOnClickListener(this)
            arrowImg.setOnClickListener(this)
            nextText.setOnClickListener(this)
        }

        /**
         * Old views are not removed, so the container's children and memberViewList grow together
         * by one per user.
         */
        fun showMember(list: List<UserEntity>) {
            list.forEach {
                val view = CardMemberView(itemView.context, this, it)
                memberContainerView.addView(view)
                memberViewList.add(view)
            }
        }

        override fun onClick(v: View?) {
            if (null == v) {
                return
            }
            when(v.id) {
                R.id.card_header_arrow -> {
                    if (showMember) {
                        memberListView.visibility = View.GONE
                        arrowImg.setImageResource(R.drawable.ic_card_arrow_right)
                        showMember = false
                    } else {
                        memberListView.visibility = View.VISIBLE
                        arrowImg.setImageResource(R.drawable.ic_card_arrow_down)
                        showMember = true
                    }
                }
                R.id.card_header_cancel_text -> {
                    memberListView.visibility = View.GONE
                    arrowImg.setImageResource(R.drawable.ic_card_arrow_right)
                    showMember = false
                }
                // A member must be selected first; without camera permission the click only
                // requests it with request code 101 and shows no dialog.
                R.id.card_header_next_text -> {
                    if (null == userInfo) {
                        return
                    }
                    if (ActivityCompat.checkSelfPermission(
                            itemView.context,
                            Manifest.permission.CAMERA
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        ActivityCompat.requestPermissions(itemView.context as Activity,
                            arrayOf(Manifest.permission.CAMERA), 101)
                    } else {
                        val dialog = AddCardDialog(itemView.context, this)
                        dialog.show()

                    }
                }
            }
        }

        /**
         * Stores the selected user, then passes it to every member view so each one sets its own
         * check state against it.
         */
        override fun onMemberSelect(userInfo: UserEntity) {
            this.userInfo = userInfo
            memberViewList.forEach {
                it.setCheckState(userInfo)
            }
        }

        override fun onMemberCancel() {
            // Only the stored user is cleared; the member views keep the check state they last
            // set.
            userInfo = null
        }

        /**
         * Called from AddCardDialog; the typed number is forwarded with the current userInfo,
         * which may be null.
         */
        override fun addWithCardNo(text: String) {
            addCallback.addWithCardNo(text, userInfo)
        }

        override fun onScanClick() {
            addCallback.onScanClick(userInfo)
        }
    }

    /**
     * Both calls receive the member selected in the header, or null.
     */
    interface CardAdapterCallback {

        fun onScanClick(userInfo: UserEntity?)

        fun addWithCardNo(text: String, userInfo: UserEntity?)
    }

}
