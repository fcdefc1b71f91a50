package com.norvatra.cardionet

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar

/** The snackbar messages a screen shows (Utils.show*Toast). */
object EcgPush {
    /** Records the text of each snackbar added to [content] from now on. */
    fun messages(content: View): MutableList<String> {
        // The list fills later, as snackbars are added. Only direct children of content are seen.
        val shown = mutableListOf<String>()
        (content as ViewGroup).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                // Only snackbar layouts count. Setting this listener replaces any hierarchy
                // listener content already had.
                if (child is Snackbar.SnackbarLayout)
                    shown += child.findViewById<TextView>(R.id.snackbar_text).text.toString()
            }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        return shown
    }
}
