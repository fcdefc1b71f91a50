/*
 * Sets a participant-list section header to the internal or external label, using the flag to
 * choose between the two strings the caller passes in.
 */
package com.norvatra.cardionet.viewholder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvatra.cardionet.R

class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

     fun bind(isInterParticipantsArray : Boolean , INTERNAL_PARTICIPANTS : String , EXTERNAL_PARTICIPANTS : String){
         if (isInterParticipantsArray) {
             itemView.findViewById<TextView>(R.id.headerTV).setText(INTERNAL_PARTICIPANTS)
         } else {
             itemView.findViewById<TextView>(R.id.headerTV).setText(EXTERNAL_PARTICIPANTS)
         }
     }
}
