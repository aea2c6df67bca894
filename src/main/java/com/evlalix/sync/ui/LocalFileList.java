/*
 * Activity for choosing local files. Depending on the "Type" extra, it lists MediaStore images,
 * audio or video, or else browses external storage from its root folder. Both paths fill the items
 * list that the adapter displays, then notify it. Tapping a readable file toggles it in
 * selectedFiles, keyed by path, with a TransferItem whose destination is the "Dst" extra. Tapping
 * a folder opens it and pushes the scroll position that Back later restores. Storage must be
 * mounted before anything loads, because that check also sets rootDir.
 */
package com.evlalix.sync.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.evlalix.sync.R;
import com.evlalix.sync.transfer.TransferItem;

import java.io.File;
import java.text.CollationKey;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

public class LocalFileList extends ListActivity {


	/**
	 * Wraps the same items list, so contents change by mutating items and then calling
	 * notifyDataSetChanged.
	 */
	private LocalFileListAdapter adapter = null;
	private ListView listView;


	private File rootDir = null;
	private Button uploadOkButton;
	private Button uploadCancelButton;

	private ArrayList<LocalFileItem> items = new ArrayList<LocalFileItem>();
	/**
	 * Selected files by path; showFiles reads it to re-tick files when a folder is shown again, so
	 * choices survive moving between folders.
	 */
	HashMap<String, TransferItem> selectedFiles = new HashMap<String, TransferItem>();
	private String destDir;

	private Stack<CharSequence> titleStack = new Stack<CharSequence>();
	/**
	 * First visible row of each parent folder, one entry per folder opened, popped by Back.
	 */
	private Stack<Integer> scrollStack = new Stack<Integer>();
	private File currentDir = null;
	private FileNameComparator fileComparator = new FileNameComparator();
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm a");


	/**
	 * Puts folders before files, then orders names with the default-locale Collator, reducing its
	 * result to -1, 0 or 1.
	 */
	static class FileNameComparator implements Comparator<File> {
		Collator collator = Collator.getInstance();
		public int compare(File object1, File object2) {
			if (object1.isDirectory() && object2.isFile()) {
				return -1;
			} else if (object2.isDirectory() && object1.isFile()) {
				return 1;
			}

			String name1 = object1.getName();
			String name2 = object2.getName();
			CollationKey key1 = collator.getCollationKey(name1);
			CollationKey key2 = collator.getCollationKey(name2);
			// getSourceString returns the original name, so this is a plain collator comparison of
			// the two names.
			int result = collator.compare(key1.getSourceString(), key2.getSourceString());
			return result < 0 ? -1 : (result > 0 ? 1 : 0);
		}
	}


	/**
	 * Maps the text after the last dot, case-insensitively, to a type name: "Report.PDF" gives
	 * "pdfdocument", while "README" and "a." give "default". A name made only of dots splits to an
	 * empty array, which the length check catches.
	 */
	public static String getFileType(File f){
		String type="default";
		String[] name = f.getName().split("\\.");
		int len = name.length;
		if(len>0){
			String suffix=name[len-1];
			if (suffix.equalsIgnoreCase("txt"))
				type="text";
			else if(suffix.equalsIgnoreCase("doc")||suffix.equalsIgnoreCase("docx"))
				type="microsoftworddocument";
			else if(suffix.equalsIgnoreCase("ppt")||suffix.equalsIgnoreCase("pptx"))
				type="microsoftpowerpointpresentation";
			else if(suffix.equalsIgnoreCase("xls")||suffix.equalsIgnoreCase("xlsx"))
				type="microsoftexcelworkbook";
			else if(suffix.equalsIgnoreCase("gif")||suffix.equalsIgnoreCase("jpg")||suffix.equalsIgnoreCase("png")||suffix.equalsIgnoreCase("jpeg")||suffix.equalsIgnoreCase("bmp"))
				type="image";
			else if(suffix.equalsIgnoreCase("mp3")||suffix.equalsIgnoreCase("WMA")||suffix.equalsIgnoreCase("ogg")||suffix.equalsIgnoreCase("WAV")||suffix.equalsIgnoreCase("aac"))
				type="audio";
			else if(suffix.equalsIgnoreCase("mp4")||suffix.equalsIgnoreCase("avi")||suffix.equalsIgnoreCase("MPEG")||suffix.equalsIgnoreCase("MPG")||suffix.equalsIgnoreCase("RMVB")||suffix.equalsIgnoreCase("RA")||suffix.equalsIgnoreCase("RM")||suffix.equalsIgnoreCase("MOV")||suffix.equalsIgnoreCase("QT")||suffix.equalsIgnoreCase("ASF")||suffix.equalsIgnoreCase("WMV")||suffix.equalsIgnoreCase("3gp"))
				type="video";
			else if(suffix.equalsIgnoreCase("pdf"))
				type="pdfdocument";
			else if(suffix.equalsIgnoreCase("html")||suffix.equalsIgnoreCase("htm")||suffix.equalsIgnoreCase("asp")||suffix.equalsIgnoreCase("php")||suffix.equalsIgnoreCase("jsp")||suffix.equalsIgnoreCase("xml"))
				type="webpage";
		}
		return type;
	}



