/*
 * Turns a Playlist into RecyclerView rows: getItemCount and onBindViewHolder read the playlist
 * field, and setPlaylist swaps it and redraws every row. Listeners are attached once per holder in
 * onCreateViewHolder and look up the holder's adapter position when the event fires, so recycled
 * or moved rows still report their current index.
 */
package com.mivorio.dev137436.app246770;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one track a row, title over description, with the current track's title in
 * bold. A tap reports the position to the click listener; a long press opens the context menu,
 * which the context listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextListener {
		void onTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextListener contextListener;
	/**
	 * May be null, which shows an empty list; setPlaylist replaces it.
	 */
	private Playlist playlist;

	public PlaylistAdapter(final Context context, final OnTrackClickListener clickListener,
			final OnTrackContextListener contextListener, final Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
	}

	/** Shows another playlist, or the same one after its current track changed. */
	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, so the bold title follows the current track even when the items
		// themselves are unchanged.
		notifyDataSetChanged();
	}

	/** The AudioItem at position, or null. */
	public Object getItem(final int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (clickListener != null) {
					// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is
					// being removed or the data is pending a rebind, so the listener can receive
					// -1.
					clickListener.onTrackClick(holder.getAdapterPosition());
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
				if (contextListener != null) {
					contextListener.onTrackContextMenu(menu, holder.getAdapterPosition());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(final TrackViewHolder holder, final int position) {
		// playlist needs no null check here: with a null playlist getItemCount is 0 and no row is
		// bound.
		final AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : null);
		holder.description.setText(item != null ? item.description : null);
		// NORMAL must be set explicitly, because a recycled holder may still carry the bold style
		// from the row it showed before.
		holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		TrackViewHolder(final View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.item_title);
			description = itemView.findViewById(R.id.item_description);
		}
	}
}
