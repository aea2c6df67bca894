/*
 * Binds FileEntry items to file_row views for a list, reusing row views through a ViewHolder kept
 * in each row's tag. getView fills in the name, an optional time and size, an action button shown
 * only when the entry allows it, a share or pair badge, and an icon chosen from the entry's type
 * string; folder-like types hide time and size. When the last row of the last loaded 100-entry
 * page is drawn, it sends message 114 to the handler given to setHandler, so setHandler has to be
 * called before such a row is shown. Each bind also attaches fresh touch and click listeners to
 * the action button for that position.
 */
package com.evlalix.sync.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlalix.sync.R;

import java.util.List;

public class FileListAdapter extends ArrayAdapter<FileEntry> {
	/**
	 * Shared by all instances; each constructor call overwrites it with the default_green color
	 * from its own context.
	 */
	static int defaultGreenColor;
	/**
	 * Caches a row's child views so that a recycled row is rebound without repeating the
	 * findViewById lookups.
	 */
	static class ViewHolder {
		TextView name;
		TextView time;
		TextView size;
        ImageView icon;
        ImageView shareIcon;
		ImageButton actionButton;
	}
	
	/**
	 * Receives the page-end message from getView; it stays null until setHandler is called.
	 */
	Handler handler = null;
	int actionMessage;
	
	public void setHandler(Handler h, int what) {
		handler = h;
		actionMessage = what;
	}
	
	private LayoutInflater inflater;
	
