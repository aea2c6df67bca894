/*
 * Lists the files of a folder on external storage, starting in the download folder under the
 * storage root. Folders are listed and can be opened only when the advanced-directory preference
 * is on; otherwise only that folder's files appear. showFiles refills the shared items list in
 * place, and FileListAdapter renders it, so list positions index straight into items. currentDir
 * and the static currentPath track the folder shown; the back key walks up and restores scroll
 * positions from a stack. The context menu stores renameFile or deleteTarget and then opens a
 * dialog whose listeners receive this activity, and the activity binds FileService on create and
 * unbinds on destroy.
 */
package com.evlalix.sync.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.format.Formatter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlalix.sync.R;
import com.evlalix.sync.service.FileService;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ProductConfig;
import com.evlalix.sync.util.ValueUtils;

import java.io.File;
import java.text.CollationKey;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Stack;

public class SDLocalFileList extends ListActivity  {
	
	private static final String TAG = "SDLocalFileList";
	EditText  createFolderInput;
	EditText renameInput;

	/**
	 * Set by onContextItemSelected before showDialog(DIALOG_RENAME); onCreateDialog and
	 * onPrepareDialog read its name, so it must be non-null whenever the rename dialog is shown.
	 */
	File renameFile;

	private AlertDialog createFolderDialog;
	private AlertDialog renameDialog;
	private View createFolderView;
	private View renameView;
	private TextView createFolderHint;
	private TextView renameHint;
	private TextView currentFolderText;
	private ImageButton homeButton;
	private ImageButton refreshButton;
	private ImageButton createFolderButton;
	private ImageButton backButton;
	private ListView listView;

	/**
	 * Set by the delete context-menu item before either delete dialog is shown; deleteSelected
	 * acts on it.
	 */
	private File deleteTarget;

	/**
	 * Shared by reference with the adapter and only cleared and refilled in place, so a click or
	 * context-menu position maps directly to an entry here.
	 */
	private ArrayList<FileEntry> items = new ArrayList<FileEntry>();
	/**
	 * First visible row of each parent folder, pushed when a folder is opened and popped by the
	 * back key to restore the scroll.
	 */
	private Stack<Integer> scrollPositions = new Stack<Integer>();

	FileListAdapter adapter;

	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog resets
	 * it before every show.
	 */
	static final int DIALOG_CREATE_FOLDER = 1;
	static final int DIALOG_RENAME = 2;
	static final int DIALOG_DELETE_FOLDER = 3;
	static final int DIALOG_DELETE_FILE = 4;

	/**
	 * Stays null until showRootFolder or a folder click sets it.
	 */
	File currentDir = null;
	
    /**
     * Static, so it outlives this activity; getSyncRootPath returns it unchanged once it is
     * non-empty.
     */
    static String currentPath = "";
    private static String defaultPath  = "";

	/**
	 * HH gives the 24-hour hour while the trailing a still appends the AM/PM marker.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm a");

	/**
	 * Given to the adapter with code 1 in onCreate.
	 */
	Handler adapterHandler = new AdapterHandler(this);

	View.OnFocusChangeListener focusListener = new SDLocalFileFocusListener(this);

	/**
	 * Orders folders before files, then orders items of the same kind by the default locale's
	 * collator on their names. For example, a folder named zeta sorts before a file named
	 * alpha.txt.
	 */
	public class FileNameComparator implements Comparator<Object> {

		Collator collator = Collator.getInstance();

		@Override
		public int compare(Object object1, Object object2) {
			File file1 = (File) object1;
			File file2 = (File) object2;

			// Two folders or two files fall through to the name comparison.
			if (file1.isDirectory() && file2.isFile())
				return -1;

			if (file2.isDirectory() && file1.isFile())
				return 1;

			String name1 = file1.getName();
			String name2 = file2.getName();
			CollationKey key1 = collator.getCollationKey(name1);
			CollationKey key2 = collator.getCollationKey(name2);
			// The source strings are the names themselves, so this compares the two names with the
			// collator.
			long result = collator.compare(key1.getSourceString(), key2.getSourceString());
			if (result < 0)
				return -1;
			else if (result > 0)
				return 1;
			else
				return 0;
		}

	}
	
