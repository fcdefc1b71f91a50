/*
 * Binds an attachment message sent by the current user: its time, a delivery icon, and a thumbnail
 * loaded asynchronously with Picasso while a progress bar shows. Before each load the image is
 * cleared and the spinner shown, so a recycled row does not keep displaying the previous
 * thumbnail. Picasso's callback then hides the spinner and, on failure, shows a broken-image icon.
 * Tapping the thumbnail forwards the activity and its bind position to the optional listener.
 */
package com.norvatra.cardionet.viewholder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.norvatra.cardionet.R
import com.norvatra.cardionet.adapter.ActivityAdapter
import com.norvatra.cardionet.bean.Activity
import com.norvatra.cardionet.utils.Utils

class MyAttachmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(position: Int, activity: Activity, onActivityItemClickListener: ActivityAdapter.OnActivityItemClickListener?, context: Context) {

        itemView.findViewById<TextView>(R.id.myTimeStampTV).text = Utils.getTimeToShow(activity.timestamp)
        val checkDeliveredIcon = ContextCompat.getDrawable(context, R.drawable.ic_check)
        val notDeliveredIcon = ContextCompat.getDrawable(context, R.drawable.ic_watch_later)
        val brokenImageIcon = ContextCompat.getDrawable(context, R.drawable.ic_broken_image)
        // Only an explicit false shows the clock icon. Both true and null show the check.
        itemView.findViewById<ImageView>(R.id.myAttachmentDeliveryStatusIV).setImageDrawable(if (activity.deliverystatus == false) notDeliveredIcon else checkDeliveredIcon)
        // Clearing first keeps the old row's thumbnail from showing while the new one loads.
        itemView.findViewById<PorterShapeImageView>(R.id.myAttachmentIV).setImageDrawable(null)
        itemView.findViewById<ProgressBar>(R.id.myAttachmentProgressbar).visibility = View.VISIBLE
        Picasso.with(context)
                .load(activity.attachment?.thumbnailurl)
                .into(itemView.findViewById<PorterShapeImageView>(R.id.myAttachmentIV), object : Callback {
                    override fun onSuccess() {
                        itemView.findViewById<ProgressBar>(R.id.myAttachmentProgressbar).visibility = View.GONE
                    }

                    override fun onError() {
                        itemView.findViewById<ProgressBar>(R.id.myAttachmentProgressbar).visibility = View.GONE
                        itemView.findViewById<PorterShapeImageView>(R.id.myAttachmentIV).setImageDrawable(brokenImageIcon)
                    }
                })
        // Picasso reports neither success nor failure for a null thumbnail URL.
        if (activity.attachment?.thumbnailurl == null) {
            itemView.findViewById<ProgressBar>(R.id.myAttachmentProgressbar).visibility = View.GONE
            itemView.findViewById<PorterShapeImageView>(R.id.myAttachmentIV).setImageDrawable(brokenImageIcon)
        }

        // With a null listener the tap does nothing.
        itemView.findViewById<PorterShapeImageView>(R.id.myAttachmentIV).setOnClickListener {
            onActivityItemClickListener?.onActivityItemClicked(activity, position)
        }
    }

}
