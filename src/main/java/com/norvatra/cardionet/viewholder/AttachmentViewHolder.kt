package com.norvatra.cardionet.viewholder

import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.norvatra.cardionet.R
import com.norvatra.cardionet.adapter.AttachmentsAdapter
import com.norvatra.cardionet.bean.Attachment

/**
 * One attachment thumbnail; the remove control shows only while attachments can be edited.
 */
class AttachmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Loading falls back to the broken-image drawable when the thumbnail fails. Tapping the image
     * reports the position given at bind time.
     */
    fun bind(attachment: Attachment, position: Int, isAddNewAttachmentEnabled: Boolean, listener: AttachmentsAdapter.OnImageClickListener?, context: Context) {
        Picasso.with(context).load(attachment.thumbnailurl).error(R.drawable.ic_broken_image)
            .into(itemView.findViewById<ImageView>(R.id.attachmentIV))
        itemView.findViewById<ImageView>(R.id.attachmentIV).setOnClickListener {
            listener?.onImageClicked(attachment, position)
        }
        // This is set on every bind because rows are recycled: a row reused while editing is off
        // must lose the remove control.
        itemView.findViewById<ImageView>(R.id.removeAttachmentIV).visibility = if (isAddNewAttachmentEnabled) View.VISIBLE else View.GONE
        // adapterPosition, not the bound one, so removals after an earlier removal hit the right row.
        itemView.findViewById<ImageView>(R.id.removeAttachmentIV).setOnClickListener {
            // The captured flag is checked again, so this click removes nothing when editing is
            // off.
            if (isAddNewAttachmentEnabled) listener?.onRemoveImageClicked(attachment, adapterPosition)
        }
    }
}
