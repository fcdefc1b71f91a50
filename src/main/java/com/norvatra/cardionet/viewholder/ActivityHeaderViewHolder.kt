package com.norvatra.cardionet.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The trailing row after the oldest activity, drawn on top of the feed; it binds nothing.
 */
class ActivityHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
