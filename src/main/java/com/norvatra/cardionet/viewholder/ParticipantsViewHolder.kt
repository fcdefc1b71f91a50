/*
 * Binds a row of the add-participants list, which has two sections: internal participants, shown
 * as people, and external participants, shown as teams. The row's adapterPosition is mapped to an
 * index in one of the two lists, allowing for one row above each section. Both sections apply the
 * same status rules. ACCEPTED shows a member label. PENDING or REJECTED shows the status on the
 * button with the other background and no click action. Any other status gives an add button that
 * calls the OnParticipantClickListener. Colours and drawables are loaded into fields on each bind,
 * before either update method reads them.
 */
package com.norvatra.cardionet.viewholder

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.norvatra.cardionet.R
import com.norvatra.cardionet.adapter.AddParticipantsAdapter
import com.norvatra.cardionet.bean.Participant

import java.util.ArrayList

class ParticipantsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * These four are filled at the start of bind and read with !! in the update methods, so bind
     * must run before either of them.
     */
    private var alreadyAddedDrawable: Drawable?=null
    private var notAddedDrawable:Drawable?=null
    private var alreadyAddedTextColor:Int?=null
    private var notAddedTextColor:Int?=null
    fun bind(position: Int, isInterParticipantsArray: Boolean, internalParticipants: ArrayList<Participant>, externalParticipants: ArrayList<Participant>, context: Context, listener:AddParticipantsAdapter.OnParticipantClickListener?) {
        alreadyAddedTextColor = ContextCompat.getColor(context, R.color.textColorLight)
        notAddedTextColor = ContextCompat.getColor(context, R.color.textColorDark)
        notAddedDrawable = ContextCompat.getDrawable(context, R.drawable.bg_unseen_abnormal)
        alreadyAddedDrawable = ContextCompat.getDrawable(context, R.drawable.bg_seen_abnormal)

        // The caller's flag picks the section; both branches locate the row's item from
        // adapterPosition, not from the position argument.
        if (isInterParticipantsArray){
            updateInternalParticipant(internalParticipants,listener)
        } else {
            updateExternalParticipant(internalParticipants, externalParticipants, listener)
        }


    }



    private fun updateInternalParticipant(internalParticipants: ArrayList<Participant>, listener: AddParticipantsAdapter.OnParticipantClickListener?) {

        // Subtracting 1 skips the single row above the internal section, so adapterPosition 1 maps
        // to index 0.
        val participant = internalParticipants.get(adapterPosition-1)
        var participantName = listOfNotNull(participant.title, participant.firstname, participant.lastname).joinToString(" ")
        // A non-empty designation is appended as "title firstname lastname (designation )", with
        // the space before the closing parenthesis kept.
        if (participant.designation.isNullOrEmpty()==false) {
            participantName = participantName+" ("+participant.designation+" )"
        }
        itemView.findViewById<TextView>(R.id.nameTV).text = participantName
        // The listener, colour, visibility, background and label are reset to the not-added state
        // first, because a recycled row keeps whatever its previous bind set.
        itemView.findViewById<Button>(R.id.actionAdd).setOnClickListener(null)
        itemView.findViewById<TextView>(R.id.nameTV).setTextColor(notAddedTextColor!!)
        itemView.findViewById<Button>(R.id.actionAdd).visibility = View.VISIBLE
        itemView.findViewById<TextView>(R.id.memberTV).visibility = View.GONE
        itemView.findViewById<Button>(R.id.actionAdd).background = notAddedDrawable
        itemView.findViewById<Button>(R.id.actionAdd).setText(R.string.action_add)
        // equals on a null status is false for every branch, so a null status ends in the
        // clickable add button.
        if (participant.status.equals("ACCEPTED")) {
            itemView.findViewById<Button>(R.id.actionAdd).visibility = View.INVISIBLE
            itemView.findViewById<TextView>(R.id.memberTV).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.nameTV).setTextColor(alreadyAddedTextColor!!)
        } else if (participant.status.equals("PENDING") || participant.status.equals("REJECTED")) {
            itemView.findViewById<Button>(R.id.actionAdd).text = participant.status
            itemView.findViewById<Button>(R.id.actionAdd).background = alreadyAddedDrawable
        } else {
            itemView.findViewById<Button>(R.id.actionAdd).setOnClickListener {
                // The listener receives adapterPosition read at click time, not the list index.
                listener?.onInternalParticipantClicked(participant, adapterPosition)
            }
        }
        itemView.findViewById<LinearLayout>(R.id.distanceTimeRL).visibility = View.GONE
        // The coordinator label shows only when iscoordinator is exactly 1; INVISIBLE keeps its
        // space in the layout.
        itemView.findViewById<TextView>(R.id.isCoordinatorTV).visibility = if (participant.iscoordinator != null && participant.iscoordinator==1) View.VISIBLE else View.INVISIBLE
    }

    private fun updateExternalParticipant(internalParticipants: ArrayList<Participant>, externalParticipants: ArrayList<Participant>, listener: AddParticipantsAdapter.OnParticipantClickListener?) {

        // With 3 internal participants, the rows are 0 header, 1–3 internal, 4 header, 5 first
        // external, so 5−3−1 gives 1 and the −1 below gives index 0. With no internal
        // participants, only the external header is skipped, and adapterPosition 1 maps to index
        // 0.
        var position = adapterPosition
        // Offset past the internal participants section
        if (internalParticipants.size>0){
            position = adapterPosition - internalParticipants.size  - 1
        }
        val participant = externalParticipants.get(position-1)
        itemView.findViewById<TextView>(R.id.nameTV).text = participant.teamname
        // In this section isCoordinatorTV carries the centre name, and it is made visible further
        // down.
        itemView.findViewById<TextView>(R.id.isCoordinatorTV).text = participant.centername
        itemView.findViewById<Button>(R.id.actionAdd).setOnClickListener(null)
        itemView.findViewById<TextView>(R.id.nameTV).setTextColor(notAddedTextColor!!)
        itemView.findViewById<Button>(R.id.actionAdd).visibility = View.VISIBLE
        itemView.findViewById<TextView>(R.id.memberTV).visibility = View.GONE
        itemView.findViewById<Button>(R.id.actionAdd).background = notAddedDrawable
        itemView.findViewById<Button>(R.id.actionAdd).setText(R.string.action_add)

        if (participant.status.equals("ACCEPTED")) {
            itemView.findViewById<Button>(R.id.actionAdd).visibility = View.INVISIBLE
            itemView.findViewById<TextView>(R.id.memberTV).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.nameTV).setTextColor(alreadyAddedTextColor!!)
        } else if (participant.status.equals("PENDING") || participant.status.equals("REJECTED")) {
            itemView.findViewById<Button>(R.id.actionAdd).text = participant.status
            itemView.findViewById<Button>(R.id.actionAdd).background = alreadyAddedDrawable
        } else {
            itemView.findViewById<Button>(R.id.actionAdd).setOnClickListener {
                listener?.onExternalParticipantClicked(participant, adapterPosition)
            }
        }
        itemView.findViewById<TextView>(R.id.isCoordinatorTV).visibility = View.VISIBLE
        // The distance block is shown only for a non-empty distance, yet duration and distance
        // text are set either way.
        itemView.findViewById<LinearLayout>(R.id.distanceTimeRL).visibility = if (!participant.distance.isNullOrEmpty()) View.VISIBLE else View.GONE
        itemView.findViewById<TextView>(R.id.durationTV).text = participant.duration
        itemView.findViewById<TextView>(R.id.distanceTV).text = participant.distance

    }

}
