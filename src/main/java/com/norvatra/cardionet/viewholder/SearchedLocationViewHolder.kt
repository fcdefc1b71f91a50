/*
 * Shows one Baidu suggestion-search result as a row with its key as the label, and reports taps
 * back to the adapter's listener.
 */
package com.norvatra.cardionet.viewholder

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.baidu.mapapi.search.sug.SuggestionResult
import com.norvatra.cardionet.R
import com.norvatra.cardionet.adapter.SearchLocationAdapter

public class SearchedLocationViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    public fun bind(
        search: SuggestionResult.SuggestionInfo,
        position: Int,
        context: Context,
        searchedLocationSelectionListener: SearchLocationAdapter.SearchedLocationSelectionListener
    ) {
        itemView.findViewById<TextView>(R.id.locationName).text = search.key

        itemView.findViewById<ConstraintLayout>(R.id.container)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The position comes from the bind call and is captured by the listener. A tap
                    // therefore reports the index given at bind time, which goes stale if items
                    // move without being rebound.
                    searchedLocationSelectionListener.onSearchedClicked(search, position)
                }
            })
    }
}
