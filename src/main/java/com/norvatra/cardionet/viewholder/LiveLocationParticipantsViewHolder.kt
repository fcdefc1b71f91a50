/*
 * Binds one participant's live-location entry to a row: their name, an active or inactive label
 * with a matching colour, a status icon tint, and a click. The click reports the participant's
 * user id to the given listener, which is required, not optional.
 */
package com.norvatra.cardionet.viewholder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvatra.cardionet.R
import com.norvatra.cardionet.adapter.LiveLocationParticipantsAdapter
import com.norvatra.cardionet.bean.Location

class LiveLocationParticipantsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

    fun bind(location: Location, liveParticipantClickListener: LiveLocationParticipantsAdapter.ParticipantItemClickListener, context: Context) {
        itemView.findViewById<TextView>(R.id.participants_name).text = location.username


        // The inactive branch tints status_IV grey and the active branch clears that tint, so a
        // recycled row shows its own state.
        if (location.livetracking) {
            itemView.findViewById<TextView>(R.id.live_location_status).text = context.getText(R.string.active)
            // The colours are resolved from resources on every bind.
            itemView.findViewById<TextView>(R.id.live_location_status).setTextColor(context.resources.getColor(R.color.green))
            itemView.findViewById<ImageView>(R.id.status_IV).clearColorFilter()
        } else {
            itemView.findViewById<TextView>(R.id.live_location_status).text = context.getText(R.string.inactive)
            itemView.findViewById<TextView>(R.id.live_location_status).setTextColor(context.resources.getColor(R.color.warm_grey))
            itemView.findViewById<ImageView>(R.id.status_IV).setColorFilter(context.resources.getColor(R.color.warm_grey))
        }

        // The listener is replaced on each bind, so a recycled row reports only the user id of the
        // location it currently shows.
        itemView.findViewById<LinearLayout>(R.id.participants_lay).setOnClickListener {
            liveParticipantClickListener.onParticipantClicked(location.userid)
        }
    }
}