	public FileListAdapter(Context context, List<FileEntry> entries, ListView listView) {
		// Resource id 0 is passed because getView inflates file_row itself instead of using
		// ArrayAdapter's default view creation.
		super(context, 0, entries);
		inflater = LayoutInflater.from(context);
		defaultGreenColor = context.getResources().getColor(R.color.default_green);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View row;

		// A null convertView means no recycled row is available, so a new row is inflated and its
		// holder is built and stored as the tag.
		if (convertView == null) {
			row = inflater.inflate(R.layout.file_row, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) row.findViewById(R.id.item_image);
            holder.shareIcon = (ImageView) row.findViewById(R.id.share_icon);
			holder.name = (TextView) row.findViewById(R.id.item_name);
			holder.time = (TextView) row.findViewById(R.id.item_time);
			holder.size = (TextView) row.findViewById(R.id.item_size);
			
			holder.actionButton = (ImageButton) row.findViewById(R.id.item_action);
			// Made non-focusable so that the button inside the row does not take focus from the
			// list item, which keeps row clicks working.
			holder.actionButton.setFocusable(false);
			row.setTag(holder);
		} else {
			row = convertView;
			holder = (ViewHolder) row.getTag();
		}

		FileEntry entry = getItem(position);
		holder.name.setText(entry.getName());
		
	
		// Each branch sets both the enabled state and the visibility, because a recycled row may
		// still carry the other state.
		if (!entry.isActionVisible())
		{
			holder.actionButton.setEnabled(false);
			holder.actionButton.setVisibility(View.GONE);
		}
		else
		{
			holder.actionButton.setEnabled(true);
			holder.actionButton.setVisibility(View.VISIBLE);
		}
		
		// Set time.
        if (entry.getTime() != null) {
        	holder.time.setText(entry.getTime());
        }

        // Set size.
        if (entry.getSize() != null) {
        	holder.size.setText(entry.getSize() + ',');
        }

        // Share or pair badge.
        if (!entry.isShared() && !entry.getType().equals("pairfolder")) {
            holder.shareIcon.setVisibility(View.INVISIBLE);
        } else {
            holder.shareIcon.setVisibility(View.VISIBLE);
            // Sharing takes precedence: an entry that is both shared and a pairfolder shows the
            // share badge, not the pair badge.
            if (entry.isShared()){
                holder.shareIcon.setBackgroundResource(R.drawable.share_small);
            } else {
                holder.shareIcon.setBackgroundResource(R.drawable.pair);
            }
        }

        // The icon is picked by an exact, case-sensitive match on the type string; "default" and
        // any unlisted type get the unknown icon.
        if (entry.getType().equals("folder") || entry.getType().equals("pairfolder")) {
            holder.icon.setImageResource(R.drawable.folder);
        } else if (entry.getType().equals("audio")) {
        	holder.icon.setImageResource(R.drawable.music);
        } else if (entry.getType().equals("video")) {
        	holder.icon.setImageResource(R.drawable.video);
        } else if (entry.getType().equals("image")) {
        	holder.icon.setImageResource(R.drawable.image);
        } else if (entry.getType().equals("text")) {
        	holder.icon.setImageResource(R.drawable.text);
        } else if (entry.getType().equals("webpage")) {
        	holder.icon.setImageResource(R.drawable.web);
        } else if (entry.getType().equals("microsoftworddocument")) {
        	holder.icon.setImageResource(R.drawable.word);
        } else if (entry.getType().equals("microsoftexcelworkbook")) {
        	holder.icon.setImageResource(R.drawable.excel);
        } else if (entry.getType().equals("microsoftpowerpointpresentation")) {
        	holder.icon.setImageResource(R.drawable.ppt);
        } else if (entry.getType().equals("pdfdocument")) {
        	holder.icon.setImageResource(R.drawable.pdf);
        } else if (entry.getType().equals("archive")) {
        	holder.icon.setImageResource(R.drawable.zip);
        } else if (entry.getType().equals("microsoftaccessdatabase")) {
        	holder.icon.setImageResource(R.drawable.access);
        } else if (entry.getType().equals("flash")) {
        	holder.icon.setImageResource(R.drawable.flash);
        } else if (entry.getType().equals("executable")) {
        	holder.icon.setImageResource(R.drawable.exe);
        } else if (entry.getType().equals("teamspace") || entry.getType().equals("teamspaces") || entry.getType().equals("teamspace owner") || entry.getType().equals("teamspace editor") || entry.getType().equals("teamspace viewer")) {
        	holder.icon.setImageResource(R.drawable.teamfolder);
        } else if (entry.getType().equals("default")) {
        	holder.icon.setImageResource(R.drawable.unknown);	
        }
        else {
        	holder.icon.setImageResource(R.drawable.unknown);
        }
        
        // Folder-like types (folder, pairfolder and every teamspace variant) show no time or size,
        // and the share badge gets a 10 pixel bottom margin instead of 0.
        if (entry.getType().equals("folder") || entry.getType().equals("teamspace") || entry.getType().equals("teamspaces") || entry.getType().equals("teamspace editor")
                || entry.getType().equals("teamspace owner") || entry.getType().equals("teamspace viewer") || entry.getType().equals("pairfolder")) {
        	holder.size.setVisibility(View.GONE);
            holder.time.setVisibility(View.GONE);
            // The same params object is changed in place and set again, and both branches reset
            // height, width and margin, so a recycled row never keeps the other branch's margin.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.shareIcon.getLayoutParams();
            lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.bottomMargin = 10;
            holder.shareIcon.setLayoutParams(lp);
        } else {
        	holder.size.setVisibility(View.VISIBLE);
            holder.time.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.shareIcon.getLayoutParams();
            lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.bottomMargin = 0;
            holder.shareIcon.setLayoutParams(lp);
        }
        
        // Last row of the last loaded page of 100 entries.
        if (position % 100 == 99) {
        	// Example: when getPageCount() returns 3, position 299 gives 299 % 100 == 99 and 299 /
        	// 100 == 2 == 3 - 1, so the message is sent; position 199 lies on page 1 and sends
        	// nothing.
        	if (position / 100 == Main.getPageCount() - 1) {
        		Message msg = handler.obtainMessage();
        		msg.what = 114;
        		// arg1 carries the position of the row that triggered the message.
        		msg.arg1 = position;
        		handler.sendMessage(msg);
        	}
        }
		// New listener objects are created on every bind, so they capture this row and the current
		// position rather than those from an earlier use of the recycled row.
		holder.actionButton.setOnTouchListener(new HighlightTouchListener(this, row));
		holder.actionButton.setOnClickListener(new ItemClickListener(this, position, row));
		return row;
	}
}
