/*
 * Feeds a RecyclerView of attachments that can start with an extra add-new row at position 0. When
 * that row is present, every attachment moves down by one. Item types, holder creation, item count
 * and binding all depend on that offset, so they must be changed together. Clicks reach the owner
 * through one OnImageClickListener set on the adapter.
 */
package com.norvatra.cardionet.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.Attachment
import com.norvatra.cardionet.viewholder.AttachmentViewHolder

import java.util.ArrayList

class AttachmentsAdapter(
    private val isAddNewAttachmentEnabled: Boolean,
    val attachments: ArrayList<Attachment>,
    private val context: Activity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val VIEW_TYPE_ADD_NEW_ATTACHMENT = 101
    private val VIEW_TYPE_ATTACHMENT = 111
    /**
     * Position 0 always gets the add-new type, even when add-new is disabled; onCreateViewHolder
     * then makes a plain attachment holder for it.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> VIEW_TYPE_ADD_NEW_ATTACHMENT
            else -> VIEW_TYPE_ATTACHMENT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_ADD_NEW_ATTACHMENT -> {
                when (isAddNewAttachmentEnabled) {
                    true -> AddNewAttachmentViewHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_add_new_attachemnt, null))

                    false -> AttachmentViewHolder(
                        LayoutInflater.from(parent.context).inflate(R.layout.item_attachemnt, null)
                    )
                }
            }
            else -> AttachmentViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_attachemnt, null)
            )
        }
    }

    override fun getItemCount(): Int {
        // With add-new enabled and 3 attachments this returns 4; with it disabled, it returns 3.
        return if (isAddNewAttachmentEnabled) attachments.size + 1 else attachments.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is AttachmentViewHolder -> {
                // This undoes the add-new offset: when enabled, position 2 maps to attachments[1];
                // when disabled, it maps to attachments[2]. The listener is handed over as it
                // stands at bind time.
                holder.bind(
                    attachments[if (isAddNewAttachmentEnabled) position - 1 else position],
                    position,
                    isAddNewAttachmentEnabled,
                    onImageClickListener,
                    context
                )
            }
            is AddNewAttachmentViewHolder -> {
                holder.bind(position)
            }
        }
    }

    fun setOnImageClickListener(onImageClickListener: OnImageClickListener) {
        this.onImageClickListener = onImageClickListener
    }

    fun addAttachment(attachment: Attachment) {
        // Index 0 puts the newest attachment right after the add-new row, which shifts every later
        // row, so the whole set is redrawn.
        this.attachments.add(0, attachment)
        notifyDataSetChanged()
    }

    fun removeAttachment(attachment: Attachment, position: Int) {
        // remove drops the first equal attachment; position must be the adapter position, which
        // includes the add-new offset when enabled.
        this.attachments.remove(attachment)
        notifyItemRemoved(position)
    }

    private var onImageClickListener: OnImageClickListener? = null

    interface OnImageClickListener {
        fun onAddNewClicked(position: Int)
        fun onRemoveImageClicked(attachment: Attachment, position: Int)
        fun onImageClicked(attachment: Attachment, position: Int)
    }

    inner class AddNewAttachmentViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(position: Int) {

            itemView.findViewById<ImageView>(R.id.addNewAttachmentIV).setOnClickListener {
                // The outer listener is read at click time, so a listener set after binding still
                // gets add-new clicks.
                onImageClickListener?.onAddNewClicked(position)
            }


        }

    }
}
