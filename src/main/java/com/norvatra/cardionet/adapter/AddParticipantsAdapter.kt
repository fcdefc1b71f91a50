/*
 * Shows internal participants followed by external ones, and each list gets a header row only when
 * it is non-empty. getItemCount adds up the rows. getItemViewType decides header or item from the
 * position and, as a side effect, records in isInterParticipantsArray which section that position
 * falls in. onBindViewHolder then hands that flag to the holders. The update methods append to the
 * constructor's lists and refresh the whole view.
 */
package com.norvatra.cardionet.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.Participant
import com.norvatra.cardionet.viewholder.HeaderViewHolder
import com.norvatra.cardionet.viewholder.ParticipantsViewHolder

class AddParticipantsAdapter (
    private val internalParticipants: ArrayList<Participant>,
    private val externalParticipants: ArrayList<Participant>,
    context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder> () {
    private var listener: OnParticipantClickListener? = null
    private var mContext: Context = context
    private var VIEW_TYPE_HEADER = 100
    private var VIEW_TYPE_ITEM = 101
    private var caseid: Int? = null
    /**
     * Both header titles are read once from string resources at construction.
     */
    private var INTERNAL_PARTICIPANTS = mContext.getString(R.string.title_internal_participants)
    private var EXTERNAL_PARTICIPANTS = mContext.getString(R.string.title_external_participants)
    /**
     * getItemViewType writes this and onBindViewHolder reads it, so binding uses the section seen
     * by the latest getItemViewType call. When only the external list has rows it is never written
     * and keeps its earlier value.
     */
    private var isInterParticipantsArray = false

    interface OnParticipantClickListener {
        fun onInternalParticipantClicked(internalParticipant: Participant, position: Int)
        fun onExternalParticipantClicked(externalParticipant: Participant, position: Int)
    }

    fun setOnParticipantClickListener (listener: OnParticipantClickListener) {
        this.listener = listener
    }

    /**
     * Appends without checking for duplicates, so a participant passed twice shows twice.
     */
    fun updateExternalParticipants (externalParticipants: ArrayList<Participant>) {
        for (participant in externalParticipants) {
            this.externalParticipants.add(participant)
        }
        notifyDataSetChanged()
    }

    fun updateCaseid (caseid: Int?) {
        this.caseid = caseid
    }

    fun updateInternalParticipants (internalParticipants: ArrayList<Participant>) {
        for (participant in internalParticipants) {
            this.internalParticipants.add(participant)
        }
        notifyDataSetChanged()
    }

    /**
     * For example, 3 internal and 2 external give (3+1)+(2+1)=7 rows, and two empty lists give 0.
     */
    override fun getItemCount(): Int {
        var counter = 0

        if (this.internalParticipants.size > 0) counter += this.internalParticipants.size + 1
        if (this.externalParticipants.size > 0) counter += this.externalParticipants.size + 1

        return counter
    }

    /**
     * With 3 internal and 2 external, positions 0–3 are the internal section with its header at 0,
     * position 4 is the external header, and 5–6 are external items. Both comparisons in the first
     * test reduce to position <= internal size. When only one list has rows, position 0 is its
     * header.
     */
    override fun getItemViewType(position: Int): Int
    {
        if (this.internalParticipants.size > 0 && this.internalParticipants.size >= position &&
            position <= this.internalParticipants.size){
            this.isInterParticipantsArray = true
            return if (position == 0) VIEW_TYPE_HEADER else VIEW_TYPE_ITEM
        }
        return if (this.internalParticipants.size > 0 && this.externalParticipants.size > 0) {
            this.isInterParticipantsArray = false
            if (position == this.internalParticipants.size + 1) VIEW_TYPE_HEADER else VIEW_TYPE_ITEM
        } else {
            if (position == 0) VIEW_TYPE_HEADER else VIEW_TYPE_ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == VIEW_TYPE_HEADER) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_add_participants_header, null)
            viewHolder = HeaderViewHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_add_participants, null)
            viewHolder = ParticipantsViewHolder(itemView)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Item holders get the raw adapter position, not an index into either list. The listener
        // is unwrapped with !!, so setOnParticipantClickListener must run before any item binds.
        if (holder is HeaderViewHolder) {
            holder.bind(this.isInterParticipantsArray, INTERNAL_PARTICIPANTS, EXTERNAL_PARTICIPANTS)
        } else if (holder is ParticipantsViewHolder) {
            holder.bind(position, this.isInterParticipantsArray, this.internalParticipants,
                this.externalParticipants, this.mContext, this.listener!!)
        }
    }
}
