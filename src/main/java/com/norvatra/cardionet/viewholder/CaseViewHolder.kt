/*
 * Binds one case row of a RecyclerView list. bind resolves colors and drawables from the given
 * context and stores the case. It then fills the texts, sets visibility, sets the
 * participant-status button and applies text colors, in that order, and finally wires the click
 * listeners. The private helpers all read the stored mCase and the color fields that bind sets, so
 * they only work after bind. Participation status "ACCEPTED" and status "Closed" (compared
 * ignoring letter case almost everywhere) decide most of what the row shows.
 */
package com.norvatra.cardionet.viewholder

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.norvatra.cardionet.R
import com.norvatra.cardionet.adapter.CasesAdapter
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.bean.ChatMessageCollection
import com.norvatra.cardionet.bean.Ecg
import com.norvatra.cardionet.utils.CaseListEvents
import com.norvatra.cardionet.utils.FirebaseAnalyticsManager
import com.norvatra.cardionet.utils.Utils

class CaseViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    /**
     * The case from the latest bind; every helper reads this field rather than a parameter, so the
     * views reflect only the most recent bind.
     */
    private var mCase: Case? = null
    /**
     * These color and drawable fields are refreshed on every bind before the helpers run;
     * updateTextColor unwraps them with !!, so it needs bind to have set them first.
     */
    private var textColorDark: Int? = null
    private var textColorLight: Int? = null
    private var textColorExtraLight: Int? = null
    private var redColor: Int? = null
    private var orangeColor: Int? = null
    private var greenColor: Int? = null
    private var chatDrawable: Drawable? = null
    private var ecgDrawable: Drawable? = null

    fun bind(mCase: Case,
             position: Int,
             casesItemClickListener: CasesAdapter.CasesItemClickListener?,
             context: Context) {
        textColorDark = ContextCompat.getColor(context, R.color.textColorDark)
        textColorLight = ContextCompat.getColor(context, R.color.textColorLight)
        textColorExtraLight = ContextCompat.getColor(context, R.color.textColorExtraLight)
        redColor = ContextCompat.getColor(context, R.color.colorPrimaryDark)
        orangeColor = ContextCompat.getColor(context, R.color.colorWarning)
        greenColor = ContextCompat.getColor(context, R.color.colorNormal)
        chatDrawable = ContextCompat.getDrawable(context, R.drawable.ic_chat)
        ecgDrawable= ContextCompat.getDrawable(context, R.drawable.favion)

        // This must be stored before the helper calls below, since each of them reads mCase.
        this.mCase = mCase
        populateDataText(context)
        updateVisibility()
        checkParticipantStatus()
        // This runs after populateDataText because it may replace the severity text with the
        // CRITICAL tag name and recolor text set there.
        updateTextColor()
        itemView.findViewById<RelativeLayout>(R.id.caseContainer).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("center_id", mCase.origincenterid)
            FirebaseAnalyticsManager.publishEvents(CaseListEvents.CASE_ROW_CLICK.value, bundle)
            // The analytics event is sent for every row click, but the listener is only told when
            // participation is "ACCEPTED", in any letter case, as in the checks used elsewhere.
            if (casesItemClickListener != null && mCase.participationstatus.equals("ACCEPTED", true)) {
                casesItemClickListener.onCaseClicked(mCase, position)
            }
        }
        // The accept and reject buttons are wired unless status exactly equals "ACCEPTED" (letter
        // case matters here); whether the action row is visible is decided separately in
        // updateVisibility.
        if(!mCase.status.equals("ACCEPTED")){
            itemView.findViewById<Button>(R.id.actionReject).setOnClickListener {
                casesItemClickListener?.onRejectClicked(mCase, position)
            }

            itemView.findViewById<Button>(R.id.actionAccept).setOnClickListener {
                casesItemClickListener?.onAcceptClicked(mCase, position)
            }
        }
    }

    private fun populateDataText(context: Context) {
        itemView.findViewById<TextView>(R.id.ageTV).text = mCase?.age.toString()
        itemView.findViewById<TextView>(R.id.genderTV).text = Utils.getFullGenderToShow(mCase?.gender)
        // A null or empty name falls back to a placeholder string in its own color.
        if (!mCase?.patientname.isNullOrEmpty()) {
            itemView.findViewById<TextView>(R.id.patientNameTV).text = mCase?.patientname
        } else {
            showNoPatientName(context)
        }

        // Both timestamps are parsed with the same ISO-8601 pattern with a literal 'Z'.
        itemView.findViewById<TextView>(R.id.timeStampTV).text = Utils.getDateTimeToShow(mCase?.started, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        itemView.findViewById<TextView>(R.id.centerNameTV).text = mCase?.origincentername
        itemView.findViewById<TextView>(R.id.lastMessageTimeTv).text = Utils.getDateTimeToShow(mCase?.lastactivitytime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        itemView.findViewById<TextView>(R.id.notificationCountTV).text = mCase?.unreadmessage.toString()
        itemView.findViewById<Button>(R.id.participantStatusTV).text = mCase?.participationstatus
        // Requires referredcenters to be non-null because of the !!; only the first center is
        // shown, and an empty list or a nameless first center gives "".
        val referredCenterName: String? = when {
            mCase?.referredcenters!!.isNotEmpty() && mCase?.referredcenters!![0].centername != null -> mCase?.referredcenters!![0].centername
            else -> ""
        }

        itemView.findViewById<TextView>(R.id.referredCenterNameTV).text = referredCenterName
        // Accepted participants see the last chat activity, formatted from its event name, user
        // and extra data; anyone else sees the case description.
        val lastActivityMessage: String? = if (mCase?.participationstatus.equals("ACCEPTED",
                        true)) {
            ChatMessageCollection.getLastActivityMessage(mCase?.lastactivity,
                    context,
                    mCase?.lastactivityEventName,
                    mCase?.lastactivityusername,
                    mCase?.lastActivityAdditionalData)
        } else {
            mCase?.description
        }
        itemView.findViewById<TextView>(R.id.lastMessageTV).text = lastActivityMessage

        itemView.findViewById<TextView>(R.id.ecgStatusTV).text = Utils.getSeverityFromString(mCase?.severity)
    }

    private fun updateVisibility() {
        // The unread badge needs both a count above zero and an accepted participation; for
        // example, 3 unread on a pending case stays GONE.
        val notificationVisibility = if (mCase?.unreadmessage != null &&
                mCase?.unreadmessage!! > 0 &&
                mCase?.participationstatus.equals("ACCEPTED", true)) {
            View.VISIBLE
        } else {
            View.GONE
        }
        itemView.findViewById<TextView>(R.id.notificationCountTV).visibility = notificationVisibility
        itemView.findViewById<TextView>(R.id.referredCenterNameTV).visibility = if (mCase?.participationstatus.equals("ACCEPTED", true)) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // The icon matches the text below it: chat for the last activity of accepted cases, the
        // ECG drawable for the description otherwise.
        itemView.findViewById<ImageView>(R.id.lastMessageIcon).setImageDrawable(if (mCase?.participationstatus.equals("ACCEPTED", true)) {
            chatDrawable
        } else {
            ecgDrawable
        })


        itemView.findViewById<RelativeLayout>(R.id.badgeClosed).visibility = if (mCase?.status.equals("Closed", true)) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // INVISIBLE rather than GONE keeps the time's space in the layout when it is hidden.
        var showLastMessageTimeVisibility = View.INVISIBLE

        if (mCase?.status.equals("Closed", true).not() && mCase?.participationstatus.equals("ACCEPTED", true)) {
            showLastMessageTimeVisibility = View.VISIBLE
        }
        itemView.findViewById<TextView>(R.id.lastMessageTimeTv).visibility = showLastMessageTimeVisibility

        // The action row is shown only for a pending answer, meaning neither accepted nor
        // rejected, on a case that is not closed; e.g. "PENDING" on an open case is VISIBLE.
        itemView.findViewById<RelativeLayout>(R.id.actionLL).visibility = if (mCase?.participationstatus.equals("ACCEPTED", true).not() &&
                mCase?.status.equals("Closed", true).not() &&
                mCase?.participationstatus.equals("REJECTED", true).not()) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // A null isLastCase counts as false, so the end marker shows only when the flag is true.
        itemView.findViewById<View>(R.id.endOfDataView).visibility = if (mCase?.isLastCase == true) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun updateTextColor() {
        when {
            // The first matching branch wins: a severity containing "CRITICAL" is red even if it
            // also contains "ABNORMAL", and a null or unmatched severity is green.
            mCase?.severity != null && mCase?.severity!!.contains("CRITICAL", ignoreCase = true) -> itemView.findViewById<TextView>(R.id.ecgStatusTV).setTextColor(redColor!!)
            mCase?.severity != null && mCase?.severity!!.contains("ABNORMAL", ignoreCase = true) -> itemView.findViewById<TextView>(R.id.ecgStatusTV).setTextColor(orangeColor!!)
            else -> itemView.findViewById<TextView>(R.id.ecgStatusTV).setTextColor((greenColor!!))
        }

        // A CRITICAL tag overrides both the severity text and its color; a null tag list only
        // hides tagsTv.
        mCase?.tags?.let { tagArray ->
            if (tagArray.contains(Ecg.Tags.CRITICAL.name)) {
                val ecgStatusView = itemView.findViewById<TextView>(R.id.ecgStatusTV)
                ecgStatusView.text = Ecg.Tags.CRITICAL.name
                redColor?.let {
                    ecgStatusView.setTextColor(it)
                }
            }

            // This is an exact element match on the tag list, not a substring search.
            if (tagArray.contains(Ecg.Tags.STEMI_CRITICAL.name)) {
                itemView.findViewById<TextView>(R.id.tagsTv).visibility = View.VISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.tagsTv).visibility = View.GONE
            }
        } ?: kotlin.run {
            itemView.findViewById<TextView>(R.id.tagsTv).visibility = View.GONE
        }

        // Closed or rejected rows dim every field to the extra-light color; otherwise primary
        // fields are dark and secondary ones light. Because this runs after populateDataText, it
        // also replaces the color the no-name placeholder was given.
        if (mCase?.status.equals("Closed", true) || mCase?.participationstatus.equals("REJECTED", true)) {
            itemView.findViewById<TextView>(R.id.ageTV).setTextColor(textColorExtraLight!!)
            itemView.findViewById<TextView>(R.id.genderTV).setTextColor(textColorExtraLight!!)
            itemView.findViewById<TextView>(R.id.patientNameTV).setTextColor(textColorExtraLight!!)
            itemView.findViewById<TextView>(R.id.timeStampTV).setTextColor(textColorExtraLight!!)
            itemView.findViewById<TextView>(R.id.lastMessageTV).setTextColor(textColorExtraLight!!)
            itemView.findViewById<TextView>(R.id.centerNameTV).setTextColor(textColorExtraLight!!)
            itemView.findViewById<TextView>(R.id.referredCenterNameTV).setTextColor(textColorExtraLight!!)
        } else {
            itemView.findViewById<TextView>(R.id.ageTV).setTextColor(textColorDark!!)
            itemView.findViewById<TextView>(R.id.genderTV).setTextColor(textColorDark!!)
            itemView.findViewById<TextView>(R.id.patientNameTV).setTextColor(textColorDark!!)
            itemView.findViewById<TextView>(R.id.timeStampTV).setTextColor(textColorLight!!)
            itemView.findViewById<TextView>(R.id.lastMessageTV).setTextColor(textColorLight!!)
            itemView.findViewById<TextView>(R.id.centerNameTV).setTextColor(textColorLight!!)
            itemView.findViewById<TextView>(R.id.referredCenterNameTV).setTextColor(textColorLight!!)
        }
    }

    private fun checkParticipantStatus() {
        // Closed cases always hide the participant-status button; on open cases it appears only
        // when participation is REJECTED.
        if (mCase?.status.equals("Closed", true)) {
            itemView.findViewById<Button>(R.id.participantStatusTV).visibility = View.GONE
        } else {

            itemView.findViewById<Button>(R.id.participantStatusTV).visibility = when {
                mCase?.participationstatus.equals("ACCEPTED", true).not() &&
                        mCase?.status.equals("Closed", true) -> View.VISIBLE
                mCase?.participationstatus.equals("REJECTED", true) -> View.VISIBLE
                else -> View.GONE
            }
        }
    }

    private fun showNoPatientName(context: Context) {
        itemView.findViewById<TextView>(R.id.patientNameTV).setTextColor(ContextCompat.getColor(context, R.color.textColorSeen))
        itemView.findViewById<TextView>(R.id.patientNameTV).text = context.getString(R.string.no_patient_name)
    }
}
