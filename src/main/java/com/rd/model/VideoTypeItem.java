package com.rd.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video category (its id and name), handed to the category's video grid as argument "arg".
 */
public class VideoTypeItem implements Parcelable {

	private final String id;

	private final String name;

	public VideoTypeItem(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** The category id, a number in text form. */
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
	}

	public static final Parcelable.Creator<VideoTypeItem> CREATOR = new Parcelable.Creator<VideoTypeItem>() {
		@Override
		public VideoTypeItem createFromParcel(Parcel source) {
			return new VideoTypeItem(source.readString(), source.readString());
		}

		@Override
		public VideoTypeItem[] newArray(int size) {
			return new VideoTypeItem[size];
		}
	};
}
