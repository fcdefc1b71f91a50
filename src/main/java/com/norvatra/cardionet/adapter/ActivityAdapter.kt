/*
 * Renders a chat-style activity feed in a RecyclerView, with one extra header row at the bottom.
 * getItemViewType reads each Activity's type and compares its userid with the viewer's to pick a
 * "my" or "received" view type, onCreateViewHolder turns that type into a layout and holder, and
 * onBindViewHolder passes the row data to that holder. Index 0 holds the newest entry, because
 * addActivity inserts at the front. The context and click listener are set through separate calls,
 * and binding needs them to be set first.
 */
package com.norvatra.cardionet.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.Activity
import com.norvatra.cardionet.viewholder.ActivityHeaderViewHolder
import com.norvatra.cardionet.viewholder.CenterTextViewHolder
import com.norvatra.cardionet.viewholder.MyAttachmentViewHolder
import com.norvatra.cardionet.viewholder.MyEventViewHolder
import com.norvatra.cardionet.viewholder.MyLocationViewHolder
import com.norvatra.cardionet.viewholder.MyTextMessageViewHolder
import com.norvatra.cardionet.viewholder.ReceivedAttachmentViewHolder
import com.norvatra.cardionet.viewholder.ReceivedEventViewHolder
import com.norvatra.cardionet.viewholder.ReceivedLocationViewHolder
import com.norvatra.cardionet.viewholder.ReceivedTextMessageViewHolder

/**
 * The adapter keeps the caller's list and changes it in place. userid is compared with each row's
 * userid to choose the mine or received layout, so a null userid matches only rows whose userid is
 * also null.
 */
