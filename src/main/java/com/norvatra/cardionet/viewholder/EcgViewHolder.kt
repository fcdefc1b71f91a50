/*
 * Binds one ECG record to a list row: age, gender, acquisition time, patient, center, status text,
 * flag icons, and a row click. The bind method reads its colours from resources on each call and
 * then takes one of two styling paths. The dimmed path is for ECGs that errored, were skipped, or
 * belong to a closed case. The normal path colours the status by severity. Most views are restyled
 * on both paths, so a recycled row drops the look of the ECG it showed before.
 */
package com.norvatra.cardionet.viewholder

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.norvatra.cardionet.R
import com.norvatra.cardionet.adapter.EcgsAdapter
import com.norvatra.cardionet.bean.Ecg
import com.norvatra.cardionet.utils.EcgListEvents
import com.norvatra.cardionet.utils.FirebaseAnalyticsManager
import com.norvatra.cardionet.utils.Utils

class EcgViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

    /**
     * position is the index captured at bind time and is passed through to the listener. ecgs is
     * the list that the click handler indexes by the holder's current adapter position.
     */
    fun bind(ecg: Ecg, position: Int, context: Context, ecgItemClickListener: EcgsAdapter.EcgItemClickListener?, ecgs: ArrayList<Ecg>) {
        val textColorDark = ContextCompat.getColor(context, R.color.textColorDark)
        val textColorLight = ContextCompat.getColor(context, R.color.textColorLight)
        val textColorExtraLight = ContextCompat.getColor(context, R.color.textColorExtraLight)
        val primaryDarkColor = ContextCompat.getColor(context, R.color.colorPrimaryDark)
        val warningColor = ContextCompat.getColor(context, R.color.colorWarning)
        val normalColor = ContextCompat.getColor(context, R.color.colorNormal)

        // The click listener is replaced on each bind. It logs an analytics event carrying the
        // ECG's center id, then hands the listener the item at the adapter position at click time
        // together with the position captured when bind ran.
        itemView.findViewById<RelativeLayout>(R.id.container).setOnClickListener(View.OnClickListener {
            val args = Bundle()
            args.putString("center_id", ecg.centerid)
            FirebaseAnalyticsManager.publishEvents(EcgListEvents.ECG_ROW_CLICK.value, args)
            if (ecgItemClickListener != null) {
                ecgItemClickListener.onEcgClicked(ecgs[this@EcgViewHolder.adapterPosition], position)
            }
        })
        // A null age shows as "-". Any other value shows as its string form.
        itemView.findViewById<TextView>(R.id.ageTV).setText(if (ecg.age == null) "-" else ecg.age.toString())
        itemView.findViewById<TextView>(R.id.genderTV).setText(Utils.getFullGenderToShow(ecg.gender))
        // acquiredon is parsed with this ISO-8601 UTC pattern with milliseconds before formatting.
        itemView.findViewById<TextView>(R.id.timeStampTV).setText(Utils.getDateTimeToShow(ecg.acquiredon, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))

        // The name is appended after a comma only when it is non-empty and not the literal "-" or
        // "null". For example, id P12 with name Ann gives "P12, Ann", and name "null" gives just
        // "P12".
        val patientName = if (!ecg.patientName.isNullOrEmpty() && !ecg.patientName.equals("-") && !ecg.patientName.equals("null")) ", ".plus(ecg.patientName) else ""
        // If patientid is null the label is empty, even when a name is present.
        itemView.findViewById<TextView>(R.id.patientNameTV).text = ecg.patientid?.plus(patientName).orEmpty()

        itemView.findViewById<TextView>(R.id.centerNameTV).text = ecg.centername
        if (!ecg.caseid.isNullOrEmpty()) {
            itemView.findViewById<ImageView>(R.id.caseStatusIcon).visibility = View.VISIBLE
        } else {
            itemView.findViewById<ImageView>(R.id.caseStatusIcon).visibility = View.GONE
        }

        // The priority icon shows only when isPrioritised is exactly 1. Null and every other value
        // hide it.
        ecg.isPrioritised?.let {
            itemView.findViewById<ImageView>(R.id.prioritizeIcon).visibility = if (it == 1) View.VISIBLE else View.GONE
        } ?: kotlin.run {
            itemView.findViewById<ImageView>(R.id.prioritizeIcon).visibility = View.GONE
        }
        // isLastEcg is nullable, so null is treated like false.
        itemView.findViewById<View>(R.id.endOfDataView).visibility = if (ecg.isLastEcg == true) View.VISIBLE else View.GONE

        // A row is dimmed if haserror is 1, or skip is 1, or a case id exists and casestatus
        // contains "CLOSED" in any case. The !! requires casestatus to be non-null whenever caseid
        // is non-empty, or this line throws.
        if ((ecg.haserror == 1 || ecg.skip == 1) || (!ecg.caseid.isNullOrEmpty() && ecg.casestatus!!.contains("CLOSED", true))) {
            itemView.findViewById<TextView>(R.id.ecgStatusTV).setTextColor(textColorDark)
            // Error takes precedence over skip, which takes precedence over severity. An ECG with
            // haserror 1 and skip 1 shows the errored text.
            if (ecg.haserror != null && ecg.haserror == 1) {
                itemView.findViewById<TextView>(R.id.ecgStatusTV).setText(context.getString(R.string.errored))
            } else if (ecg.skip != null && ecg.skip == 1) {
                itemView.findViewById<TextView>(R.id.ecgStatusTV).setText(context.getString(R.string.skipped))
            } else {
                // This branch is reached only by closed-case rows, which show their severity in
                // the faint colour.
                itemView.findViewById<TextView>(R.id.ecgStatusTV).setText(Utils.getSeverityFromString(ecg.status))
                itemView.findViewById<TextView>(R.id.ecgStatusTV).setTextColor(textColorExtraLight)
            }
            if (ecg.tags != null) {
                // A CRITICAL tag replaces whatever status text was set above, including errored or
                // skipped.
                if (ecg.tags.contains(Ecg.Tags.CRITICAL.name)) {
                    itemView.findViewById<TextView>(R.id.ecgStatusTV).text = Ecg.Tags.CRITICAL.name
                    itemView.findViewById<TextView>(R.id.ecgStatusTV).setTextColor(textColorExtraLight)
                }
                if (ecg.tags.contains(Ecg.Tags.STEMI_CRITICAL.name)) {
                    itemView.findViewById<TextView>(R.id.tagsTv).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<TextView>(R.id.tagsTv).visibility = View.GONE
                }
            } else {
                itemView.findViewById<TextView>(R.id.tagsTv).visibility = View.GONE
            }

            // Forced visible here, so every dimmed row shows the case icon even when it has no
            // case id.
            itemView.findViewById<ImageView>(R.id.caseStatusIcon).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.ageTV).setTextColor(textColorExtraLight)
            itemView.findViewById<TextView>(R.id.genderTV).setTextColor(textColorExtraLight)
            itemView.findViewById<TextView>(R.id.patientNameTV).setTextColor(textColorExtraLight)
            itemView.findViewById<TextView>(R.id.timeStampTV).setTextColor(textColorExtraLight)
            itemView.findViewById<TextView>(R.id.centerNameTV).setTextColor(textColorExtraLight)
            // Half alpha greys the tag label along with the rest of the dimmed row.
            itemView.findViewById<TextView>(R.id.tagsTv).alpha = 0.5f
        } else {
            itemView.findViewById<TextView>(R.id.ecgStatusTV).setText(Utils.getSeverityFromString(ecg.status))
            if (ecg.status != null) {
                // CRITICAL is tested before ABNORMAL, so a status containing both words gets the
                // primary dark colour. A null status leaves the text colour as it was.
                if (ecg.status.contains("CRITICAL", true)) {
                    itemView.findViewById<TextView>(R.id.ecgStatusTV).setTextColor(primaryDarkColor)
                } else if (ecg.status.contains("ABNORMAL", true)) {
                    itemView.findViewById<TextView>(R.id.ecgStatusTV).setTextColor(warningColor)
                } else {
                    itemView.findViewById<TextView>(R.id.ecgStatusTV).setTextColor(normalColor)
                }
            }
            if (ecg.tags != null) {
                // As in the dimmed path, a CRITICAL tag overrides the severity text, but here it
                // is coloured primary dark.
                if (ecg.tags.contains(Ecg.Tags.CRITICAL.name)) {
                    itemView.findViewById<TextView>(R.id.ecgStatusTV).text = Ecg.Tags.CRITICAL.name
                    itemView.findViewById<TextView>(R.id.ecgStatusTV).setTextColor(primaryDarkColor)
                }
                if (ecg.tags.contains(Ecg.Tags.STEMI_CRITICAL.name)) {
                    itemView.findViewById<TextView>(R.id.tagsTv).visibility = View.VISIBLE
                    // Alpha is reset to 1 because a dimmed bind may have left this recycled view
                    // at 0.5.
                    itemView.findViewById<TextView>(R.id.tagsTv).alpha = 1f
                } else {
                    itemView.findViewById<TextView>(R.id.tagsTv).visibility = View.GONE
                }
            } else {
                itemView.findViewById<TextView>(R.id.tagsTv).visibility = View.GONE
            }
            // These colours undo the faint colours a dimmed bind may have left on the recycled
            // row.
            itemView.findViewById<TextView>(R.id.ageTV).setTextColor(textColorDark)
            itemView.findViewById<TextView>(R.id.genderTV).setTextColor(textColorDark)
            itemView.findViewById<TextView>(R.id.patientNameTV).setTextColor(textColorDark)
            itemView.findViewById<TextView>(R.id.timeStampTV).setTextColor(textColorLight)
            itemView.findViewById<TextView>(R.id.centerNameTV).setTextColor(textColorLight)
        }
    }
}
