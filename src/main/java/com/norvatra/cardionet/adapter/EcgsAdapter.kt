/*
 * Lists ECG entries in a RecyclerView, appending items first and then flagging the last one, as
 * the cases list does. Each row also receives the whole ecgs list when it is bound.
 */
package com.norvatra.cardionet.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.Ecg
import com.norvatra.cardionet.viewholder.EcgViewHolder

import java.util.ArrayList

class EcgsAdapter(
    val ecgs: ArrayList<Ecg>,
    private val context: Context
) : RecyclerView.Adapter<EcgViewHolder>() {
    private var ecgItemClickListener: EcgItemClickListener? = null
    fun addEcg(ecg: Ecg) {
        // This does not notify the RecyclerView; the caller must do so, e.g. through modifyLastEcg
        // for the final row.
        ecgs.add(ecg)
    }

    fun modifyLastEcg() {
        if (ecgs.size > 0) {
            // With 3 ecgs, index 2 gets isLastEcg; an empty list is a no-op.
            ecgs[ecgs.lastIndex].isLastEcg = true
            notifyItemChanged(ecgs.lastIndex)
        }
    }

    fun setEcgClickListener(ecgItemClickListener: EcgItemClickListener) {
        this.ecgItemClickListener = ecgItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EcgViewHolder {
        return EcgViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_ecg, null, false)
        )
    }

    override fun getItemCount(): Int {
        return ecgs.size
    }

    override fun onBindViewHolder(holder: EcgViewHolder, position: Int) {
        val ecg = ecgs[position]
        // The listener is null until setEcgClickListener runs.
        holder.bind(ecg, position, context, ecgItemClickListener, ecgs)
    }

    interface EcgItemClickListener {
        fun onEcgClicked(ecg: Ecg,  position: Int)
    }

}
