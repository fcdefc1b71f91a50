/*
 * Binds a sent text message row with its text, a formatted timestamp and a delivery icon chosen
 * from deliverystatus.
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
import com.norvatra.cardionet.utils.Utils

class MyTextMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(position: Int, activity: Activity, context: Context) {

        itemView.findViewById<TextView>(R.id.myTextMessageTV).text = activity.message
        itemView.findViewById<TextView>(R.id.myTextTimeStampTV).text = Utils.getTimeToShow(activity.timestamp)

        val checkImage = ContextCompat.getDrawable(context, R.drawable.ic_check)
        val watchLater = ContextCompat.getDrawable(context, R.drawable.ic_watch_later)

        // false shows the watch-later clock and true shows the check mark.
        itemView.findViewById<ImageView>(R.id.myMessageDeliveryStatusIV).setImageDrawable(if (!activity.deliverystatus) watchLater else checkImage)

    }


}
