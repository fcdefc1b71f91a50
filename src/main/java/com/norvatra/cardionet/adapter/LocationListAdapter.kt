/*
 * Backs the location list by owning the ArrayList passed in at construction. updateList appends
 * one Location and redraws every row. Each row shows that location's latitude and longitude as
 * text.
 */
package com.norvatra.cardionet.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.Location

import java.util.ArrayList

class LocationListAdapter(private val locations :ArrayList<Location>) : RecyclerView.Adapter<LocationListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_location, null))
    }

    /**
     * Appends at the end, so rows stay in arrival order; duplicates are kept and the list is never
     * trimmed.
     */
    fun updateList(location :Location) {
        locations.add(location)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return locations.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val detail = locations[position]

        holder.bind(detail)
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(location : Location){
            // For lat 12.5 and lng 77.25, this sets the label to "Latitude 12.5 Longitude 77.25",
            // using Kotlin's default Double formatting.
            itemView.findViewById<TextView>(R.id.locationDetails).text = "Latitude ${location.lat} Longitude ${location.lng}"
        }
    }
}
