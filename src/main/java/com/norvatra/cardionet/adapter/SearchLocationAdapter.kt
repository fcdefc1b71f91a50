/*
 * Shows search suggestions in a list and passes each tap on to a listener. The caller supplies the
 * first suggestions, and updateAdapter swaps in a whole new list and redraws every row. Binding
 * hands each row its suggestion, its position, the stored context and the listener, leaving the
 * click wiring to the view holder.
 */
package com.norvatra.cardionet.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.baidu.mapapi.search.sug.SuggestionResult
import com.norvatra.cardionet.R
import com.norvatra.cardionet.viewholder.SearchedLocationViewHolder

class SearchLocationAdapter(
    context: Context,
    private var searches: MutableList<SuggestionResult.SuggestionInfo>,
    var searchedLocationSelectionListener: SearchedLocationSelectionListener
) : RecyclerView.Adapter<SearchedLocationViewHolder>() {

    private val mContext: Context = context

    /**
     * Keeps the caller's list reference instead of copying it, so later changes the caller makes
     * to that list appear at the next bind.
     */
    fun updateAdapter(searches: MutableList<SuggestionResult.SuggestionInfo>){
        this.searches = searches
        notifyDataSetChanged()
    }

    /**
     * Lets the host react to a tapped suggestion.
     */
    interface SearchedLocationSelectionListener {
        fun onSearchedClicked(search: SuggestionResult.SuggestionInfo, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchedLocationViewHolder {
        // Inflates against the parent for layout params with attachToRoot false, because
        // RecyclerView attaches the row itself.
        return SearchedLocationViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_search_location, parent, false
            )
        )
    }

    override fun getItemCount(): Int {
        return searches.size
    }

    override fun onBindViewHolder(holder: SearchedLocationViewHolder, position: Int) {
        val searchDetails = searches[position]
        holder.bind(searchDetails, position, mContext, searchedLocationSelectionListener)
    }
}
