package com.evlalix.sync.transfer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file in the transfer queue. name is the file name (the remote name of an upload, the local
 * name of a download), email the source (the local path of an upload, the URL of a download),
 * destination the target folder (the remote folder URL of an upload, the local directory of a
 * download), token the media type ("image", "video", "audio" or a file type), phone and address
 * the size and date texts the lists show.
 */
public class TransferItem implements Parcelable {
	public enum ItemStatus {
		Wait, Run, Done, Fail
	}

	public String name, email, phone, address, token, destination;
	public ItemStatus status = ItemStatus.Wait;

	public static final Creator<TransferItem> CREATOR = new CommandParcelCreator();

	public TransferItem() {
	}

	TransferItem(Parcel in) {
		name = in.readString();
		email = in.readString();
		phone = in.readString();
		address = in.readString();
		token = in.readString();
		destination = in.readString();
		status = ItemStatus.values()[in.readInt()];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(email);
		out.writeString(phone);
		out.writeString(address);
		out.writeString(token);
		out.writeString(destination);
		out.writeInt(status.ordinal());
	}
}
