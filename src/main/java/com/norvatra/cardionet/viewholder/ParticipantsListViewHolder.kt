/*
 * Binds one participant row of a case: name, designation, centre name and status text, plus an
 * action button that opens a popup with call and remove or leave entries. Which entries appear
 * depends on comparing three user ids: the participant's, the case originator's (originuserid) and
 * the signed-in user's in userBean. A chosen entry is forwarded with the participant and its
 * bind-time position to the ParticipantCLicked listener, when one is given.
 */
package com.norvatra.cardionet.viewholder

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.norvatra.cardionet.R
import com.norvatra.cardionet.adapter.ParticipantsAdapter
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.bean.Participant
import com.norvatra.cardionet.bean.UserBean

import java.util.ArrayList

class ParticipantsListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(position: Int, participants: ArrayList<Participant>, context: Context, userBean: UserBean?, caseDetails: Case, participantCLicked: ParticipantsAdapter.ParticipantCLicked?) {

        // Null name parts are left out.
        itemView.findViewById<TextView>(R.id.nameTV).text = listOfNotNull(participants[position].title, participants[position].firstname, participants[position].lastname).joinToString(" ")

        itemView.findViewById<TextView>(R.id.designationTV).text = participants[position].designation

        itemView.findViewById<TextView>(R.id.ParticipantsCenterNameTV).text = participants[position].centername

        // The action button is hidden only when the participant is both the case originator and
        // the current user; every other row shows it. userBean must be non-null when the
        // participant is the originator, or the !! throws.
        if (caseDetails.originuserid == participants[position].userid) {
            if (userBean!!.userid == participants[position].userid) {
                itemView.findViewById<TextView>(R.id.participantsActionItem).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.participantsActionItem).visibility = View.VISIBLE
            }
        } else {
            itemView.findViewById<TextView>(R.id.participantsActionItem).visibility = View.VISIBLE
        }

        val participateStatus = participants[position].participationstatus
        // An ACCEPTED participant shows no status text; any other value, including null or empty,
        // is shown as it stands.
        if (!participateStatus.isNullOrEmpty() && participateStatus.equals("ACCEPTED")) {
            itemView.findViewById<TextView>(R.id.statusTV).text = null
        } else {
            itemView.findViewById<TextView>(R.id.statusTV).text = participants[position].participationstatus
        }

        // The popup is rebuilt on every click, so its titles and visibility come from
        // participants[position] at click time, using the position captured when the row was
        // bound.
        itemView.findViewById<TextView>(R.id.participantsActionItem).setOnClickListener {
            val popup = PopupMenu(context, itemView.findViewById<TextView>(R.id.participantsActionItem), Gravity.TOP, R.attr.actionOverflowMenuStyle, 0)
            popup.inflate(R.menu.menu_participant_action)
            val callparticipant_item = popup.menu.findItem(R.id.callParticipantsItem)
            val name = listOfNotNull(participants[position].title, participants[position].firstname, participants[position].lastname).joinToString(" ")
            callparticipant_item.title = context.getString(R.string.call) + " " + name
            val removeparticipant_item = popup.menu.findItem(R.id.removeParticipantsItem)
            // Call is offered only when a phone number exists; the branches below can only hide it.
            val hasPhoneNumber = participants[position].userPhoneNumber != null
            callparticipant_item.isVisible = hasPhoneNumber
            // Three cases. If the current user is the participant but not the originator, remove
            // becomes "leave case" and call is hidden. If the participant is the originator and
            // someone else is viewing, remove is hidden. Otherwise remove is titled with the name.
            // For example, with participant 7, user 7 and originator 3, the popup offers only
            // leave.
            if (participants[position].userid == userBean!!.userid && caseDetails.originuserid != participants[position].userid) {
                removeparticipant_item.title = context.getString(R.string.text_leave_case)
                callparticipant_item.isVisible = false
            } else if (caseDetails.originuserid == participants[position].userid && userBean.userid != participants[position].userid) {
                callparticipant_item.isVisible = hasPhoneNumber
                removeparticipant_item.isVisible = false
            } else {
                callparticipant_item.isVisible = hasPhoneNumber
                removeparticipant_item.title = context.getString(R.string.action_remove) + " " + name
            }
            // The handler always returns true and so consumes the click, even when no listener was
            // supplied.
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.removeParticipantsItem -> if (participantCLicked != null) {
                        // position is the value given to bind, not re-read from the adapter.
                        participantCLicked.onRemoveParticipants(participants[position], position)
                    }

                    R.id.callParticipantsItem -> if (participantCLicked != null) {
                        participantCLicked.onCallParticipants(participants[position], position)
                    }
                }
                true
            }
            popup.show()
        }

    }
}
