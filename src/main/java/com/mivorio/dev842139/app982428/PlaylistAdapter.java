/*
 * Adapts a Playlist to a RecyclerView, reading the playlist only when a row is bound. Because of
 * that, setPlaylist calls notifyDataSetChanged so that every row is drawn again from the new list.
 * Each holder passes taps and context-menu requests to the two optional listeners, using the row's
 * current adapter position. The row highlight and the state icon both come from the playlist's
 * current index and playbackState at bind time, so when either one changes, the caller must notify
 * the adapter for the rows to update.
 */
package com.mivorio.dev842139.app982428;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist in a RecyclerView, one row per track in the row layout given
 * (ids row_title, row_description, row_state). The current track is highlighted, and its state
 * icon shows whether the playlist plays or is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /** A tap on a row. */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /** A long press on a row: the listener fills the context menu for that position. */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * ARGB value painted behind the current row. Every other row gets 0, which is a fully
     * transparent background.
     */
    static final int CURRENT_ROW_COLOR = 0x332E7D32;

    private final LayoutInflater inflater;
    private final OnItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it, and it may be null. A null playlist gives zero
     * rows and a null item.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public AudioItem getItem(int position) {
        // Guards against null the same way as getItemCount, so callers can ask for an item before
        // a playlist has been set.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is 0 without a playlist, so
        // playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        // Both the activated flag and the background are set on every bind because holders are
        // recycled. If the background were not reset to 0, a recycled row that was once current
        // would stay highlighted.
        holder.itemView.setActivated(current);
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);
        AudioService.PlaybackState state = playlist.playbackState;
        // Only the current row shows an icon, and only while playback is not Stopped. Paused shows
        // the pause icon and any other state shows the play icon. Other rows use INVISIBLE rather
        // than GONE, so the icon keeps its space and the text does not shift.
        if (current && state != AudioService.PlaybackState.Stopped) {
            holder.state.setImageResource(state == AudioService.PlaybackState.Paused
                    ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * An inner class, so each holder can reach the adapter's listeners.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            state = (ImageView) view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition gives the row's place in the adapter's current data, which
                // can differ from the position it was bound at. It is passed on as is, including
                // RecyclerView.NO_POSITION while the row has no position.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
