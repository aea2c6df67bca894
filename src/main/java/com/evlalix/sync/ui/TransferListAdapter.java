/*
 * Adapter that shows each MediaItem of a transfer queue as a row with a type icon, name, status
 * text, progress bar and cancel button. The constructor picks the waiting, done and fail labels
 * once, by direction. getView then styles each row by the item's status. A tap on a row's cancel
 * button goes to a TransferCancelClickListener built with this adapter and the row position.
 */
package com.evlalix.sync.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlalix.sync.R;
import com.evlalix.sync.transfer.TransferItem;

import java.util.ArrayList;

public class TransferListAdapter extends ArrayAdapter<MediaItem> {
	private LayoutInflater inflater;
	private String waitingText, doneText, failText;
	int direction;
	/**
	 * The handler passed to the constructor as submitHandler.
	 */
	Handler handler;
	/**
	 * Static, so each constructor call overwrites it with the same default_green colour and all
	 * instances share one value.
	 */
	static int defaultGreen;

	public TransferListAdapter(Context context, int textViewResourceId,
			ArrayList<MediaItem> objects, Handler submitHandler, int direction) {
		super(context, textViewResourceId, objects);
		inflater = LayoutInflater.from(context);
		handler = submitHandler;
		this.direction = direction;
		// direction 4 is an upload list, anything else a download list
		if (direction == 4) {
			waitingText = context.getResources().getString(
					R.string.upload_waiting);
			doneText = context.getResources().getString(R.string.upload_done);
			failText = context.getResources().getString(R.string.upload_fail);
		} else {
			waitingText = context.getResources().getString(
					R.string.download_waiting);
			doneText = context.getResources().getString(R.string.download_done);
			failText = context.getResources()
					.getString(R.string.download_fail);
		}
		defaultGreen = context.getResources().getColor(R.color.default_green);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated and its child views are looked up only when no recycled view is
		// supplied. The holder is kept as the view's tag, so reused rows skip findViewById.
		if (convertView == null) {
			// With a null parent, the layout parameters on the row's root element are not applied.
			convertView = inflater.inflate(R.layout.item_progress, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.item_image);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.item_name);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.item_progress);
			holder.sizeView = (TextView) convertView
					.findViewById(R.id.item_size);
			holder.cancelButton = (ImageButton) convertView
					.findViewById(R.id.item_cancel_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MediaItem item = getItem(position);
		holder.nameView.setText(item.getName());
		// A waiting row shows the size text with the waiting label appended, in gray and
		// left-aligned, with the progress bar hidden.
		if (item.getStatus() == TransferItem.ItemStatus.Wait) {
			holder.sizeView.setText(item.getSizeText() + waitingText);
			holder.sizeView.setTextColor(Color.GRAY);
			holder.sizeView.setGravity(Gravity.LEFT);
			holder.progressBar.setVisibility(View.INVISIBLE);
		} else if (item.getStatus() == TransferItem.ItemStatus.Run) {
			holder.sizeView.setText(item.getSizeText());
			holder.sizeView.setTextColor(Color.WHITE);
			holder.sizeView.setGravity(Gravity.CENTER_HORIZONTAL);
			// item.count is used directly as the progress value and is read against the bar's
			// maximum, which is 100 unless the layout sets another.
			holder.progressBar.setProgress(item.count);
			holder.progressBar.setVisibility(View.VISIBLE);
		} else {
			// Any status other than Wait or Run arrives here. Only Done gets the done label, and
			// every other status gets the fail label.
			if (item.getStatus() == TransferItem.ItemStatus.Done)
				holder.sizeView.setText(doneText);
			else
				holder.sizeView.setText(failText);
			holder.sizeView.setTextColor(Color.GRAY);
			holder.sizeView.setGravity(Gravity.LEFT);
			holder.progressBar.setVisibility(View.INVISIBLE);
		}
		// The type string is matched exactly and case-sensitively, so "Audio" or "document" fall
		// through to the unknown icon. A null type would throw here.
		if (item.getFileType().equals("audio")) {
			holder.icon.setImageResource(R.drawable.music);
		} else if (item.getFileType().equals("video")) {
			holder.icon.setImageResource(R.drawable.video);
		} else if (item.getFileType().equals("image")) {
			holder.icon.setImageResource(R.drawable.image);
		} else if (item.getFileType().equals("text")) {
			holder.icon.setImageResource(R.drawable.text);
		} else if (item.getFileType().equals("webpage")) {
			holder.icon.setImageResource(R.drawable.web);
		} else if (item.getFileType().equals("microsoftworddocument")) {
			holder.icon.setImageResource(R.drawable.word);
		} else if (item.getFileType().equals("microsoftexcelworkbook")) {
			holder.icon.setImageResource(R.drawable.excel);
		} else if (item.getFileType().equals("microsoftpowerpointpresentation")) {
			holder.icon.setImageResource(R.drawable.ppt);
		} else if (item.getFileType().equals("pdfdocument")) {
			holder.icon.setImageResource(R.drawable.pdf);
		} else if (item.getFileType().equals("archive")) {
			holder.icon.setImageResource(R.drawable.zip);
		} else if (item.getFileType().equals("microsoftaccessdatabase")) {
			holder.icon.setImageResource(R.drawable.access);
		} else if (item.getFileType().equals("flash")) {
			holder.icon.setImageResource(R.drawable.flash);
		} else if (item.getFileType().equals("executable")) {
			holder.icon.setImageResource(R.drawable.exe);
		} else {
			holder.icon.setImageResource(R.drawable.unknown);
		}
		// Fresh listeners are attached on every bind. They replace those left from the view's
		// earlier position, so a recycled row cancels the item it now shows.
		holder.cancelButton.setOnTouchListener(new HighlightTouchListener(this, convertView));
		holder.cancelButton.setOnClickListener(new TransferCancelClickListener(this, position));
		return convertView;
	}

	/**
	 * The child views of one row, looked up once and stored as the row's tag.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView nameView;
		ProgressBar progressBar;
		TextView sizeView;
		ImageButton cancelButton;
	}
}
