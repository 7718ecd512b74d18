package com.zalnero.android.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

/**
 * Keeps Parcelables (e.g. Locations) as text, to store them in the settings.
 */
public class ParcelableUtil {

	/** @return the parcelled bytes of the object in Base64 */
	public static String marshallString(Parcelable parcelable) {
		Parcel parcel = Parcel.obtain();
		try {
			parcelable.writeToParcel(parcel, 0);
			return Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
		} finally {
			parcel.recycle();
		}
	}

	/** @return a parcel holding the bytes of the text, positioned at its start, for a CREATOR to read */
	public static Parcel unmarshall(String marshalled) {
		byte[] bytes = Base64.decode(marshalled, Base64.NO_WRAP);
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		parcel.setDataPosition(0);
		return parcel;
	}
}
