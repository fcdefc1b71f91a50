/*
 * Supplies gender choices to a spinner. In both the selected view and the dropdown rows, the first
 * entry gets a lighter text colour than the rest.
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
 * The resource layout must contain the spinnerTV TextView, because both overrides write through
 * it.
 */
class GenderArraySpinner(context: Context, resource: Int, genderList: ArrayList<String>): ArrayAdapter<String>(context, resource, genderList) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The layout passed as resource must contain a TextView with id spinnerTV, or findViewById
        // returns null and the text assignment throws.
        val view = super.getView(position, convertView, parent)

        view.findViewById<TextView>(R.id.spinnerTV).text = getItem(position)
        // Only index 0 gets textColorExtraLight, which sets it apart visually; every other index
        // uses textColorDark.
        view.findViewById<TextView>(R.id.spinnerTV).setTextColor(
            if (position == 0) ContextCompat.getColor(context!!, R.color.textColorExtraLight) else
                ContextCompat.getColor(context!!, R.color.textColorDark)
        )

        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val view = super.getDropDownView(position, convertView, parent)
        // The dropdown row repeats the getView text and colour rule, applied only when the
        // superclass returns a non-null view.
        if (view != null) {
            view.findViewById<TextView>(R.id.spinnerTV).text = getItem(position)
            view.findViewById<TextView>(R.id.spinnerTV).setTextColor(
                if (position == 0) ContextCompat.getColor(context!!, R.color.textColorExtraLight) else
                    ContextCompat.getColor(context!!, R.color.textColorDark)
            )
        }
        return view
    }
}
