/*
 * Shows suggestion strings in a RecyclerView, binding each one to a data-bound row. Tapping a row
 * reports its string to the registered listener. New suggestions can be appended with only the
 * added range notified, or all of them can be cleared at once.
 */
package com.norvatra.cardionet.ui.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.norvatra.cardionet.databinding.SearchResultSuggestionItemBinding

class SearchSuggestionAdapter(var suggestionList: List<String>) :
    RecyclerView.Adapter<SearchSuggestionAdapter.SearchSuggestionViewHolder>() {

    private var suggestionOptionClickListener: SuggestionOptionClickListener? = null
    private lateinit var context: Context

    fun setOnSuggestionItemClickListener(listener: SuggestionOptionClickListener) {
        suggestionOptionClickListener = listener
    }

    /**
     * Appends after the existing items and notifies only the inserted range. For example, 10
     * existing and 5 new gives an insert at position 10 with count 5. The parameter shadows the
     * property, so this. is needed to reach the stored list.
     */
    fun addSuggestions(suggestionList: List<String>) {
        val previousCount = itemCount
        this.suggestionList = this.suggestionList.plus(suggestionList)
        notifyItemRangeInserted(previousCount, suggestionList.size)
    }

    /**
     * Every item is removed, so the whole data set is reported as changed instead of a range.
     */
    fun removeAllSuggestion() {
        this.suggestionList = emptyList()
        notifyDataSetChanged()
    }

    /**
     * The holder is inner so it can reach the adapter's listener. The listener is read at click
     * time, so a listener set after binding still receives taps.
     */
    inner class SearchSuggestionViewHolder(itemView: View, private val binding: SearchResultSuggestionItemBinding) :
            RecyclerView.ViewHolder(itemView) {
        fun bind(suggestion: String) {
            binding.suggestion = suggestion
            binding.root.setOnClickListener {
                suggestionOptionClickListener?.onSuggestionSelected(suggestion)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchSuggestionViewHolder {
        // The parent's context is kept and used to inflate each row's binding.
        context = parent.context
        val binding = SearchResultSuggestionItemBinding.inflate(LayoutInflater.from(context), parent, false)
        return SearchSuggestionViewHolder(binding.root, binding)
    }

    override fun getItemCount(): Int {
        return suggestionList.size
    }

    override fun onBindViewHolder(holder: SearchSuggestionViewHolder, position: Int) {
        holder.bind(suggestionList[position])
    }
}
