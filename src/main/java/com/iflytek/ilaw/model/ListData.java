/*
 * An id and text pair that can be passed through an Android Parcel.
 */
package com.iflytek.ilaw.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ListData extends BaseModel implements Parcelable {
	public String id;
	public String text;

	public ListData(){}
	
	public ListData(String id, String text){
		this.id = id;
		this.text = text;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(text);
	}

	public static final Parcelable.Creator<ListData> CREATOR = new Parcelable.Creator<ListData>() {
		@Override
		public ListData createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the first readString becomes id and the
			// second becomes text. This matches the write order in writeToParcel, so changing
			// either order would swap the two fields.
			return new ListData(source.readString(), source.readString());
		}

		@Override
		public ListData[] newArray(int size) {
			return new ListData[size];
		}
	};
}
