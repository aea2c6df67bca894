/*
 * Rebuilds TransferItem objects for TransferItem.CREATOR: single items through the Parcel
 * constructor, and arrays as empty arrays of the requested size.
 */
package com.evlalix.sync.transfer;

import android.os.Parcel;
import android.os.Parcelable;

final class TransferItemCreator implements Parcelable.Creator<TransferItem> {

	@Override
	public TransferItem createFromParcel(Parcel in) {
		return new TransferItem(in);
	}

	@Override
	public TransferItem[] newArray(int size) {
		return new TransferItem[size];
	}
}