	/**
	 * Needs rootDir, which isStorageMounted sets; if listFiles returns null, showFiles leaves the
	 * list unchanged.
	 */
	private void loadRootFiles() {
		currentDir = rootDir;
		showFiles(currentDir.listFiles());
	}


	private void loadMediaFromUri(Uri uri) {
		String[] projection = { 
				MediaStore.MediaColumns.DATA,
				MediaStore.MediaColumns.DISPLAY_NAME,
				MediaStore.MediaColumns.SIZE,
				MediaStore.MediaColumns.DATE_MODIFIED
		};

		// Rows come back sorted by display name.
		Cursor cursor = getContentResolver().query(uri, projection, null, null, MediaStore.MediaColumns.DISPLAY_NAME + " ASC");

		// A null cursor leaves the current items untouched.
		if (cursor != null) {
			items.clear();
			while (cursor.moveToNext()) {
				// Rows with no file path are skipped, since onListItemClick builds a File from the
				// path.
				if (!cursor.isNull(0)) {
					LocalFileItem item = new LocalFileItem();
					item.setPath(cursor.getString(0));
					item.setName(cursor.getString(1));
					item.setSize(Formatter.formatFileSize(getApplicationContext(), cursor.getLong(2)));
					// DATE_MODIFIED is in seconds, so it is scaled to milliseconds before
					// formatting.
					item.setDate(dateFormat.format(cursor.getLong(3) * 1000));
					// Compared by reference, which works because onCreate passes these same
					// constant Uri objects.
					item.setType(uri == Images.Media.EXTERNAL_CONTENT_URI ? "image" : (uri == Video.Media.EXTERNAL_CONTENT_URI ? "video" : "audio"));
					items.add(item);
				}
			}

			if (uri == Images.Media.EXTERNAL_CONTENT_URI) {
				sortImagesByDate(items);
			}

			adapter.notifyDataSetChanged();
			cursor.close();
		}
	}


	/**
	 * Reorders only the image entries, in the order DateComparator gives, and writes them back
	 * into the slots images held, so other entries keep their places. With items [image A, audio,
	 * image B] and B sorting first, the result is [B, audio, A].
	 */
	@SuppressWarnings("unchecked")
	private void sortImagesByDate(ArrayList<LocalFileItem> items) {
		ArrayList<Integer> positions = new ArrayList<Integer>();
		ArrayList<LocalFileItem> images = new ArrayList<LocalFileItem>();

		for (int index = 0; index < items.size(); index++) {
			LocalFileItem ele = items.get(index);
			if (ele.getType().equals("image")) {
				positions.add(index);
				images.add(ele);
			}
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:ss a", Locale.getDefault());
		Collections.sort(images, new DateComparator(this, sdf));

		for (int index=0;index < positions.size(); index++) {
			items.set(positions.get(index), images.get(index));
		}
	}


	/**
	 * Rebuilds items from a folder listing sorted with FileNameComparator; null input, which
	 * listFiles can return, leaves the list as it was.
	 */
	private void showFiles(File[] files) {
		if (files == null) {
			return;
		}

		items.clear();
		Arrays.sort(files, this.fileComparator);
		LocalFileItem item;

		for(File file : files) {
			item = new LocalFileItem();

			// These app and system folder names are hidden whatever their case.
			if(file.getName().equalsIgnoreCase("lost.dir")||file.getName().equalsIgnoreCase(".humyo")||file.getName().equalsIgnoreCase(".safesync")||file.getName().equalsIgnoreCase(".safesync4tmp")||file.getName().equalsIgnoreCase("humyo")||file.getName().equalsIgnoreCase("safesync")) {
				continue;
			}

			item.setName(file.getName());

			// Folders are never ticked; only files are looked up in selectedFiles.
			if (file.isDirectory()) {
				item.setType("folder");
			}
			else {
				item.setType(getFileType(file));

				if (selectedFiles.containsKey(file.getPath())) {
					item.setChecked(true);
				}

			}

			item.setPath(file.getPath());
			item.setSize(Formatter.formatFileSize(getApplicationContext(), file.length()));
			item.setDate(this.dateFormat.format(file.lastModified()));
			items.add(item);
		}

		// adapter is null until initViews runs.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

	}


	/**
	 * Storage mounted read-write or read-only both count; on the first success this also records
	 * the external storage root as rootDir.
	 */
	private boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		boolean result = state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);

