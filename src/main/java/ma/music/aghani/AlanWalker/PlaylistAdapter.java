/*
 * Binds each playlist track to a row view from the supplied layout, showing its title, falling
 * back to track_has_no_title, and its description when the layout has one. The current row gets a
 * bold title and the activated state, and also the selected state while the player is not stopped.
 * Row taps and context-menu requests resolve the row's adapter position and pass it to the
 * screen's listeners. setPlaylist swaps the whole list and redraws every row.
 */
package ma.music.aghani.AlanWalker;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: the track title (or track_has_no_title) and description. The current row
 * is marked; a tap and a long-press context menu call the screen back with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, which shows no rows; onBindViewHolder then never runs.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        // A full refresh, since the new playlist may differ in every row.
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem of the row, or null. */
    public Object getItem(int position) {
        // Typed as Object; out-of-range positions give null through Playlist.getItem.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Binding happens only for positions below getItemCount, so item is non-null here.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // Both null and empty titles show the placeholder string.
        if (item.title == null || item.title.length() == 0) {
            holder.title.setText(R.string.track_has_no_title);
        } else {
            holder.title.setText(item.title);
        }
        // A null typeface keeps the default family and applies only the style.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The description view is optional in the row layout; an empty description is hidden with
        // GONE so the row takes no space for it.
        if (holder.description != null) {
            holder.description.setText(item.description);
            holder.description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
        }
        // Activated marks the current row, and selected is added only while playback is not
        // stopped, so the row background can tell a current row from a playing one.
        holder.itemView.setActivated(current);
        holder.itemView.setSelected(current && playlist.playerState != AudioService.PlayerState.Stopped);
    }

    /**
     * Each holder registers itself for clicks and context menus once, at creation, and looks up
     * its position at event time, so recycled rows report their current position.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION occurs when the row is removed or the data changed before layout, and
            // such taps are ignored.
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Resolved the same way as a tap, so the menu is built only for a row that still has a
            // position.
            int position = getAdapterPosition();
            if (menuListener != null && position != RecyclerView.NO_POSITION) {
                menuListener.onCreateContextMenu(menu, position);
            }
        }
    }
}