	  /**
	   * On first use it builds storage root + "/" + nodeName, creates that folder if missing, and
	   * stores its absolute path in both currentPath and defaultPath. Afterwards it returns
	   * currentPath whatever nodeName is, so after browsing into a subfolder it returns that
	   * subfolder.
	   */
	  public static String getSyncRootPath(String nodeName){
		  if (currentPath.length() == 0){
				String rootPath = Environment.getExternalStorageDirectory().getPath() + "/"+nodeName;

				ValueUtils.identity(rootPath);
				File folder = new File(rootPath);
				if (!folder.exists()) {
					// mkdir creates only the last path segment, so this relies on the storage root
					// existing.
					folder.mkdir();
				}
				rootPath = folder.getAbsolutePath();
				// To put into showFiles path
				currentPath = rootPath ;
				defaultPath = rootPath;
				return rootPath;
		  }else{
				return currentPath;
		  }
	  }
	  

	/**
	 * A null array, which listFiles returns for a non-directory or an I/O error, leaves the
	 * current items untouched. The array is sorted in place, then folders are kept only in
	 * advanced mode, and the listed system folder names are skipped case-insensitively for files
	 * and folders alike.
	 */
	void showFiles(File[] fileList) {
		if (fileList==null)
			return;

		boolean showFolders = PrefsStore.isAdvanceDirDownload(); // folders are listed only in advanced mode

		items.clear();
		
		File[] files = sortFiles(fileList);
	    for (File file : files) {
		    if (!file.isDirectory() || showFolders) {
				FileEntry fileEntry = new FileEntry();
				// Skip system folders
				if (!file.getName().equalsIgnoreCase("lost.dir")
						&& !file.getName().equalsIgnoreCase(".humyo")
						&& !file.getName().equalsIgnoreCase(".safesync")
						&& !file.getName().equalsIgnoreCase(".safesync4tmp")
						&& !file.getName().equalsIgnoreCase("humyo")
						&& !file.getName().equalsIgnoreCase("safesync")
						) {
					// The setters are used as they stand. The entry's path field holds the file
					// path, which onListItemClick and onContextItemSelected read back with getPath
					// to rebuild the File.
					fileEntry.setName(file.getName());
					// Folders get the fixed type "folder"; files are classified by extension.
					fileEntry.setType(file.isDirectory() ? "folder" : getFileType(file));
					fileEntry.setPath(file.getPath());
					fileEntry.setSize(Formatter.formatFileSize(getApplicationContext(), file.length()));
					fileEntry.setTime(dateFormat.format(file.lastModified()));
					fileEntry.setShared(false);
					items.add(fileEntry);
				}
			}
	    }
        // Guards calls made before onCreate has created the adapter.
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
	}
	
	/**
	 * Uses the text after the last dot, ignoring case. For photo.JPG the last piece is JPG, so it
	 * returns "image". A name with no dot is compared whole, so README gives "default". A name
	 * made only of dots splits into an empty array, which the length check sends to "default".
	 */
	public static String getFileType(File file){
		String fileName = file.getName();
		String[] splits = fileName.split("\\.");

		if (splits.length > 0){
			String extension = splits[splits.length-1];
			if (extension.equalsIgnoreCase("txt")){
				return "text";
			}else if (extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx")) {
				return "microsoftworddocument";
			} else if (extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx")
					) {
				return "microsoftpowerpointpresentation";
			} else if (extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx")
					) {
				return "microsoftexcelworkbook";
			} else if (extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("jpg")
					|| extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpeg")
					|| extension.equalsIgnoreCase("bmp")
					) {
				return "image";
			} else if (extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("WMA")
					|| extension.equalsIgnoreCase("ogg") || extension.equalsIgnoreCase("WAV")
					|| extension.equalsIgnoreCase("aac")
					) {
				return "audio";
			} else if (extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("avi")
					|| extension.equalsIgnoreCase("MPEG") || extension.equalsIgnoreCase("MPG")
					|| extension.equalsIgnoreCase("RMVB") || extension.equalsIgnoreCase("RA")
					|| extension.equalsIgnoreCase("RM") || extension.equalsIgnoreCase("MOV")
					|| extension.equalsIgnoreCase("QT") || extension.equalsIgnoreCase("ASF")
					|| extension.equalsIgnoreCase("WMV") || extension.equalsIgnoreCase("3gp")
					) {
				return "video";
			} else if (extension.equalsIgnoreCase("pdf")
					) {
				return "pdfdocument";
			} else if (extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("htm") || extension.equalsIgnoreCase("asp")
					|| extension.equalsIgnoreCase("php") || extension.equalsIgnoreCase("jsp") || extension.equalsIgnoreCase("xml")
					) {
				return "webpage";
			}
		}
		return "default";
	}
	  /**
	   * Computes the path only while defaultPath is empty; onCreate overwrites defaultPath with
	   * the download folder, so later calls return that folder whatever nodeName is.
	   */
	  public static String getDefaultDirPath(String nodeName){
		  if (defaultPath.length() == 0){
			  String rootPath;
			  rootPath = Environment.getExternalStorageDirectory().getPath() + "/"+nodeName;
			  ValueUtils.identity(rootPath);
			  File folder = new File(rootPath);
			  if (!folder.exists()) {
				  folder.mkdir();
			  }
			  defaultPath = folder.getAbsolutePath();
		  }
		  return defaultPath;
	  }
	  /**
	   * Read-only storage also counts as mounted, so browsing still works while writes may fail.
	   */
	  public static boolean isSdCardMounted(){
		  String status = Environment.getExternalStorageState();
		  return status.equals(Environment.MEDIA_MOUNTED) || status.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
	  }