		if (result && this.rootDir == null) {
			this.rootDir = Environment.getExternalStorageDirectory();
		}

		return result;
	}


	private void initViews() {
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_ACTION_BAR); 
		setContentView(R.layout.file_list_multi);
		listView = getListView();
		listView.setEmptyView(findViewById(R.id.empty));
		adapter = new LocalFileListAdapter(this, items, listView);
		setListAdapter(adapter);

		uploadOkButton = (Button) findViewById(R.id.upload_multi_ok);
		uploadOkButton.setOnClickListener(new SelectConfirmClickListener(this));
		uploadCancelButton = (Button) findViewById(R.id.upload_multi_cancel);
		uploadCancelButton.setOnClickListener(new CancelClickListener(this));
	}


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs first because rootDir is set here; without storage the activity closes.
		if (!isStorageMounted()) {
			Toast.makeText(getApplicationContext(), R.string.no_sdcard, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}

		initViews();

		// Type 1, 2 and 3 pick images, audio and video; any other value, including a missing extra
		// read as -1, browses files.
		int type = intent.getIntExtra("Type", -1);
		destDir = intent.getStringExtra("Dst");

		Uri uri = null;

		switch (type) {
		case 1:
			uri = Images.Media.EXTERNAL_CONTENT_URI;
			break;
		case 2:
			uri = Audio.Media.EXTERNAL_CONTENT_URI;
			break;
		case 3:
			uri = Video.Media.EXTERNAL_CONTENT_URI;
			break;
		default:
			break;
		}

		if (uri != null) {
			loadMediaFromUri(uri);
		}
		else {
			loadRootFiles();
		}

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes up one level while the current folder is not the root. In media
		// mode currentDir is null, so the default handling runs. Each pop matches a push made when
		// a folder was opened.
		if (keyCode == KeyEvent.KEYCODE_BACK && currentDir != null && !currentDir.equals(rootDir)) {
			currentDir = currentDir.getParentFile();
			showFiles(currentDir.listFiles());
			listView.setSelection(scrollStack.pop());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/** File list item click
	 * 
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Storage is checked again because it can be removed while the list is open.
		if (!isStorageMounted()) {
			Toast.makeText(getApplicationContext(), R.string.no_sdcard, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		LocalFileItem item = items.get(position);
		String path = item.getPath();
		File selected = new File(path);

		if (selected.isDirectory()) {
			if ( selected.canRead() ) {
				// Saving the scroll position before leaving lets Back restore it; the new folder
				// opens at the top.
				scrollStack.push(listView.getFirstVisiblePosition());
				currentDir = selected;
				showFiles(currentDir.listFiles());
				this.listView.setSelectionAfterHeaderView();
			} else {
				Toast.makeText(this, "Can't Read!", Toast.LENGTH_SHORT).show();
			}
		}
		else {
			if ( selected.canRead() ) {
				boolean checked;
				// The tick state on the item, the list view and the selectedFiles map are changed
				// together under the map's lock.
				synchronized (selectedFiles) {
					if (item.isChecked()) {
						selectedFiles.remove(path);
						item.setChecked(false);
						checked = false;
					} else {
						// The destination is fixed when the file is ticked, taken from the "Dst"
						// extra.
						TransferItem transferItem = item.getTransferItem();
						transferItem.destination = this.destDir;
						selectedFiles.put(path, transferItem);
						item.setChecked(true);
						checked = true;
					}

					this.listView.setItemChecked(position, checked);
					this.adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, "Can't Read!", Toast.LENGTH_SHORT).show();
			}
		}

	}
}
