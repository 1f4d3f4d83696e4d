/*
 * Binds a Playlist's items to RecyclerView rows inflated from a caller-given layout. Each holder
 * finds its three text views once and passes clicks and context-menu creation, with the row's
 * adapter position at that moment, to the two listeners. setPlaylist swaps the data, and a null
 * playlist counts as empty.
 */
package com.garlevex.fulltudj.viralmo;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in display order: title, description and, on the current row (bold
 * title), the player state. A click plays a track, a long press opens its context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /** Adds the track's entries to the context menu of a long-pressed row. */
    interface OnTrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextListener contextListener;
    /**
     * Layout resource for each row; it must contain the row_title, row_description and row_state
     * views the holder looks up.
     */
    private final int rowLayout;
    private Playlist playlist;

    PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextListener contextListener,
            Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in size and in its current index.
        notifyDataSetChanged();
    }

    /** The item at the position, or null without a playlist or for an invalid position. */
    AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false), clickListener, contextListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // No null check is needed here: RecyclerView binds only positions below getItemCount,
        // which is 0 without a playlist.
        final AudioItem item = playlist.getItem(position);
        final boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // The state shows only on the current row while the player is not Stopped; every other
        // row, or the current one when Stopped, gets empty text and GONE so the line takes no
        // space.
        final boolean showState = current && playlist.playerState != AudioService.State.Stopped;
        holder.state.setText(showState ? playlist.playerState.name() : "");
        holder.state.setVisibility(showState ? View.VISIBLE : View.GONE);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View row, OnTrackClickListener clickListener, OnTrackContextListener contextListener) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            // The position is read at click time because recycled holders move to other positions;
            // it may be RecyclerView.NO_POSITION (-1) during a pending layout change, and the
            // listener gets that value as is.
            row.setOnClickListener(v -> clickListener.onTrackClick(getAdapterPosition()));
            row.setOnCreateContextMenuListener(
                    (menu, v, menuInfo) -> contextListener.onCreateTrackContextMenu(menu, getAdapterPosition()));
        }
    }
}
