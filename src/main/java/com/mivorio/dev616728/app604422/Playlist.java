/*
 * Holds an ordered list of AudioItems and a cursor into it. previous(), next() and shuffle() move
 * the cursor, and repeatMode decides whether it wraps. PlaylistExpander builds playlists from
 * resource arrays, or from arrays whose podcast entries are expanded by downloading and parsing
 * their RSS feeds; build() copies the gathered tracks into a new Playlist unless expansion failed.
 * PlaylistLoader stores a playlist as a JSON file with a save time and reads it back. Its volatile
 * state lets another thread cancel it, and finish() never overwrites CANCELLED.
 */
package com.mivorio.dev616728.app604422;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A list of tracks with a cursor. Playlists come from PlaylistExpander.build() and
 * PlaylistLoader.getPlaylist(). The id is the playlist key, e.g.
 * "Audio142707/playlist_604422_616728_142707"; its first segment is the asset folder.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum AdvanceReason { MANUAL, COMPLETED }

	public enum ExpandPolicy { AUTOMATIC }

	public String id;
	public String title;
	public String folder;
	public String activityClassName;
	public String author;
	public String description;
	public String imageUrl;
	public String link;
	public String category;
	public String copyright;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex;

	private Playlist(String id, List<AudioItem> items) {
		this.id = id;
		// The folder is the id up to the first '/', e.g.
		// "Audio142707/playlist_604422_616728_142707" gives "Audio142707". A null id, or one
		// without '/', gives null.
		this.folder = id != null && id.indexOf('/') >= 0 ? id.substring(0, id.indexOf('/')) : null;
		this.items = items;
		// An empty list starts at -1, so getCurrentItem() returns null.
		this.currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * Only podcast entries need the playlist manager, which reads their feeds off the main thread.
	 */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		// Returns true at the first type whose name maps to PODCAST.
		for (String type : context.getResources().getStringArray(typesArrayRes)) {
			if (AudioItem.TrackType.fromName(type) == AudioItem.TrackType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	public static void checkConsistency() {
	}

	public boolean isSamePlaylist(Playlist other) {
		// Compares ids only, so two playlists with null ids never count as the same.
		return other != null && id != null && id.equals(other.id);
	}

	public boolean matches(Object other) {
		return this == other;
	}

	/**
	 * True when both playlists have the same size and AudioItem.areSame holds at every position.
	 */
	public boolean sharesOrderWith(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String uriAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * False while the cursor is -1, because -1 is never a valid index.
	 */
	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// The index is not range-checked; an out-of-range value makes getCurrentItem() return null
		// until it is changed.
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Steps back; from the first track it wraps only under ALL_TRACKS.
	 */
	public void previous() {
		// With 3 tracks at index 0: under ALL_TRACKS the index becomes 2, otherwise it stays 0. An
		// empty list stays at -1.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = items.size() - 1;
		}
	}

	/**
	 * Steps forward. ONE_TRACK keeps the track unless the user asked; from the last track it
	 * wraps only under ALL_TRACKS, else the index stays.
	 */
	public void next(AdvanceReason reason) {
		// COMPLETED under ONE_TRACK returns without moving, so the same track plays again.
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL) {
			return;
		}
		// With 3 tracks at index 2: under ALL_TRACKS the index becomes 0, otherwise it stays 2.
		// For an empty list, -1 < -1 is false and the list is empty, so the index stays -1.
		if (currentIndex < items.size() - 1) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = 0;
		}
	}

	/**
	 * Returns the first position that AudioItem.areSame matches, or -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri never matches, so the result is -1.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reorders the tracks; the index follows the current track.
	 */
	public void shuffle() {
		// The current track is kept before the shuffle so the cursor can be moved to its new
		// position afterwards. With no current track the index is left as it was.
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * Builds a playlist. Screens fill it from the track arrays on the main thread
	 * (fromResources); the playlist managers expand the arrays on their worker thread (expand),
	 * which reads each podcast feed.
	 */
	public static class PlaylistExpander {
		/**
		 * Only expand() moves the state, from PENDING to RUNNING and then to DONE or FAILED;
		 * fromResources() leaves it PENDING.
		 */
		private enum State { PENDING, RUNNING, DONE, FAILED }

		public String cacheKey;
		public String title;
		public String author;
		public String description;
		public String imageUrl;
		public String link;
		public String category;
		public String copyright;
		public String activityClassName;
		public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile, so a thread other than the one running expand() sees the change.
		 */
		private volatile State state = State.PENDING;
		/**
		 * Checked before each array entry and each feed item. A cancelled expand still ends DONE,
		 * and build() returns the tracks gathered so far.
		 */
		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.cacheKey = id;
			this.title = title;
		}

		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			// The loop follows files.length, so the titles, descriptions and types arrays must be
			// at least as long or an ArrayIndexOutOfBoundsException follows. Podcast entries are
			// added as PODCAST tracks without being expanded.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
			}
			return this;
		}

		/**
		 * Each podcast entry becomes the feed's items with an enclosure, as file tracks; the
		 * channel fills the metadata. A feed that can't be read makes build() return null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = State.RUNNING;
			try {
				// The arrays must be parallel here too; any index error is caught below and marks
				// the build FAILED.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
					if (type == AudioItem.TrackType.PODCAST) {
						readFeed(files[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
				state = State.DONE;
			} catch (Exception x) {
				x.printStackTrace();
				state = State.FAILED;
			}
			return this;
		}

		private void readFeed(String feedUrl) throws Exception {
			// The connection is closed right after parsing. The document is already in memory, so
			// the channel can still be read.
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			Element channel;
			try {
				InputStream in = connection.getInputStream();
				// Takes the first <channel> anywhere in the document. If there is none, the
				// channel is null and the childText calls below throw, which expand() records as
				// FAILED.
				channel = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
						.getElementsByTagName("channel").item(0);
			} finally {
				connection.disconnect();
			}
			// A feed value replaces a field only when it is non-empty. With several podcast
			// entries, the last feed with a title decides the playlist title.
			title = valueOr(childText(channel, "title"), title);
			description = valueOr(childText(channel, "description"), description);
			link = valueOr(childText(channel, "link"), link);
			// The author is taken from itunes:author, then managingEditor, then the earlier value.
			// child() compares node names, so the prefixed name "itunes:author" matches as
			// written.
			author = valueOr(childText(channel, "itunes:author"), valueOr(childText(channel, "managingEditor"), author));
			Element image = child(channel, "image");
			imageUrl = valueOr(image != null ? childText(image, "url") : null, imageUrl);
			category = valueOr(childText(channel, "category"), category);
			copyright = valueOr(childText(channel, "copyright"), copyright);
			// getElementsByTagName searches all descendants of the channel, not only its direct
			// children.
			NodeList feedItems = channel.getElementsByTagName("item");
			for (int i = 0; i < feedItems.getLength() && !cancelled; i++) {
				Element feedItem = (Element) feedItems.item(i);
				Element enclosure = child(feedItem, "enclosure");
				// Items whose direct <enclosure> child is missing or has an empty url attribute
				// are skipped.
				if (enclosure != null && !"".equals(enclosure.getAttribute("url"))) {
					items.add(new AudioItem(enclosure.getAttribute("url"), childText(feedItem, "title"),
							childText(feedItem, "description"), AudioItem.TrackType.FILE));
				}
			}
		}

		private static Element child(Element parent, String tag) {
			// Returns the first direct child element with that exact node name, or null; deeper
			// elements are not searched.
			for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element && tag.equals(node.getNodeName())) {
					return (Element) node;
				}
			}
			return null;
		}

		private static String childText(Element parent, String tag) {
			Element element = child(parent, tag);
			return element != null ? element.getTextContent().trim() : null;
		}

		private static String valueOr(String value, String fallback) {
			// Null and empty values both fall back.
			return value != null && !"".equals(value) ? value : fallback;
		}

		public Playlist build() {
			// Any state except FAILED, even PENDING or RUNNING, builds from the tracks gathered so
			// far.
			if (state == State.FAILED) {
				return null;
			}
			// The list is copied, so shuffling the playlist does not reorder the expander's list.
			// An empty copy gives a playlist starting at -1.
			Playlist playlist = new Playlist(cacheKey, new ArrayList<AudioItem>(items));
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.category = category;
			playlist.copyright = copyright;
			playlist.activityClassName = activityClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files, with the time it was
	 * saved. The playlist managers set state to CANCELLED from the main thread.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile because the managers set CANCELLED from the main thread while load or save runs
		 * elsewhere.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * Milliseconds since the epoch, taken in save() and read back in load().
		 */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * Once CANCELLED, a later DONE or FAILED is dropped, so callers still see the
		 * cancellation.
		 */
		private void finish(LoaderState result) {
			if (state != LoaderState.CANCELLED) {
				state = result;
			}
		}

		/**
		 * A missing file throws FileNotFoundException; a file that isn't a playlist throws
		 * IOException.
		 */
		public void load(Context context, String filename) throws IOException {
			// An already cancelled loader reads nothing, and its playlist stays as it was.
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			// Opened before the try, so a missing file throws FileNotFoundException while the
			// state stays RUNNING.
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
					bytes.write(buffer, 0, count);
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// uri and type are required: getString throws JSONException, and an unknown
					// type name makes valueOf throw IllegalArgumentException. Both end below as
					// FAILED plus an IOException. Absent optional keys read back as null.
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
							track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				// Shuffle mode, repeat mode and cursor are not stored, so a loaded playlist starts
				// SEQUENTIAL, OFF and at its first track, or at -1 when it has none.
				playlist = new Playlist(json.optString("id", null), items);
				playlist.title = json.optString("title", null);
				playlist.author = json.optString("author", null);
				playlist.description = json.optString("description", null);
				playlist.imageUrl = json.optString("imageUrl", null);
				playlist.link = json.optString("link", null);
				playlist.category = json.optString("category", null);
				playlist.copyright = json.optString("copyright", null);
				playlist.activityClassName = json.optString("activityClassName", null);
				finish(LoaderState.DONE);
			} catch (JSONException | IllegalArgumentException x) {
				finish(LoaderState.FAILED);
				throw new IOException(x);
			} finally {
				in.close();
			}
		}

		public void save(Context context, String filename) throws IOException {
			// Unlike load(), this does not check for cancellation; setting RUNNING clears an
			// earlier CANCELLED.
			state = LoaderState.RUNNING;
			timestamp = System.currentTimeMillis();
			// MODE_PRIVATE replaces any existing file of that name. The no-argument constructor
			// leaves playlist null, so save() then fails with a NullPointerException on
			// playlist.items.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					// JSONObject.put with a null value removes the key, so null fields are left
					// out of the file and read back as null through optString.
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.source.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("title", playlist.title).put("author", playlist.author)
						.put("description", playlist.description).put("imageUrl", playlist.imageUrl)
						.put("link", playlist.link).put("category", playlist.category)
						.put("copyright", playlist.copyright).put("activityClassName", playlist.activityClassName)
						.put("tracks", tracks);
				out.write(json.toString().getBytes("UTF-8"));
				finish(LoaderState.DONE);
			} catch (JSONException x) {
				finish(LoaderState.FAILED);
				throw new IOException(x);
			} finally {
				out.close();
			}
		}

		/**
		 * Null until load() succeeds, unless a playlist was passed to the constructor.
		 */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}
	}
}
