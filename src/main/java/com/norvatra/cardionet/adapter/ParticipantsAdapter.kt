/*
 * Shows case participants in a RecyclerView. Each row gets its position, the full participant
 * list, the current user, the case and a listener for calling or removing a participant.
 * setOnClickParticipant supplies all of these and must run before any row is bound.
 */
package com.norvatra.cardionet.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.bean.Participant
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.viewholder.ParticipantsListViewHolder

import java.util.ArrayList

class ParticipantsAdapter(
    private val participants: ArrayList<Participant>) : RecyclerView.Adapter<ParticipantsListViewHolder>() {
    /**
     * These stay null until setOnClickParticipant runs; onBindViewHolder asserts each with !!, so
     * binding before that throws NullPointerException.
     */
    var participantCLicked: ParticipantCLicked? = null
    var context: Context? = null
    var userBean: UserBean? = null
    var caseDetails: Case? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantsListViewHolder {
        return ParticipantsListViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_participant, null)
        )
    }

    fun setOnClickParticipant(
        listener: ParticipantCLicked,
        context: Context,
        userBean: UserBean,
        caseDetails: Case
    ) {
        this.participantCLicked = listener
        this.context = context
        this.userBean = userBean
        this.caseDetails = caseDetails
    }

    override fun getItemCount(): Int {
        return participants.size
    }

    override fun onBindViewHolder(holder: ParticipantsListViewHolder, position: Int) {
        // The holder gets the whole list plus the position rather than a single participant.
        holder.bind(
            position,
            participants,
            context!!,
            userBean!!,
            caseDetails!!,
            participantCLicked!!
        )
    }

    fun addParticipant(participant: Participant) {
        // Neither adding nor clearing notifies the RecyclerView; the caller must do so after
        // changing the list.
        participants.add(participant)
    }

    fun clearParticipants() {
        participants.clear()
    }



    interface ParticipantCLicked {
        fun onCallParticipants(participant: Participant, position: Int)
        fun onRemoveParticipants(participant: Participant, position: Int)
    }
}
