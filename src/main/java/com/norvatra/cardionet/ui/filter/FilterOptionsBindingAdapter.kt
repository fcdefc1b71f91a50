/*
 * Data-binding adapters for filter rows: one sets a TextView's text color from its selection
 * state, and the other hides a view when its option type is DATE_RANGE.
 */
package com.norvatra.cardionet.ui.filter

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.databinding.BindingAdapter
import com.norvatra.cardionet.R

object FilterOptionsBindingAdapter {

    @BindingAdapter("setTextColor")
    @JvmStatic
    fun setTextColor(textView: TextView, isSelected: Boolean? = null) {
        // A null selection leaves the current text color unchanged.
        if (isSelected != null) {
            // colorId holds the resolved color int returned by ContextCompat.getColor, not a
            // resource id.
            val colorId = if (isSelected) ContextCompat.getColor(textView.context, R.color.selected_filter_category_background_color)
            else ContextCompat.getColor(textView.context, R.color.text_color)
            textView.setTextColor(colorId)
        }
    }

    @JvmStatic
    @BindingAdapter("app:filterVisibility")
    fun setFilterVisibility(view: View, filterOptionType: FilterOptionType?) {
        // A null option type is not DATE_RANGE, so the view stays visible.
        val visibility = if (filterOptionType != FilterOptionType.DATE_RANGE) View.VISIBLE else View.GONE
        view.visibility = visibility
    }
}
