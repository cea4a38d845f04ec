package com.mivorio.dev137436.app246770;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist entry: a live stream, a bundled asset or a file at some uri. Parcelable, so it can
 * be kept in saved state and sent to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

	/**
	 * How an item is played. The names are the ones used in the Radio22800_track_types array.
	 */
	public enum AudioItemType {
		LIVE_STREAM, ASSET, REMOTE_FILE, LOCAL_FILE;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new Builder().build();

	public final String uri;
	public final String title;
	public final String description;
	public final String album;
	public final String artist;
	public final String year;
	public final AudioItemType type;

	public static final class Builder {
		public String uri;
		public String title;
		public String description;
		public String album;
		public String artist;
		public String year;
		public AudioItemType type = AudioItemType.REMOTE_FILE;

		public AudioItem build() {
			return new AudioItem(this);
		}
	}

	AudioItem(Builder builder) {
		uri = builder.uri;
		title = builder.title;
		description = builder.description;
		album = builder.album;
		artist = builder.artist;
		year = builder.year;
		type = builder.type != null ? builder.type : AudioItemType.REMOTE_FILE;
	}

	/**
	 * The shared item with no uri and no title.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areEqual(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Trims the uri and drops a trailing slash, so that "http://host/" and "http://host" match.
	 */
	public static String normalizeUri(String uri) {
		if (uri == null) {
			return "";
		}
		String result = uri.trim();
		if (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * True for http and https uris, which can be shared as links.
	 */
	public boolean hasWebLink() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * A file on a web server can be downloaded into the cache; streams and assets cannot.
	 */
	public boolean isDownloadable() {
		return type == AudioItemType.REMOTE_FILE && hasWebLink();
	}

	public boolean isAsset() {
		return type == AudioItemType.ASSET;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description) && type == other.type;
	}

	@Override
	public int hashCode() {
		return (uri != null ? uri.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			Builder builder = new Builder();
			builder.uri = in.readString();
			builder.title = in.readString();
			builder.description = in.readString();
			builder.album = in.readString();
			builder.artist = in.readString();
			builder.year = in.readString();
			builder.type = AudioItemType.valueOf(in.readString());
			return builder.build();
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
