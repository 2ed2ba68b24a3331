/*
 * Shows a playlist in a RecyclerView, one row per track. Rows are built from the playlist_row
 * layout. Each bind reads the track at that position from the adapter's Playlist and writes three
 * things: its title, a status line from the AudioCacheApi when one is set, and a highlight. The
 * Playlist and the cache can be swapped at any time, and each swap redraws every row. Taps and
 * long presses are passed to the two listener interfaces with the row's adapter position.
 */
package com.ValraDex.SurahAlKahf;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title, its download status when a cache is set, and a
 * highlight on the current track. A tap calls onItemClick; a long press opens the row's context
 * menu, whose choices reach the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Used both to inflate rows and to resolve status text and the highlight colour.
     */
    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private Playlist playlist;
    /**
     * May be null, and the status line stays hidden while it is.
     */
    private AudioCacheApi cache;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        this(context, clickListener, menuListener, playlist, null);
    }

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, AudioCacheApi cache) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    public AudioItem getItem(int position) {
        // Returns null while no playlist is set, so callers must check the result.
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, because the new playlist may differ in size and order.
        notifyDataSetChanged();
    }

    public void setAudioCache(AudioCacheApi cache) {
        this.cache = cache;
        // Every row's status text depends on the cache, so all rows are rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // An absent playlist shows as an empty list rather than failing.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // getItemCount returns 0 while playlist is null, so binding only happens once a playlist
        // exists.
        AudioItem item = playlist.getItem(position);
        // A null or empty title falls back to the track's url, so a row is never blank.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        String status = cache != null ? cache.getStatus(item.url).getDisplayText(context) : "";
        holder.status.setText(status);
        // GONE rather than INVISIBLE, so a row without a status takes no room for it.
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
        // A colour of 0 is fully transparent, which clears a highlight left on a recycled row.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position)
                ? ContextCompat.getColor(context, R.color.current_track) : 0);
    }

    /**
     * Listens on the whole row view, so a tap or long press anywhere in the row counts.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title_text);
            status = row.findViewById(R.id.status_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time. It can be RecyclerView.NO_POSITION (-1) if the row
            // was removed before the tap was handled, and it is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
