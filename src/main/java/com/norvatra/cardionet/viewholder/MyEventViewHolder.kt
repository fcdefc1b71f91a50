/*
 * Binds an event message sent by the current user. ChatMessageCollection builds the text from the
 * activity and context. The row also shows the formatted time and a delivery icon.
 */
package com.norvatra.cardionet.viewholder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.Activity
import com.norvatra.cardionet.bean.ChatMessageCollection
import com.norvatra.cardionet.utils.Utils

class MyEventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(position: Int, activity: Activity, context: Context) {

        itemView.findViewById<TextView>(R.id.myEventMessageTV).text = ChatMessageCollection.getMessage(activity, context)
        itemView.findViewById<TextView>(R.id.myEventTimeStampTV).text = Utils.getTimeToShow(activity.timestamp)
        val checkDeliveredIcon = ContextCompat.getDrawable(context, R.drawable.ic_check)
        val notDeliveredIcon = ContextCompat.getDrawable(context, R.drawable.ic_watch_later)
        // Only an explicit false deliverystatus shows the clock icon. A null status counts as
        // delivered and shows the check.
        itemView.findViewById<ImageView>(R.id.myEventDeliveryStatusIV).setImageDrawable(if (activity.deliverystatus == false) notDeliveredIcon else checkDeliveredIcon)

    }

}
