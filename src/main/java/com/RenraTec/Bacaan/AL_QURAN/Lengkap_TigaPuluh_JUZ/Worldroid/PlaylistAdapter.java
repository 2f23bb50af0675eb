/*
 * Binds the tracks of a Playlist to RecyclerView rows, one row per AudioItem with its title and an
 * optional description. The two listeners are fixed at construction, while the playlist can be
 * swapped with setPlaylist, which redraws every row; a null playlist shows as an empty list. Each
 * TrackViewHolder forwards its row's tap and context-menu creation to the listeners with the row's
 * adapter position, which a listener can turn back into a track through getItem.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, showing its title and description. A tap on a row goes to
 * OnTrackClickListener; a long press opens the row's context menu, which
 * OnTrackContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClicked(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener trackClickListener;
    private final OnTrackContextMenuListener trackContextMenuListener;
    /**
     * May be null; getItem and getItemCount treat null as an empty playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener trackClickListener,
                           OnTrackContextMenuListener trackContextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.trackClickListener = trackClickListener;
        this.trackContextMenuListener = trackContextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because nothing tells which tracks differ between the old and
        // new playlist.
        notifyDataSetChanged();
    }

    /**
     * @return the item at the position, or null for an invalid position or no playlist.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params resolve.
        return new TrackViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        // A null or empty description is hidden with GONE, so the title row takes no blank space
        // below it.
        holder.descriptionView.setVisibility(
                item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Non-static so the holder can reach the adapter's two listeners.
     */
    public class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.track_item_title);
            descriptionView = (TextView) itemView.findViewById(R.id.track_item_description);
            itemView.setOnClickListener(this);
            // Setting a context-menu listener also makes the row long-clickable, which is what
            // opens the menu on a long press.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read at tap time, so the index matches the adapter's current
            // data even if rows moved since binding.
            trackClickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            trackContextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
