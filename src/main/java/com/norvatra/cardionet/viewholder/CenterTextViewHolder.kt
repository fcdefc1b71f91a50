/*
 * Binds a centered text row in an activity list: "time" entries show their timestamp as a
 * dd-MM-yyyy date, and all others show a message built by ChatMessageCollection.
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

class CenterTextViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val TYPE_TIME = "time"

    fun bind(activity: Activity, context: Context){
        // This is an exact, case-sensitive match; time entries must carry a non-null timestamp
        // because of the !!.
        if(activity.type.equals(TYPE_TIME)){
            itemView.findViewById<TextView>(R.id.descriptionTV).text = "${Utils.getDateTimeToShow(activity.timestamp!!, "dd-MM-yyyy")} "
        } else {

            itemView.findViewById<TextView>(R.id.descriptionTV).text = ChatMessageCollection.getMessage(activity, context)
        }
    }
}
