/*
 * Builds each row of the track list in code as a padded TextView and fills it from the Playlist
 * the adapter holds. Tap and context menu handlers read the holder's adapter position at the
 * moment of the event, so they follow rows that have moved. The adapter adds its own menu items
 * first and then lets the OnItemContextListener add more. Another component handles the selected
 * item through its group and item ids. setPlaylist replaces the data and redraws every row; with
 * no playlist the list is empty.
 */
package com.mivorio.dev230101.app214381;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the track list: one TextView per track showing its title, the playlist's current
 * track marked with a play sign and bold. A tap plays the track; a long press opens its context menu,
 * whose items carry the action as the group id and the track position as the item id.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        ViewHolder(TextView titleView) {
            super(titleView);
            this.titleView = titleView;
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextListener contextListener;
    private Playlist playlist;

    public TrackListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextListener contextListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    public AudioItem getItem(int position) {
        // Null when no playlist is set.
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder, which calls
        // playlist.isCurrentIndex, is only reached once a playlist exists.
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // 16 dp and 12 dp are converted to pixels for the screen density through dp().
        int horizontal = dp(16);
        int vertical = dp(12);
        row.setPadding(horizontal, vertical, horizontal, vertical);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        final ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can be NO_POSITION (-1) while a row is being removed; that
                // value is passed on unchanged.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                // A row that is being removed or is not yet laid out has NO_POSITION, and no menu
                // is built for it.
                if (position != RecyclerView.NO_POSITION) {
                    createContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item != null && item.title != null ? item.title : "";
        // The current row shows, for example, "▶ Song" in bold. Other rows are set back to plain
        // text and normal weight because a recycled holder may still carry the marking.
        if (playlist.isCurrentIndex(position)) {
            holder.titleView.setText("\u25B6 " + title);
            holder.titleView.setTypeface(null, Typeface.BOLD);
        } else {
            holder.titleView.setText(title);
            holder.titleView.setTypeface(null, Typeface.NORMAL);
        }
    }

    private void createContextMenu(ContextMenu menu, int position) {
        // The group id is the action and the item id is the row position, so a handler reads both
        // from the MenuItem. These five entries are added for every row.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        AudioItem item = getItem(position);
        // The four download entries appear only for a downloadable track that is not a live
        // stream.
        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
        // Called last, so the listener's items come after the adapter's.
        contextListener.onCreateItemContextMenu(menu, position);
    }

    private int dp(int value) {
        // Rounds to whole pixels; for example 16 dp at density 2.0 gives 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }
}
