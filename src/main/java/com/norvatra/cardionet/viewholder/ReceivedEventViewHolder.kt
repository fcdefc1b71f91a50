/*
 * Fills the three text views of a received event row from one Activity: the sender's username, the
 * wording built by ChatMessageCollection, and the time formatted by Utils.getTimeToShow.
 */
package com.norvatra.cardionet.viewholder

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.Activity
import com.norvatra.cardionet.bean.ChatMessageCollection
import com.norvatra.cardionet.utils.Utils

/**
 * Row for a system event sent by another participant: sender, message text and time.
 */
class ReceivedEventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(position: Int, activity: Activity, context: Context) {
        itemView.findViewById<TextView>(R.id.messageOwnerTV).text = activity.username
        // The text row shows activity.message directly, but this body comes from
        // ChatMessageCollection.getMessage using both the activity and the context.
        itemView.findViewById<TextView>(R.id.receivedEventMessageTV).text = ChatMessageCollection.getMessage(activity, context)
        itemView.findViewById<TextView>(R.id.receivedEventTimeStampTV).text = Utils.getTimeToShow(activity.timestamp)
    }
}
