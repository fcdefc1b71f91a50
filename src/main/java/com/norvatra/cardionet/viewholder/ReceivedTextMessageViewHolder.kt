/*
 * Sets the sender, body and formatted time of an incoming text row straight from the Activity
 * fields, with no asynchronous work.
 */
package com.norvatra.cardionet.viewholder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.Activity
import com.norvatra.cardionet.utils.Utils

/**
 * Binds one incoming text message row: sender, body and timestamp.
 */
class ReceivedTextMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(position: Int, activity: Activity) {
        itemView.findViewById<TextView>(R.id.messageOwnerTV).text = activity.username
        // The raw message field is shown as is. Event rows instead build their text through
        // ChatMessageCollection.
        itemView.findViewById<TextView>(R.id.receivedTextMessageTV).text = activity.message
        itemView.findViewById<TextView>(R.id.receivedTextTimeStampTV).text = Utils.getTimeToShow(activity.timestamp)
    }
}
