/*
 * Feeds severity labels to a spinner and recolours each row's text. Position 0 shows in the
 * extra-light colour and all later positions in the dark colour, for both the collapsed spinner
 * and its dropdown list.
 */
package com.norvatra.cardionet.arrayadapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.norvatra.cardionet.R

/**
 * The rows are rendered from the resource layout, which must provide a TextView with id spinnerTV.
 */
class SeverityArraySpinner(context: Context, resource: Int, severityList: ArrayList<String>) :
    ArrayAdapter<String>(
        context,
        resource,
        severityList
    ) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)

        view.findViewById<TextView>(R.id.spinnerTV).text = getItem(position)
        // Example: with three labels, index 0 renders light while indexes 1 and 2 render dark.
        view.findViewById<TextView>(R.id.spinnerTV).setTextColor(
            if (position == 0) ContextCompat.getColor(
                context!!,
                R.color.textColorExtraLight
            ) else
                ContextCompat.getColor(context!!, R.color.textColorDark)
        )

        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val view = super.getDropDownView(position, convertView, parent)
        // The null check skips styling when the superclass yields no dropdown view, and that null
        // is returned as is.
        if (view != null) {
            view.findViewById<TextView>(R.id.spinnerTV).text = getItem(position)
            view.findViewById<TextView>(R.id.spinnerTV).setTextColor(
                if (position == 0) ContextCompat.getColor(
                    context!!,
                    R.color.textColorExtraLight
                ) else
                    ContextCompat.getColor(context!!, R.color.textColorDark)
            )
        }
        return view
    }
}
