/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read through to the playlist and
 * treat a null one as empty, and each bound row shows its track's title, or its uri, with its
 * description. The click and context-menu listeners are set once per holder when it is created,
 * and they look up the holder's adapter position when the event happens, so a recycled or moved
 * row reports its current place without rebinding. setPlaylist swaps the data and redraws every
 * row.
 */
package com.ixlerel.dev14664.app721056;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, in the screen's row layout. The current track's row is
 * activated. A tap and a row's context menu go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnRowClickListener {
        void onRowClicked(int adapterPosition);
    }

    public interface OnRowContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int adapterPosition);
    }

    private final LayoutInflater inflater;
    private final OnRowClickListener clickListener;
    private final OnRowContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnRowClickListener clickListener,
                           OnRowContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No per-item changes are known, so every row is rebound, which also moves the
        // current-track highlight.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is passed only so the layout's params resolve.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition gives RecyclerView.NO_POSITION (-1) when the row is being
                // removed or the data changed since the last layout, and that value reaches the
                // listener unchanged.
                clickListener.onRowClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateRowContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null or empty title falls back to the track's uri, so an untagged track still shows
        // something that identifies it.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // The highlight is set only while binding, so a new current track shows only once the
        // affected rows are rebound, for example through setPlaylist.
        holder.itemView.setActivated(playlist.isCurrent(position));
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }
}
