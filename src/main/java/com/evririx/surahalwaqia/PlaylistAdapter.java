/*
 * Serves rows straight from the Playlist it holds, without copying tracks: the row count is the
 * playlist's size and each row is one TextView showing a title. setPlaylist swaps the list and
 * redraws all rows. Each ViewHolder forwards taps and context-menu requests with the row's
 * position at that moment.
 */
package com.evririx.surahalwaqia;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's titles. A tap plays the row through ItemClickListener and a long press opens
 * its context menu through ContextMenuCreator. The current track is marked while its playlist
 * plays or is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    /**
     * Null means no rows: getItemCount then reports zero, so no row is bound against it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                           Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the new list may differ in length, titles and current track.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout's root must be a TextView, or this cast fails; it is the holder's only
        // view.
        return new ViewHolder((TextView) inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        String mark = "";
        // A stopped current track gets no mark, e.g. state Stopped leaves mark empty and the title
        // in normal type.
        if (playlist.isCurrentIndex(position)) {
            if (playlist.state == AudioService.State.Playing) {
                mark = "\u25B6 ";
            } else if (playlist.state == AudioService.State.Paused) {
                mark = "\u2016 ";
            }
        }
        holder.title.setText(mark + (item != null ? item.title : ""));
        // Bold only with a mark, so a recycled row that was bold is reset here.
        holder.title.setTypeface(null, mark.length() > 0 ? Typeface.BOLD : Typeface.NORMAL);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        ViewHolder(TextView view) {
            super(view);
            title = view;
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it follows rows moved since binding; it can
            // be NO_POSITION while an update is pending.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuCreator.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