	/**
	 * Sorts the caller's array in place and returns that same array.
	 */
	private File[] sortFiles(File[] files) {
		Arrays.sort(files, new FileNameComparator());
		return files;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no card it returns before setContentView, so the views and adapter stay null and
		// the service is not bound.
		if (!SDLocalFileList.isSdCardMounted()) {
			return;
		}
		
		if (getIntent() == null){
			this.finish();
			return;
		}

		String rootPath ;
		// The starting folder is external storage + "/" + ProductConfig.downloadFolder; it becomes
		// defaultPath here, and showRootFolder recomputes the same path.
		rootPath = Environment.getExternalStorageDirectory().getPath() + "/" +ProductConfig.downloadFolder;
		ValueUtils.identity(rootPath);
		File folder = new File(rootPath);
		if (!folder.exists()) {
			folder.mkdir();
		}
		defaultPath = folder.getAbsolutePath();


		setContentView(R.layout.file_list);
		listView = getListView();
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setFastScrollEnabled(false);
		currentFolderText = (TextView) findViewById(R.id.cur_folder);

		// Receives items by reference, which is why showFiles mutates the list instead of
		// replacing it.
		adapter = new FileListAdapter(this, items, listView);
		adapter.setHandler(adapterHandler, 1);
		setListAdapter(adapter);

		// Home button to switch to default dir
		homeButton = (ImageButton) findViewById(R.id.sd_home_btn);
		homeButton.setOnClickListener(new SDFileListHomeClickListener(this));

		// Refresh the current folder
		refreshButton = (ImageButton) findViewById(R.id.sd_refresh_btn);
		refreshButton.setOnClickListener(new SDFileListRefreshClickListener(this));

		// Create a folder
		createFolderButton = (ImageButton) findViewById(R.id.sd_create_folder_btn);
		createFolderButton.setOnClickListener(new SDFileListDialogClickListener(this));

		// Back button to the parent directory
		backButton = (ImageButton) findViewById(R.id.sd_back_btn);
		backButton.setOnClickListener(new SDLocalFileBackListener(this));

		// Must run after all four buttons are found, since it sets the visibility of each.
		updateButtonVisibility();

		// Needs currentFolderText and the adapter, so it has to come after both are set up.
		showRootFolder();
		registerForContextMenu(listView);
		
		if (!isServiceBound) {
			// Bind FileService
			Intent intent = new Intent(this, FileService.class);
			// Binds through the application context, which is also the context onDestroy unbinds
			// from.
			getApplicationContext().bindService(intent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Shows all four buttons when storage is mounted, then hides create-folder, back and home
	 * outside advanced mode, leaving only refresh. When storage is not mounted, the layout's
	 * visibility is left as it is.
	 */
	private void updateButtonVisibility(){
		if (isSdCardMounted()) {
			createFolderButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
			refreshButton.setVisibility(View.VISIBLE);
			homeButton.setVisibility(View.VISIBLE);
		}

		if (!PrefsStore.isAdvanceDirDownload()){
			createFolderButton.setVisibility(View.GONE);
			backButton.setVisibility(View.GONE);
			homeButton.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Resets the view to the download folder, creating it if needed, and updates currentPath, the
	 * folder label and the list together.
	 */
	final void showRootFolder(){
		String rootPath ;
		rootPath = Environment.getExternalStorageDirectory().getPath() + "/" +ProductConfig.downloadFolder;
		ValueUtils.identity(rootPath);
		File folder = new File(rootPath);
		if (!folder.exists()) {
			folder.mkdir();
		}
		currentDir = folder;

		currentPath = currentDir.getAbsolutePath();
		currentFolderText.setText(folder.getAbsolutePath());
		showFiles(currentDir.listFiles());
	}

	FileService fileService = null;
	boolean isServiceBound = false;

	Handler handler = new SDLocalFileListHandler(this);

	private ServiceConnection serviceConnection = new SDFileServiceConnection(this);
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater();
		return super.onCreateOptionsMenu(menu);
	}
	
 	/**
 	 * Returns true for every id, including unknown ones, so the event is always treated as
 	 * handled.
 	 */
 	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
        case R.id.menu_settings: {
    		Intent settingIntent = new Intent(getApplication(), PreferenceSetting.class);
    		// 263 is the request code that onActivityResult matches to detect a logout request
    		// from settings.
    		this.startActivityForResult(settingIntent, 263);
            return true;
        }
        case R.id.menu_log_out: {
			new AlertDialog.Builder(this).setTitle(R.string.logout)
					.setMessage(R.string.setting_account_signout_message)
					.setPositiveButton(R.string.ok, new SDLogoutClickListener(this))
					.setNegativeButton(R.string.cancel, new SDNoOpClickListener(this))
					.show();

            return true;
        }
        case R.id.menu_about: { 
			intent = new Intent(getApplicationContext(), About.class);
			startActivity(intent);
			return true;
        }
        case R.id.menu_help: { 
			intent = new Intent(getApplicationContext(), Help.class);
			startActivity(intent);
			return true;
        }
		}
		return true;
	}
	
	/**
	 * Clears the session, reloads the product config and marks the session logged out. It then
	 * starts Welcome with NEW_TASK and CLEAR_TOP and finishes this activity, so back does not
	 * return here.
	 */
	final void logoutAndRestart(){
		Main.clearSession();
		ProductConfig.loadProductConfig(SDLocalFileList.this);
		Main.sessionLoggedIn = false;
		Intent intent = new Intent(getApplication(), Welcome.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Logs out only when settings returns RESULT_OK with the extra "logout" equal to 1; any
		// other result is ignored.
		if(requestCode==263){
			if (RESULT_OK == resultCode){
				if (data != null && data.getIntExtra("logout", 0)==1){
						logoutAndRestart();
				}
			}
		} 
	}


 	public void showMessage(int resId, int length){
 		// The string is passed through the product-name substitution first, then the
 		// URL-placeholder substitution, before it is shown.
 		Toast.makeText(getApplicationContext(), ProductConfig.applyUrlPlaceholders(ProductConfig.applyProductName(this.getString(resId))), length).show();
 	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Re-checks storage on every tap because the card can be removed while the list is shown;
		// refreshing the buttons reflects that state.
		if (!isSdCardMounted()) {
			Toast.makeText(getApplicationContext(), R.string.no_sdcard, Toast.LENGTH_SHORT).show();
			updateButtonVisibility();
			return;
		}
		try {
			// Valid because the adapter renders this same list, so position matches the entry that
			// was tapped.
			File selectedFile = new File(items.get(position).getPath());
			if (selectedFile.isDirectory()) {
				// In normal mode folders are not listed, so this branch only acts in advanced
				// mode.
				if (PrefsStore.isAdvanceDirDownload()) {
					scrollPositions.push(listView.getFirstVisiblePosition()); // push
																				// before
																				// scrolling
																				// to
																				// the
																				// position
					currentDir = selectedFile;
					currentPath = currentDir.getAbsolutePath();
					currentFolderText.setText(selectedFile.getAbsolutePath());
					showFiles(selectedFile.listFiles());
					listView.setSelectionAfterHeaderView(); // set the selection
															// to the first
															// element
				}
			} else {
				Log.d(TAG, "name=" + selectedFile.getName().toLowerCase() + "  path="
						+ selectedFile.getAbsolutePath());
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Maps the lowercased extension to a MIME type for the viewer, using the same
				// extension groups as getFileType. For example, Report.DOCX gives docx, which maps
				// to application/msword; an unknown extension leaves the type as "default".
				String fileName = selectedFile.getName().toLowerCase();
				String[] splits = fileName.split("\\.");
				// Get extension of file
				String type = "default";
				if (splits.length > 0) {
					String extension = splits[splits.length - 1];
					Log.d("LOG_TAG", "vlowerFileName=" + fileName + " type" + extension);
					if (extension.equalsIgnoreCase("txt"))
						type = "text/*";
					else if (extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx")) {
						type = "application/msword";
					} else if (extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx")
					) {
						type = "application/vnd.ms-powerpoint";
					} else if (extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx")
					) {
						type = "application/vnd.ms-excel";
					} else if (extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("jpg")
							|| extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpeg")
							|| extension.equalsIgnoreCase("bmp")
					) {
						type = "image/*";
					} else if (extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("WMA")
							|| extension.equalsIgnoreCase("ogg") || extension.equalsIgnoreCase("WAV")
							|| extension.equalsIgnoreCase("aac")
					) {
						type = "audio/*";
					} else if (extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("avi")
							|| extension.equalsIgnoreCase("MPEG") || extension.equalsIgnoreCase("MPG")
							|| extension.equalsIgnoreCase("RMVB") || extension.equalsIgnoreCase("RA")
							|| extension.equalsIgnoreCase("RM") || extension.equalsIgnoreCase("MOV")
							|| extension.equalsIgnoreCase("QT") || extension.equalsIgnoreCase("ASF")
							|| extension.equalsIgnoreCase("WMV") || extension.equalsIgnoreCase("3gp")
					) {
						type = "video/*";
					} else if (extension.equalsIgnoreCase("pdf")
					) {
						type = "application/pdf";
					} else if (extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("htm")
							|| extension.equalsIgnoreCase("asp") || extension.equalsIgnoreCase("php")
							|| extension.equalsIgnoreCase("jsp") || extension.equalsIgnoreCase("xml")
					) {
						type = "text/html";
					}
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
						Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", selectedFile);

						intent.setDataAndType(fileUri, type);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				}else{
					intent.setDataAndType(Uri.fromFile(selectedFile), type);
				}

				startActivity(intent);
			}
		} catch (Exception e) {
			showMessage(R.string.download_openfile_error, Toast.LENGTH_SHORT);
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		switch (id) {
		case DIALOG_CREATE_FOLDER:
			createFolderView = inflater.inflate(
					R.layout.download_tap_folder, null);
			createFolderHint = (TextView) createFolderView
					.findViewById(R.id.download_name_hint);
			createFolderInput = (EditText) createFolderView
					.findViewById(R.id.download_name);
			createFolderInput.setOnFocusChangeListener(focusListener);
			createFolderDialog = new AlertDialog.Builder(this)
			.setTitle(isRenamingFile? R.string.create_folder : R.string.create_folder)
			.setPositiveButton(R.string.ok,
					new SDCreateFolderClickListener(this))
					.setNegativeButton(R.string.cancel,
					new SDCreateFolderCancelListener(this)).create();
			// The input view is attached after create, on the built AlertDialog.
			createFolderDialog.setView(createFolderView);

			return createFolderDialog;

		case DIALOG_DELETE_FOLDER:
			AlertDialog deleteFolderDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.delete_folder)
					.setMessage(R.string.delete_folder_msg)
					.setPositiveButton(R.string.ok,
							new SDDeleteFolderClickListener(this))
					.setNegativeButton(R.string.cancel, null).create();
			return deleteFolderDialog;

		case DIALOG_DELETE_FILE:
			AlertDialog deleteFileDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.delete_file)
					.setMessage(R.string.delete_file_msg)
					.setPositiveButton(R.string.ok,
							new SDDeleteFileClickListener(this))
					.setNegativeButton(R.string.cancel, null).create();
			return deleteFileDialog;

		case DIALOG_RENAME:
			renameView = inflater.inflate(
					R.layout.download_tap_folder, null);
			renameHint = (TextView) renameView
					.findViewById(R.id.download_name_hint);
			renameInput = (EditText) renameView
					.findViewById(R.id.download_name);
			// Prefills the current name so the user edits it rather than typing it all.
			renameInput.setText(renameFile.getName());
			renameInput.setOnFocusChangeListener(focusListener);
			Log.d("SDLocalFileList", "getName=" + renameFile.getName() + " toLowerCase "+ renameFile.getName().toLowerCase());
			renameDialog = new AlertDialog.Builder(this)
					.setTitle(isRenamingFile? R.string.rename_file : R.string.rename_folder)
					.setPositiveButton(R.string.ok,
							new SDLocalFileRenameListener(this))
					.setNegativeButton(R.string.cancel,
							new SDRenameCancelListener(this)).create();
			renameDialog.setView(renameView);
			return renameDialog;

		default:
			break;
		}
		return null;
	}

	// Press back to parent folder if a content folder's showed
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key climbs one folder in advanced mode and stops at a folder whose name matches
		// the external storage root's name; otherwise the key goes to default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && PrefsStore.isAdvanceDirDownload()) {
			if (currentDir != null
					&& !currentDir.getName().equalsIgnoreCase(
							Environment.getExternalStorageDirectory()
									.getName())) {// Check the current directory
													// isn't root directory of
													// SD card
				currentDir = currentDir.getParentFile();
				currentPath = currentDir.getAbsolutePath();
				showFiles(currentDir.listFiles());
				currentFolderText.setText(currentPath);
				// Restores the row saved when this level was left; the stack is empty after
				// climbing above the starting folder, so the list jumps to the top.
				if (!scrollPositions.isEmpty())
					listView.setSelection(scrollPositions.pop());
				else
					listView.setSelectionAfterHeaderView(); // set selection
															// back to the first
															// element
				return true;

			}
		}
		// A null event is reported as handled instead of being passed to the superclass.
		if(event==null){
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * Item ids for the context menu, matched in onContextItemSelected; they are separate from the
	 * dialog ids above.
	 */
	private static final int RENAME_FILE = 1;
	private static final int DELETE_FILE = 2;
	
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case RENAME_FILE: {
			renameFile = new File(items.get(info.position).getPath());
			// Selects the rename dialog's title, file versus folder, in both onCreateDialog and
			// onPrepareDialog.
			isRenamingFile = renameFile.isFile();
			showDialog(DIALOG_RENAME);
			break;
		}
		case DELETE_FILE: {
			deleteTarget = new File(items.get(info.position).getPath());
			// Anything that is not a regular file, a folder included, gets the folder
			// confirmation.
			if (deleteTarget.isFile()) {
				showDialog(DIALOG_DELETE_FILE);
			} else {
				showDialog(DIALOG_DELETE_FOLDER);
			}
			break;
		}
		}
		return true;
	}
	
