/*
 * Parcelable record of one transfer, so that whole lists can travel in intents such as the
 * SelectItems extra to FileService. The fields are public and set directly, and status starts as
 * Wait. The Parcel constructor reads in exactly the order writeToParcel writes (six strings, then
 * the status ordinal), so the two must change together.
 */
package com.evlalix.sync.transfer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file in the transfer queue. name is the file name (the remote name of an upload, the local
 * name of a download), source where it comes from (the local path of an upload, the URL of a download),
 * destination the target folder (the remote folder URL of an upload, the local directory of a
 * download), fileType the media type ("image", "video", "audio" or a file type), sizeText and dateText
 * the size and date texts the lists show.
 */
public class TransferItem implements Parcelable {
	public enum ItemStatus {
		Wait, Run, Done, Fail
	}

	public String name, source, sizeText, dateText, fileType, destination;
	public ItemStatus status = ItemStatus.Wait;

	public static final Creator<TransferItem> CREATOR = new TransferItemCreator();

	public TransferItem() {
	}

	TransferItem(Parcel in) {
		name = in.readString();
		source = in.readString();
		sizeText = in.readString();
		dateText = in.readString();
		fileType = in.readString();
		destination = in.readString();
		// values()[ordinal] restores the status: Done is written as 2 and read back as Done.
		// Reordering the enum would remap existing parcels, and an unknown int throws.
		status = ItemStatus.values()[in.readInt()];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(source);
		out.writeString(sizeText);
		out.writeString(dateText);
		out.writeString(fileType);
		out.writeString(destination);
		out.writeInt(status.ordinal());
	}
}