class ActivityAdapter (
    private val activities: ArrayList<Activity>,
    private val userid: Int?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each constant is a view-type key that getItemViewType returns and onCreateViewHolder
     * switches on; they are only compared for equality, so they just need to be distinct.
     */
    private val VIEW_MIDDLE_ACTIVITY = 123
    private val VIEW_MY_EVENT_ACTIVITY = 234
    private val VIEW_RECEIVED_EVENT_ACTIVITY = 2341
    private val VIEW_MY_ATTACHMENT_ACTIVITY = 345
    private val VIEW_RECEIVED_ATTACHMENT_ACTIVITY = 456
    private val VIEW_MY_TEXT_MESSAGE_ACTIVITY = 567
    private val VIEW_RECEIVED_TEXT_MESSAGE_ACTIVITY = 678
    private val VIEW_HEADER = 912
    private val VIEW_MY_LOCATION_ACTIVITY_GOOGLE = 789
    private val VIEW_RECEIVED_LOCATION_ACTIVITY_GOOGLE = 891
    private val VIEW_MY_LOCATION_ACTIVITY_BAIDU = 689
    private val VIEW_RECEIVED_LOCATION_ACTIVITY_BAIDU = 687

    /**
     * Both stay null until setActivityItemClickListener and addActivities are called.
     * onBindViewHolder unwraps them with !!, so every row except received text and received
     * location needs the context, and attachment rows also need the listener, before they bind.
     */
    private var onActivityItemClickListener: OnActivityItemClickListener? = null
    private var context: Context? = null

    // Activity types
    private val TYPE_TIME = "time"
    /**
     * These strings are matched against Activity.type in getItemViewType.
     */
    private val TYPE_EVENT = "event"
    private val TYPE_ACTION = "action"
    private val TYPE_CHAT = "chat"
    private val TYPE_ATTACHMENT = "attachment"
    private val TYPE_LOCATION = "location"

    /**
     * Appends in the given order at the end of the list without notifying, so the caller must
     * trigger the refresh; this is also the only place the context is set.
     */
    fun addActivities (activities: ArrayList<Activity>, context: Context) {
        this.context = context
        for (activity in activities) {
            this.activities.add(activity)
        }
    }

    /**
     * Inserting at index 0 keeps the newest entry first and the header at the end;
     * notifyDataSetChanged rebinds every row.
     */
    fun addActivity (activity: Activity) {
        this.activities.add(0, activity)
        notifyDataSetChanged()
    }

    fun getActivity (position: Int): Activity = this.activities[position]

    /**
     * Returns the first row's activityid, or the second row's when the first is a "time" row, has
     * a null type or has no id. For example, [time, chat #42] gives 42, while an empty list, a
     * lone time row or a second row without an id gives 0.
     */
    fun getLatestActivityId (): Int {
        return if (this.activities.isNotEmpty()) {
            if (this.activities[0].type != null && this.activities[0].type != TYPE_TIME
                && this.activities[0].activityid != null) {
                this.activities[0].activityid!!
            } else {
                if (this.activities.size > 1 && this.activities[1].activityid != null)
                    this.activities[1].activityid!!
                else 0
            }
        } else 0
    }

    /**
     * Reads the oldest entry, falling back to the one before it when the last is a "time" row.
     * Returns 0 when the list is empty or holds only a "time" row, or when that entry has no
     * activityid.
     */
    fun getLastActivityId (): Int {
        return if (this.activities.isEmpty()) 0 else {
            if (this.activities[this.activities.size - 1].type != TYPE_TIME) {
                this.activities[this.activities.size - 1].activityid ?: 0
            } else {
                if (this.activities.size > 1) this.activities[this.activities.size - 2].activityid ?: 0 else 0
            }
        }
    }

    /**
     * No notify is sent here, so the caller must refresh the view after clearing.
     */
    fun clearActivities () {
        this.activities.clear()
    }

    /**
     * Position activities.size is the extra row from getItemCount and becomes the header. "time",
     * "action", a null type and unknown types all share the centered text layout, while event,
     * chat, attachment and location split into mine and received.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == this.activities.size) return VIEW_HEADER

        val activity = this.activities[position]

        return when (activity.type) {
            TYPE_TIME -> VIEW_MIDDLE_ACTIVITY
            TYPE_EVENT -> {
                if (activity.userid == this.userid) VIEW_MY_EVENT_ACTIVITY
                else VIEW_RECEIVED_EVENT_ACTIVITY
            }
            TYPE_ACTION -> VIEW_MIDDLE_ACTIVITY
            TYPE_CHAT -> {
                if (activity.userid == this.userid) VIEW_MY_TEXT_MESSAGE_ACTIVITY
                else VIEW_RECEIVED_TEXT_MESSAGE_ACTIVITY
            }
            TYPE_ATTACHMENT -> {
                if (activity.userid == this.userid) VIEW_MY_ATTACHMENT_ACTIVITY
                else VIEW_RECEIVED_ATTACHMENT_ACTIVITY
            }
            TYPE_LOCATION -> {
                if (activity.userid == this.userid) VIEW_MY_LOCATION_ACTIVITY_GOOGLE
                else VIEW_RECEIVED_LOCATION_ACTIVITY_GOOGLE
            }
            else -> VIEW_MIDDLE_ACTIVITY
        }
    }

    /**
     * Each key maps to its own layout; any key not listed falls to the centered text holder, which
     * covers VIEW_MIDDLE_ACTIVITY. Each side's two location layouts share one location holder
     * class.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_HEADER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_activity_header, parent, false)
                ActivityHeaderViewHolder(view)
            }
            VIEW_MY_EVENT_ACTIVITY -> {
                val view= LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_activity_my_event, parent, false)
                MyEventViewHolder(view)
            }
            VIEW_RECEIVED_EVENT_ACTIVITY -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_activity_received_event, parent, false)
                ReceivedEventViewHolder(view)
            }
            VIEW_MY_ATTACHMENT_ACTIVITY -> {
                val view= LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_activity_my_attachment, parent, false)
                MyAttachmentViewHolder(view)
            }
            VIEW_RECEIVED_ATTACHMENT_ACTIVITY -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_activity_received_attachment, parent, false)
                ReceivedAttachmentViewHolder(view)
            }
            VIEW_MY_TEXT_MESSAGE_ACTIVITY -> {
                val view= LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_activity_my_message, parent, false)
                MyTextMessageViewHolder(view)
            }
            VIEW_RECEIVED_TEXT_MESSAGE_ACTIVITY -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_activity_received_message, parent, false)
                ReceivedTextMessageViewHolder(view)
            }
            VIEW_MY_LOCATION_ACTIVITY_GOOGLE -> {
                val view= LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_activity_my_location, parent, false)
                MyLocationViewHolder(view)
            }
            VIEW_RECEIVED_LOCATION_ACTIVITY_GOOGLE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_activity_received_location, parent, false)
                ReceivedLocationViewHolder(view)
            }
            VIEW_MY_LOCATION_ACTIVITY_BAIDU -> {
                val view= LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_activity_my_baidu_location, parent, false)
                MyLocationViewHolder(view)
            }
            VIEW_RECEIVED_LOCATION_ACTIVITY_BAIDU -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_activity_received_baidu_location, parent, false)
                ReceivedLocationViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_activity_middle_text_view, parent, false)
                CenterTextViewHolder(view)
            }
        }
    }

    /**
     * This is one more than the list size, for the header, so an empty list still gives 1 row.
     */
    override fun getItemCount(): Int {
        return this.activities.size + 1
    }

    /**
     * The header position fails the bounds check, so the header holder is never bound. Attachment
     * holders also receive the click listener, and received text and received location rows get no
     * context.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position < this.activities.size) {
            val activity = this.activities[position]

            when (holder) {
                is CenterTextViewHolder -> holder.bind(activity, this.context!!)
                is MyEventViewHolder -> holder.bind(position, activity, this.context!!)
                is ReceivedEventViewHolder -> holder.bind(position, activity, this.context!!)
                is MyAttachmentViewHolder -> {
                    holder.bind(
                        position,
                        activity,
                        this.onActivityItemClickListener!!,
                        this.context!!
                    )
                }
                is ReceivedAttachmentViewHolder -> {
                    holder.bind(
                        position,
                        activity,
                        this.onActivityItemClickListener!!,
                        this.context!!
                    )
                }
                is MyTextMessageViewHolder -> holder.bind(position, activity, this.context!!)
                is ReceivedTextMessageViewHolder -> holder.bind(position, activity)
                is MyLocationViewHolder -> {
                    holder.bind(position, activity, this.context!!)
                }
                is ReceivedLocationViewHolder -> {
                    holder.bind(position, activity)
                }
            }
        }

    }

    /**
     * Call this before any attachment row binds, since onBindViewHolder unwraps the listener with
     * !!.
     */
    fun setActivityItemClickListener (onActivityItemClickListener: OnActivityItemClickListener) {
        this.onActivityItemClickListener = onActivityItemClickListener
    }

    /**
     * The listener is passed only to attachment holders, which decide when it fires.
     */
    interface OnActivityItemClickListener {
        fun onActivityItemClicked (activity: Activity, position: Int)
    }
}