	/**
	 * Deletes children first, depth-first, because File.delete removes a directory only when it is
	 * empty.
	 */
	void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

	    fileOrDirectory.delete();
	}

	/**
	 * Deletes the stored target, then reloads currentDir so the removed entry disappears from the
	 * list.
	 */
	final void deleteSelected() {
		if (deleteTarget.isDirectory()) {
			deleteRecursive(deleteTarget);
			Log.d(TAG, "DeleteRecursive=" + deleteTarget.getName());	
		} else {
			deleteTarget.delete();
		}
		adapter.notifyDataSetChanged();
		showFiles(currentDir.listFiles());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The menu stays empty without storage, so no rename or delete can start.
		if (isSdCardMounted()) {
			menu.setHeaderTitle(R.string.options);
			menu.add(0, RENAME_FILE, 0, this.getString(R.string.rename));
			menu.add(0, DELETE_FILE, 0, this.getString(R.string.delete));
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_CREATE_FOLDER:
			// The hint is set before the null check, so createFolderHint must already exist from
			// onCreateDialog.
			createFolderHint.setText(R.string.folder_name);
			if (createFolderInput==null)
				return;
			createFolderInput.clearFocus();
			createFolderInput.setText("");
			createFolderInput.requestFocus();
			break;
		case DIALOG_RENAME:
			if (renameInput==null)
				return;
			renameInput.clearFocus();
			renameInput.clearFocus();
			// The name is reloaded because renameFile may have changed since the dialog was built.
			renameInput.setText(renameFile.getName());
			dialog.setTitle(isRenamingFile ? R.string.rename_file : R.string.rename_folder);
			renameInput.requestFocus();
			break;
		default:
			break;
		}
	}

	private boolean isRenamingFile = false;

	@Override
	public void onDestroy() {
		// Unbinds only when the flag shows the binding is active.
		if (isServiceBound) {
			getApplicationContext().unbindService(serviceConnection);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Refreshes on every return to the screen: advanced mode reloads the current folder, while
		// normal mode always goes back to the download folder.
		if (isSdCardMounted()) {
			updateButtonVisibility();
			adapter.notifyDataSetChanged();
			// refresh folder
		
			if (PrefsStore.isAdvanceDirDownload()){
				showFiles(currentDir.listFiles());
			}else{
				showRootFolder();
			}
		} else{
			Toast.makeText(getApplicationContext(), R.string.no_sdcard, Toast.LENGTH_SHORT).show();
		}
	}
}
