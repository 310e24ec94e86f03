/*
 * Feeds a RecyclerView one row per item of the playlist field, filling each row's title and, only
 * on the row at the playlist's current index, the name of the player state. Each view holder
 * registers itself as its row's click and context-menu listener and passes the adapter position to
 * the listener given at construction, so the screen decides what a tap or long press does.
 * setPlaylist swaps the list and redraws every row, and a null playlist shows as zero rows.
 */
package com.jalsaro.dzikirpagipetangoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, showing its title. The current track is marked with the
 * player's state. Taps and long presses are handed to the screen's listeners with the row's
 * position.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int itemNumber);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int itemNumber);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Not final because setPlaylist replaces it; it may be null, and getItemCount then reports
     * zero rows, so onBindViewHolder is not reached with a null list.
     */
    Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener clickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the new list can differ in size and order; without this
        // call the rows would keep the old titles.
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // A null item gives an empty title instead of a crash.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // Other rows are cleared explicitly because holders are reused and could still show the
        // state text from an earlier binding.
        holder.state.setText(playlist.isCurrentIndex(position) ? playlist.playerState.name() : "");
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            state = itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout change is
                // pending; it is passed on unchanged.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                // Same position rule as onClick; the listener fills the menu for that row.
                contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
