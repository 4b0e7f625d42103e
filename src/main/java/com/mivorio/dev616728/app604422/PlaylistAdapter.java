package com.mivorio.dev616728.app604422;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev616728.app604422.AudioService.PlaybackState;
import com.mivorio.dev616728.app604422.CacheItem.ItemStatus;

/**
 * Rows of a playlist. Each row shows its track's title; the current track is highlighted with the
 * playlist's playback state. A long press builds the context menu: the screen adds groups 1 to 6,
 * then this adapter adds the groups 11 to 19 the row can use, from its kind and cache state. Every
 * menu item's id is the row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;
	private CacheManager cacheManager;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * The screen hands on its bound cache service; without it the rows offer no cache state.
	 */
	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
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
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		if (current && playlist.playbackState != PlaybackState.Stopped) {
			holder.state.setImageResource(playlist.playbackState == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
			holder.state.setVisibility(View.VISIBLE);
		}
		else {
			holder.state.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 14 plays a track that is not current, 15 resumes and 16 pauses the current one, 17 stops it.
	 * A downloadable track offers 11 and 12 (download with and without play), 13 while its
	 * download is queued or running, and 19 once it is downloaded. 18 resets the stored progress,
	 * and the current track's position while it plays or is paused.
	 */
	private void addTrackActions(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		PlaybackState state = playlist.playbackState;
		if (playlist.isCurrentIndex(position) && (state == PlaybackState.Playing || state == PlaybackState.Preparing)) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		else if (playlist.isCurrentIndex(position) && state == PlaybackState.Paused) {
			menu.add(15, position, 0, R.string.audio_context_menu_resume);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		else {
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		}
		if (item.isDownloadable() && !item.source.isLiveStream()) {
			ItemStatus status = cacheManager != null ? cacheManager.getStatus(item.uri) : ItemStatus.NONE;
			if (status == ItemStatus.QUEUED || status == ItemStatus.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
			else if (cacheManager != null && cacheManager.isDownloaded(item.uri)) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete);
			}
			else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
		boolean active = state == PlaybackState.Playing || state == PlaybackState.Paused;
		if ((playlist.isCurrentIndex(position) && active) || (cacheManager != null && cacheManager.getItem(item.uri).progress > 0)) {
			menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
		}
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final ImageView state;

		RowHolder(View view) {
			super(view);
			title = view.findViewById(R.id.row_title);
			state = view.findViewById(R.id.row_state);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			menuListener.onCreateItemContextMenu(menu, position);
			addTrackActions(menu, position);
		}
	}
}
