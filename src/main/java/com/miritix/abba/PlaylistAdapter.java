/*
 * Binds a Playlist to RecyclerView rows and routes row events back to the screen through the two
 * nested callback interfaces. The adapter keeps a reference to the playlist, not a copy, and reads
 * it on every bind. Changes to its tracks or current index therefore show only after setPlaylist
 * or another notify call. Row holders are inner classes so they can reach the adapter's listeners,
 * and they look up their position when the event fires.
 */
package com.miritix.abba;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each in the layout the screen gives: title, description, and
 * a marker on the playlist's current track. A tap reports the row to the OnItemClickListener; a
 * long-press opens the row's context menu, which the OnContextMenuCreateListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/**
	 * Given the holder's adapter position at tap time, which RecyclerView reports as NO_POSITION
	 * (-1) while the row's position is pending an update.
	 */
	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnContextMenuCreateListener {
		void onCreatePlaylistContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener itemClickListener;
	private final OnContextMenuCreateListener contextMenuListener;
	private final int rowLayoutId;
	/**
	 * May be null; every read below checks it, and a null playlist gives an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener itemClickListener,
			OnContextMenuCreateListener contextMenuListener, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, since the new list may differ in length and in its current track.
		notifyDataSetChanged();
	}

	/** The track at the position, or null when there is none. */
	public AudioItem getItem(int position) {
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself and would reject a view
		// already attached to the parent.
		return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			// getItem already covers a null playlist and an out-of-range position, so this one
			// null check suffices.
			return;
		}
		// An untitled track shows its uri instead, and a null title counts as empty.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		holder.description.setText(item.description);
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		boolean current = playlist.getCurrentIndex() == position;
		holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		// setActivated gives the row and its drawables the activated state for the current track,
		// alongside the marker.
		holder.itemView.setActivated(current);
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final View nowPlaying;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			nowPlaying = row.findViewById(R.id.row_now_playing);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			if (itemClickListener != null) {
				itemClickListener.onItemClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			if (contextMenuListener != null) {
				contextMenuListener.onCreatePlaylistContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
