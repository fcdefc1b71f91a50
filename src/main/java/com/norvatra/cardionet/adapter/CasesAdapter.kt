/*
 * Shows a list of cases in a RecyclerView, handing each row its case, position, click listener and
 * context when it is bound.
 */
package com.norvatra.cardionet.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.viewholder.CaseViewHolder

import java.util.ArrayList

class CasesAdapter(
    val cases: ArrayList<Case>,
    private var mContext: Context
) : RecyclerView.Adapter<CaseViewHolder>() {
    private var casesItemClickListener: CasesItemClickListener? = null
    fun addCase(case: Case) {
        // This appends without notifying the RecyclerView; the caller must notify it, or call
        // modifyLastCase, which refreshes only the last row.
        cases.add(case)
    }
    fun modifyLastCase() {
        if (cases.size > 0) {
            // Flags the final item, e.g. index 4 when there are 5 cases; an empty list is left
            // untouched.
            cases[cases.lastIndex].isLastCase = true
            notifyItemChanged(cases.lastIndex)
        }
    }
    fun setCasesClickListener(casesItemClickListener: CasesItemClickListener) {
        this.casesItemClickListener = casesItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CaseViewHolder {
        return CaseViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_case

                , null)
        )
    }

    override fun getItemCount(): Int {
        return cases.size
    }

    override fun onBindViewHolder(holder: CaseViewHolder, position: Int) {
        val case = cases[position]
        // The listener is still null here if setCasesClickListener has not been called.
        holder.bind(case, position, casesItemClickListener, mContext)
    }

    interface CasesItemClickListener {
        fun onAcceptClicked(case: Case, position: Int)
        fun onRejectClicked(case: Case, position: Int)
        fun onCaseClicked(case: Case, position: Int)
    }
}
