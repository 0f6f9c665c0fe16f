/*
 * Shows each Channel as one inflated channel_item row carrying its name, and hands a tapped row's
 * Channel to the onClick lambda supplied by the owner. The list is only ever replaced whole,
 * through updateChannels, which redraws every row.
 */
package com.example.kheladekho

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ChannelAdapter(
    private var channels: List<Channel>,
    private val onClick: (Channel) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.channel_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.channel_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channel = channels[position]
        holder.name.text = channel.name
        // The listener captures the Channel bound now, so when a recycled view is rebound to
        // another position it gets a new listener and a tap reports the channel that row currently
        // shows.
        holder.itemView.setOnClickListener { onClick(channel) }
    }

    override fun getItemCount(): Int = channels.size

    @SuppressLint("NotifyDataSetChanged")
    fun updateChannels(newChannels: List<Channel>) {
        channels = newChannels
        // With no per-item diff, every visible row is rebound. The notify call must follow the
        // assignment so that getItemCount and onBindViewHolder read the new list.
        notifyDataSetChanged()
    }
}
