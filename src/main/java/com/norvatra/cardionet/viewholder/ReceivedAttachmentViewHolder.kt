/*
 * Binds a received attachment row: sender name, timestamp, and a thumbnail loaded by Picasso into
 * a shaped image view. A progress bar stays up while the image loads, and a broken-image drawable
 * appears on failure. Tapping the image passes the activity and its bind position to the
 * ActivityAdapter listener, if one is set.
 */
package com.norvatra.cardionet.viewholder

import android.content.Context
import android.view.View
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

class ReceivedAttachmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(position: Int, activity: Activity, onActivityItemClickListener: ActivityAdapter.OnActivityItemClickListener?, context: Context) {

        itemView.findViewById<TextView>(R.id.receivedTimeStampTV).text = Utils.getTimeToShow(activity.timestamp)
        itemView.findViewById<TextView>(R.id.messageOwnerTV).text = activity.username

        val brokenImage = ContextCompat.getDrawable(context, R.drawable.ic_broken_image)
        // The old image is cleared and the spinner shown, so a recycled row does not briefly show
        // the previous thumbnail.
        itemView.findViewById<PorterShapeImageView>(R.id.receivedAttachmentIV).setImageDrawable(null)
        itemView.findViewById<ProgressBar>(R.id.receivedttachmentProgressbar).visibility = View.VISIBLE
        // The spinner stays visible until Picasso reports success or failure. Picasso reports
        // neither for a null thumbnail URL, so that row shows the broken image below at once.
        Picasso.with(context).load(activity.attachment?.thumbnailurl).into(itemView.findViewById<PorterShapeImageView>(R.id.receivedAttachmentIV),
                object : Callback {
                    // On success Picasso has already placed the image, so only the spinner needs
                    // hiding.
                    override fun onSuccess() {
                        itemView.findViewById<ProgressBar>(R.id.receivedttachmentProgressbar).visibility = View.GONE
                    }

                    override fun onError() {
                        itemView.findViewById<ProgressBar>(R.id.receivedttachmentProgressbar).visibility = View.GONE
                        itemView.findViewById<PorterShapeImageView>(R.id.receivedAttachmentIV).setImageDrawable(brokenImage)
                    }

                }
        )
        if (activity.attachment?.thumbnailurl == null) {
            itemView.findViewById<ProgressBar>(R.id.receivedttachmentProgressbar).visibility = View.GONE
            itemView.findViewById<PorterShapeImageView>(R.id.receivedAttachmentIV).setImageDrawable(brokenImage)
        }
        // The listener receives the position given to bind, not one read again at click time.
        itemView.findViewById<PorterShapeImageView>(R.id.receivedAttachmentIV).setOnClickListener {
            if (onActivityItemClickListener != null) {
                onActivityItemClickListener.onActivityItemClicked(activity, position)
            }
        }
    }
}
