/*
 * Binds each Location of a shared list to a participant row and passes row clicks, as a user id,
 * to one ParticipantItemClickListener. setClickListener has to run before the first row is bound.
 */
package com.norvatra.cardionet.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.Location
import com.norvatra.cardionet.viewholder.LiveLocationParticipantsViewHolder

import java.util.ArrayList

class LiveLocationParticipantsAdapter(val locationList: ArrayList<Location>,context: Context) :
    RecyclerView.Adapter<LiveLocationParticipantsViewHolder>() {

    /**
     * Nullable even though the constructor requires a context; while it is null, rows are left
     * unbound.
     */
    private var mContext : Context? = context
    /**
     * Declared lateinit, so reading it in onBindViewHolder before setClickListener throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var  mClickListener : ParticipantItemClickListener
    interface ParticipantItemClickListener {

        /**
         * The user id may be null.
         */
        fun onParticipantClicked(userId: Int?)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): LiveLocationParticipantsViewHolder {
        return LiveLocationParticipantsViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.live_location_participant_list_item, null, false)
        )
    }

    override fun getItemCount(): Int {
        // The count comes straight from the list the owner passed in, so the owner's changes show
        // once it notifies the adapter.
        return locationList.size
    }

    override fun onBindViewHolder(holder: LiveLocationParticipantsViewHolder, position: Int) {
        mContext?.let { context ->

            val liveLocationBean = locationList[position]
            holder.bind(liveLocationBean, mClickListener, context)
        }
    }

    fun setClickListener(participantItemClickListener: ParticipantItemClickListener) {
        this.mClickListener = participantItemClickListener
    }
}
