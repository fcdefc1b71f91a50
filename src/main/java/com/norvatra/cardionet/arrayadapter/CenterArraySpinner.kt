/*
 * Adapts a list of center names to a spinner and colours each row's text from the matching Center
 * object. The closed view and the dropdown rows use the same colour rule. Row 0 is always dimmed.
 * Later rows are dimmed only when their center reports iscoordinator equal to 0.
 */
package com.norvatra.cardionet.arrayadapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.Centers

/**
 * centerNames is expected to hold one leading entry ahead of centers.centers, so the name at
 * position n pairs with centers.centers[n - 1].
 */
class CenterArraySpinner(context: Context, resource: Int, centerNames : ArrayList<String>,
                         private var centers: Centers) :
    ArrayAdapter<String>(context, resource, centerNames) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)

        view.findViewById<TextView>(R.id.spinnerTV).text = getItem(position)
        // Example: position 0 gets textColorExtraLight. Position 2 reads centers[1], which is
        // dimmed if iscoordinator is 0 and dark if it is 1 or null. With an empty centers list,
        // every row after 0 is dark.
        view.findViewById<TextView>(R.id.spinnerTV).setTextColor(
            if (position != 0) if (centers.centers.size > 0) if (centers.centers[position - 1].iscoordinator != null &&
                centers.centers[position - 1].iscoordinator == 0) ContextCompat.getColor(context!!,
                R.color.textColorExtraLight)
            else ContextCompat.getColor(context!!, R.color.textColorDark)
            else ContextCompat.getColor(context!!, R.color.textColorDark)
            else ContextCompat.getColor(context!!, R.color.textColorExtraLight))

        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val view = super.getDropDownView(position, convertView, parent)
        // Styling runs only when the superclass returns a view; a null view is passed back
        // untouched.
        if (view != null) {
            view.findViewById<TextView>(R.id.spinnerTV).text = getItem(position)
            view.findViewById<TextView>(R.id.spinnerTV).setTextColor(
                if (position != 0) if (centers.centers.size > 0) if (centers.centers[position - 1].iscoordinator != null &&
                    centers.centers[position - 1].iscoordinator == 0) ContextCompat.getColor(context!!,
                    R.color.textColorExtraLight)
                else ContextCompat.getColor(context!!, R.color.textColorDark)
                else ContextCompat.getColor(context!!, R.color.textColorDark)
                else ContextCompat.getColor(context!!, R.color.textColorExtraLight))
        }
        return view
    }
}
