package com.tordenor.fifthharmonysong;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index: one CacheItem per track uri, the files kept in one cache directory. It
 * travels to AudioCacheSaver and back from AudioCacheLoader as a Parcelable, and they store it in
 * a file with write and read. Its listener is told of each change of an entry's state.
 */
public class AudioCacheMap implements CacheSession, Parcelable {
	/** An index with no entries, for a service that has no map of its own yet. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Keyed by the track uri exactly as given, so two spellings of one address are two entries.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	// The setters add the entry when the uri has none yet.
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown uri gets a new detached item each call, so writing to it never reaches the
		// map.
		return item != null ? item : CacheItem.empty();
	}

	/** The app's external cache folder, where the downloaded tracks are kept. */
	@Override
	public String getDirectory() {
		return new File(AudioApplication.context.getExternalCacheDir(), "audio").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	@Override
	public void setItemState(String uri, int bytes, CacheItem.CacheState state) {
		// The bytes are set before the state, so a listener told of the change already sees them.
		entry(uri).bytes = bytes;
		setStatus(uri, state);
	}

	@Override
	public void setStatus(String uri, CacheItem.CacheState state) {
		CacheItem item = entry(uri);
		// Setting the state it already has is not a change: the listener hears nothing.
		if (item.state != state) {
			item.state = state;
			if (listener != null)
				listener.onStatusChanged(uri, state);
		}
	}

	@Override
	public void setPath(String uri, String path) {
		entry(uri).path = path;
	}

	@Override
	public void setDownloaded(String uri, boolean downloaded) {
		entry(uri).downloaded = downloaded;
	}

	@Override
	public boolean contains(String uri) {
		return items.containsKey(uri);
	}

	/** True when the track's file has been downloaded. */
	@Override
	public boolean isCached(String uri) {
		return getItem(uri).downloaded;
	}

	@Override
	public CacheItem.CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	@Override
	public String getPath(String uri) {
		return getItem(uri).path;
	}

	/**
	 * The name the uri's file gets in the cache: the name the uri ends in, after the uri's hash so
	 * that two tracks with the same name do not share a file.
	 */
	@Override
	public String getFileName(String uri) {
		// The hash prints as unsigned hex, so a uri whose hashCode is -1 gives a name starting
		// "ffffffff_".
		return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
	}

	@Override
	public String computeFilePath(String uri) {
		return new File(getDirectory(), getFileName(uri)).getPath();
	}

	/**
	 * The record order here must match read field for field; the state goes by name, so reordering
	 * CacheState keeps saved files readable.
	 */
	void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.path);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
			out.writeInt(item.bytes);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = map.entry(in.readUTF());
			item.path = in.readUTF();
			item.downloaded = in.readBoolean();
			// A saved name that is no longer a CacheState constant makes the whole index fail to
			// read.
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.bytes = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Same order as write, and createFromParcel must read it back in this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeString(e.getKey());
			out.writeString(item.path);
			// Stored as 1 or 0; any nonzero int reads back as true.
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeString(item.state.name());
			out.writeInt(item.progress);
			out.writeInt(item.bytes);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.entry(in.readString());
				item.path = in.readString();
				item.downloaded = in.readInt() != 0;
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.progress = in.readInt();
				item.bytes = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
