/*
 * Browses the user's remote folders page by page and runs every remote action on them through the
 * shared DataManager. A request returns a job id, kept in pendingJobId, pendingNodeUri or
 * searchRequest. Results come back as Messages to handleMessage, which applies only those whose
 * name matches. A listing runs navigateTo, then startJob, then case 3, then addPage, which stores
 * the page in folderStack and folderPages and rebuilds the rows and the image grid. currentAction
 * holds the one running action, and one-shot flags such as browsingFolder, goingBack and reloading
 * tell the result handler how the title and scroll change.
 */
package com.evlalix.sync.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlalix.sync.R;
import com.evlalix.sync.cache.CacheManager;
import com.evlalix.sync.api.ApiConstants;
import com.evlalix.sync.api.FileEntry;
import com.evlalix.sync.api.FileUtils;
import com.evlalix.sync.api.HumyoFile;
import com.evlalix.sync.task.DataManager;
import com.evlalix.sync.task.TaskResult;
import com.evlalix.sync.service.FileService;
import com.evlalix.sync.transfer.TransferItem;
import com.evlalix.sync.util.HttpManager;
import com.evlalix.sync.util.NetworkHelper;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ProductConfig;
import com.evlalix.sync.util.StorageUtil;
import com.evlalix.sync.util.ValueUtils.SafeLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class Main extends Activity {

    /** The running action; NULL when idle. */
    public enum ActionType {
        NULL, Action_List_Dir, Action_List_Recycle, Action_Open_Stream, Action_Search, Action_Search_Stream, Action_Get_Node,
        Action_Upload, Action_Download_File, Action_Compressing, Action_Create_Folder, Action_Rename_Folder,
        Action_Rename_File, Action_Delete_Folder, Action_Delete_File
    }

    /**
     * Row models of the list adapter, rebuilt from folderPages by refreshAdapter. The same list
     * object is given to the adapter in initViews, and clearSession empties it on sign-out.
     */
    private static ArrayList<com.evlalix.sync.ui.FileEntry> listItems = new ArrayList<com.evlalix.sync.ui.FileEntry>();

    /**
     * One entry list per held page, at index page - 1. A packed position h * 100 + i points to
     * folderPages.get(h).get(i). The list is static, so ImageList reaches the same pages through
     * getEntryAt.
     */
    private static ArrayList<ArrayList<FileEntry>> folderPages = new ArrayList<ArrayList<FileEntry>>();
    /**
     * Grid cells built by rebuildThumbs from every held page. Entries without a thumbnail path are
     * left out.
     */
    private static ArrayList<GridItem> thumbItems = new ArrayList<GridItem>();
    /**
     * Image entries in listing order. Case 109 steps through them for next and previous.
     */
    private static ArrayList<FileEntry> folderItems = new ArrayList<FileEntry>();
    /**
     * Count of held pages, refreshed by getPageCount and forced to 1 by the back key. addPage
     * requests the next page while the new page number is below it.
     */
    private static int pageCount = 0;
    public static boolean cacheEnabled = false;
    /**
     * Static, so every Main instance, and every screen that reaches it through Main, sends its
     * requests through this one DataManager.
     */
    public static  DataManager syncManager = DataManager.getInstance();

    public static boolean loadingFlag = false;
    static String pathPrefix = "";
    /**
     * The index within a page from the latest extractFileIndex call.
     */
    private int fileOfPosition;
            /**
             * Cache key of the latest listing, set by addPage. reloadList and loadMoreIfNeeded
             * list this folder again.
             */
            String currentPath;
    /**
     * Listing responses per page, kept parallel to folderPages. Index 0 is page 1 and supplies the
     * folder's name, owner id, page count and permissions.
     */
    ArrayList<HumyoFile> folderStack = new ArrayList<HumyoFile>();
    /**
     * Set by loadMoreIfNeeded while a further page is outstanding. addPage clears it on every
     * return path, and while it is set refreshAdapter restores the scroll through
     * PageSelectionRunnable.
     */
    private boolean isLoadingPage = false;
    boolean needRefresh = true;
    private boolean isPendingRequest = false;
    boolean isRefreshing = false;

    /**
     * Set by the back key so that navigateTo requests the current listing's owner id, its parent,
     * rather than selectedEntry. navigateTo clears it.
     */
    boolean listParent = false;
    /**
     * For business accounts the back key toggles this: true lets the next press fall through to
     * the system, false sends it home. When true, a home page served from memory also starts a
     * background refresh.
     */
    boolean isRoot = true;
    /**
     * Set while a deeper folder opens. The result handler then saves the scroll position and
     * extends the title, and clears the flag.
     */
    boolean browsingFolder = false;
    /**
     * One-based page number of the listing requested last.
     */
    int listPage = 0;
    boolean inRecycleBin = false;

    /**
     * Set by openFolderAt so that the next refreshAdapter scrolls to the top once.
     */
    boolean listLoaded = false;
    private TextView curFolderView = null;
    private TextView emptyView = null;
    FileEntry selectedEntry = null;

    int pageOfPosition = 0;
    /**
     * Page to fetch online after a cached page was shown, or -1 for none. backgroundFolder is its
     * folder, where null asks for the home root.
     */
    private int backgroundPage = -1;
    private FileEntry backgroundFolder = null;
    /**
     * Set when the background refresh starts, so it is not started twice. Cleared when a listing
     * or a listing error arrives.
     */
    boolean backgroundListed = false;
    /**
     * Lengths of folderPathTitle before each " > name" was appended. Going back pops one to cut
     * the title.
     */
    private Stack<Integer> pathLengths = new Stack<Integer>();
    NetworkHelper networkHelper = null;



    /**
     * Forces the next navigateTo to fetch with the fourth argument true instead of using the cache
     * or a known path. Cleared once such a request has started.
     */
    private boolean reloadPending = false;

    /**
     * The one running action. canStartAction allows a new action only while this is NULL.
     */
    Main.ActionType currentAction = Main.ActionType.NULL;
    /**
     * Paths that must be fetched again once. navigateTo removes a path when it forces that reload.
     */
    HashSet<String> finishedPaths = new HashSet<String>();
    /**
     * True until addPage sees the first listing with an unknown owner. While it is true, home may
     * be served from memory.
     */
    private boolean firstLoad = true;
    /**
     * Id of the listing job whose results handleMessage applies. Results from other ids only reset
     * currentAction or count as failures of other actions.
     */
    private String pendingJobId = null;
    /**
     * Id of the open, download or share-settings request. It decides whether a case 6 result is
     * shown, and it is what gets cancelled.
     */
    private String pendingNodeUri = null;

    /**
     * Set when a page was shown from the cache, so addPage starts one online refresh of
     * backgroundPage.
     */
    private boolean backgroundLoading = false;
    private boolean forceRefresh = false;

    String targetPath = null;
    private boolean pendingFlag = false;
    boolean skipDismiss = false;

    /**
     * Set by openFolderAt. The result handler then leaves search, teamspace and recycle-bin mode
     * and shows the stored title unchanged.
     */
    private boolean reloading = false;
    private String firstPath;
    boolean isSearch = false;
    private boolean inTeamspaces = false;
    private boolean goingBack = false;
    /**
     * -1 while a search result is first handled and 0 after it. The back key leaves the search at
     * step 0 and shows the first cached search page again at step 1.
     */
    private int searchStep = -1;
    /**
     * Cache key of the search result, used to read its cached pages and drop them when the search
     * is left.
     */
    private String searchKeyword = null;
    private String searchQuery;
    /**
     * Number of cached search pages that leaving the search removes.
     */
    private int searchPageCount = 1;
    /**
     * True until the first listing arrives. That listing only configures the user root, and home
     * is then listed again.
     */
    private boolean firstListing = true;
    /**
     * First visible rows saved when a folder is entered and restored on back. openFolderAt clears
     * them.
     */
    private Stack<Integer> scrollPositions = new Stack<Integer>();
    /**
     * Lengths of recyclePathTitle before each append, the recycle-bin counterpart of pathLengths.
     */
    private Stack<Integer> pathLengthStack = new Stack<Integer>();
    /**
     * Depth inside the recycle bin. Case 31 sets -1 and the following case 3 raises it to 0 at the
     * bin root. Each opened folder adds one and back subtracts one; below 0 the bin mode ends.
     */
    private int navDepth = -1;
    private String recyclePathTitle = "";
    private String folderPathTitle = "";
    private boolean restoreScroll = false;
    /**
     * Path of the bin root listing. Back compares parents with it, and emptying the bin targets
     * it.
     */
    private String recycleRootUri;
    /**
     * Folder that back returns to when leaving a search or the recycle bin. Case 31 sets it to
     * currentPath.
     */
    String searchPath = null;
    String srcFileUri = null;
    String parentUri = null;
    String currentUri = null;
    String lastUri = null;
    String action = null;
    Handler handler = new MainResultHandler(this);
    // FileService reports finished uploads (1) and downloads (2) here
    Handler uploadHandler = new MainTransferHandler(this);

    // The image screens get their messages here (setListHandler, setBrowserHandler).
    static Handler listHandler, browserHandler;
    /**
     * True from displayHome until onStop.
     */
    static boolean listVisible = false;
    // Flags shared with the other screens: arrival at MainTab (refreshList), the signed-in session and
    // ImageList's flags; refreshFolder, startedByShare (a share into the app) and offline are only set.
    public static boolean refreshList, refreshFolder, sessionLoggedIn, startedByShare, offline;
    /**
     * deletingFile marks a delete started from ImageList, so the result case tells ImageList.
     * imageListShown makes results go to ImageList. interrupted stops a late case 6 result from
     * being shown after a cancel. actionAllowed is false while startAction's dialog is up.
     */
    public static boolean deletingFile, imageListShown, interrupted, actionAllowed = true;

    boolean clickEnabled = true;
    /**
     * True when started with FileList set to "display"; here it only changes the title.
     */
    boolean selectionMode = false;
    // the entry of the long press or the row menu, and its parts
    FileEntry selectedItem = null;
    /**
     * Chooses between file and folder wording in the rename and delete dialogs.
     */
    boolean isFileSelected = false;
    /**
     * onPrepareDialog cuts selectedName before its extension to fill the rename box, keeping the
     * whole name in originalName's place.
     */
    String selectedPath, selectedName, selectedMeta, selectedExtra, selectedFolder, originalName;
    String searchRequest, uploadRequest, uploadPath;
    EditText folderNameInput, renameInput, searchInput;
    // the share settings dialog
    FileEntry shareTarget = null;
    EditText passwordInput;
    CheckBox passwordCheck, expiresCheck;
    DatePicker datePicker;
    Calendar calendar = Calendar.getInstance();
    /**
     * Expiry picked in the share dialog, in milliseconds. applyShareSettings starts it at the
     * link's expiry, or at the current time when there is none.
     */
    long expiresTime;
    private ScrollView shareView;
    // an interrupted upload offered for resume, the files picked for upload, shared files to upload
    DataManager.ResumeTask resumeTask = null;
    ArrayList<TransferItem> selectedItems = new ArrayList<TransferItem>();
    private ArrayList<String> shareQueue = new ArrayList<String>();
    FileService fileService;
    /**
     * onDestroy unbinds only while this is true.
     */
    boolean serviceBound = false;
    private ServiceConnection serviceConnection = new MainServiceConnection(this);
    private AlertDialog uploadSourceDialog;
    private ProgressBar progressBar;
    private TextView percentText;
    /**
     * Previous percent, sent with the new one as arg2 when progress is forwarded to an image
     * screen.
     */
    private int lastPercent = 0;

    private Button backButton;
    private Button createFolderButton;
    private Button uploadButton;


    ListView listView;
    private FileListAdapter adapter;
    /**
     * Indeterminate dialog of the running action, or null when none shows.
     */
    private ProgressDialog progressDialog;

    // positions are encoded as page * 100 + index within the page
    private int extractFileIndex(int position) {
            // For 305 this gives 5. Only indexes 0 to 99 can be addressed within one page.
            fileOfPosition = position % 100;
            return fileOfPosition;
    }

    /**
     * A new listing always cancels the pending one first, so at most one listing job is
     * outstanding. Callers store the returned id in pendingJobId.
     */
    private String startJob(FileEntry folder,int page, Object param, Boolean useCache) {
        cancelLoading();
        return syncManager.listDir(folder, page, param, useCache);
    }
    /**
     * Dispatches task results and screen requests by msg.what. Cases 31 and 137 rewrite what to 3
     * and call themselves again, so that recycle-bin and search results take the normal listing
     * path. The final dismissProgressDialog runs after every case except 118 and the early return
     * of the first listing.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {

            // Sent when the list needs more rows. loadMoreIfNeeded reads arg1 as a packed
            // position.
            case 114:
                loadMoreIfNeeded(msg.arg1);
                break;
            case 4:
            case 10031:
            case 18:
            case 10001:
            case 10002:
            case 10003:
            case 10019:
            case 10021:
                // When the failed job is the pending listing, only the empty text changes to the
                // error tip. Any other failure goes through failAction.
                TaskResult failedResult = (TaskResult) msg.obj;
                // Results are applied only when they belong to the pending job; any other job's
                // error ends the action that is running.
                if (failedResult != null && pendingJobId == failedResult.getName()) {
                    clearBackgroundListed();
                    emptyView.setText(ProductConfig.formatText(getString(R.string.err_list_dir_tip)));
                    dismissProgressDialog();
                } else {
                    failAction(msg.what);
                }
                currentAction = Main.ActionType.NULL;
                break;
            // A listing page arrived. Results from other job ids reach only the currentAction
            // reset after this block.
            case 3:
                TaskResult taskResult = (TaskResult) msg.obj;

                if (taskResult != null && taskResult.getName() == pendingJobId) {
                    // The result object is the listing itself: its path, type, page and children
                    // are read from here on.
                    HumyoFile e = (HumyoFile) taskResult.getResultObject();

                     // Only the first search step tags the path with the query, so each search
                     // result gets its own path.
                     if (isSearch && !goingBack && !browsingFolder && searchStep == 0) {

                        e.setPath(e.getPath() + "?q=" + searchQuery);
                    }

                    clearBackgroundListed();
                    SafeLog.LOG.debug("SafeSync.UI.FileList", "list dir success:"+e.getCacheKey()+" , size:"+e.getItemCount());
                    currentUri = e.getPath();
                    parentUri = e.getType();

                    // the first listing only sets up the user root, then home is listed
                    if (firstListing) {
                        configureUserRoot(e);
                        firstListing = false;
                        dismissProgressDialog();
                        // configureUserRoot has chosen the home URI, so home is now listed from
                        // page 1. The return skips the rest of the handling for this first result.
                        resetAndList();
                        return;
                    }

                    if (browsingFolder) {
                        if (folderStack != null && folderStack.size() > 0) {
                            // save the current location, i.e. the first visible item in the list
                            int index = listView.getFirstVisiblePosition();
                            scrollPositions.push(index);
                        }
                    }


                    // addPage stores the page and rebuilds the rows before the mode flags below
                    // are read. It may also request the next page or a background refresh.
                    addPage(e);


                    // Stored with its path as it stands, including a ?q= search suffix.
                    PrefsStore.setLastFolderUri(e.getPath());

                     if (browsingFolder) {
                        if (inRecycleBin) {

                            if (e.getIcon().equalsIgnoreCase("teamspaces")) {
                                inTeamspaces = true;
                            }
                            navDepth++;
                            // The title length is stored before appending so going back can cut it
                            // off again. For example, "Bin" (length 3) becomes "Bin > A", and
                            // substring(0, 3) gives back "Bin".
                            pathLengthStack.push(recyclePathTitle.length());

                            recyclePathTitle = recyclePathTitle + " > " + FileUtils.unescapeHtml(folderStack.get(0).getName());
                        }
                    } else if (goingBack) {
                         if (inRecycleBin) {
                            navDepth--;

                            // Going back past depth 0 leaves both the recycle bin and teamspaces.
                            if (navDepth <0) {
                                inTeamspaces = false;
                                inRecycleBin = false;
                            } else {
                                if (pathLengthStack.size() > 0)
                                    recyclePathTitle = recyclePathTitle.substring(0, pathLengthStack.pop());
                                else recyclePathTitle = getString(R.string.recyclebin_file) + FileUtils.unescapeHtml(folderStack.get(0).getName());
                            }
                         }
                         // Going back restores the saved scroll below, inside the bin and outside
                         // it.
                         restoreScroll = true;
                          }


                     // A reload through openFolderAt always returns to normal browsing mode.
                     if (reloading) {
                        isSearch = false;
                        inTeamspaces = false;
                        inRecycleBin = false;
                    }
                    // Needs a held listing: folderStack.get(0) throws when none is held.
                    emptyView.setText(inRecycleBin ? (folderStack.get(0).getOwnerId().equals(recycleRootUri) ? getString(R.string.recyclebin_empty) : getString(R.string.no_data_2)) : getString(R.string.no_data));
                    if (folderStack.size() > 0) {
                        updatePathTitle(folderStack.get(0));

                    }
                    if (restoreScroll) {
                        if (!scrollPositions.isEmpty()) {
                            int position = scrollPositions.pop();
                            listView.setSelection(position);
                        } else {
                            listView.setSelectionAfterHeaderView();
                        }
                        restoreScroll = false;
                    }

                    // These flags apply to one result only, so they are reset once the title and
                    // scroll have been handled.
                    browsingFolder = false;
                    goingBack = false;
                    reloading = false;
                    // 101 tells ImageList that a new listing has arrived.
                    if (imageListShown)
                        listHandler.sendEmptyMessage(101);
                    // When embedded, asks the parent activity to rebuild its options menu for the
                    // new listing.
                    if (getParent() != null)
                        getParent().invalidateOptionsMenu();
                }
                currentAction = Main.ActionType.NULL;
                // shared files are uploaded into the folder on screen once it is listed
                if (!firstListing && !shareQueue.isEmpty())
                    uploadNextShared();
                break;
           // A listing error that only closes the progress dialog, and only for the pending job.
           case 401:

                TaskResult dirErrorResult = (TaskResult) msg.obj;

                if (dirErrorResult != null && pendingJobId == dirErrorResult.getName()) {
                    dismissProgressDialog();
                }
                currentAction = Main.ActionType.NULL;
                break;
            // Drops the pending id when that job reports 2005.
            case 2005:
                TaskResult errorResult = (TaskResult) msg.obj;

                if (errorResult != null ) {

                    if(pendingJobId == errorResult.getName()) {


                        // Clearing the id makes every later message from this job fail the match
                        // above.
                        pendingJobId = null;
                    }
                }
                currentAction = Main.ActionType.NULL;
                break;


            case 117:

                dismissProgressDialog();
                break;
            case 118:
                // The progress dialog is shown only when nothing is listed yet and the network is
                // up.
                if (folderStack.size() == 0) {
                    currentAction = Main.ActionType.Action_List_Dir;
                    if (networkHelper.isNetworkAvailable())
                        startAction();
                }
                // returns, so that the dismiss after the switch leaves that dialog up
                return;
            case 31:
                // the recycle bin is listed as a folder one level down from the folder on screen
                if (((TaskResult) msg.obj).getName() == pendingJobId) {
                    inRecycleBin = true;
                    browsingFolder = true;
                    // -1, because the recursive case 3 raises it to 0 for the bin root.
                    navDepth = -1;
                    searchPath = currentPath;
                    recycleRootUri = ((HumyoFile) ((TaskResult) msg.obj).getResultObject()).getPath();
                    // The bin listing is handled again as case 3 with browsingFolder set, which
                    // raises navDepth, starts the title and stores the page.
                    msg.what = 3;
                    handleMessage(msg);
                }
                break;
            case 137:
                // search results are listed like a folder, back leaves them (onKeyDown)
                if (((TaskResult) msg.obj).getName() == searchRequest) {
                    HumyoFile found = (HumyoFile) ((TaskResult) msg.obj).getResultObject();
                    isSearch = true;
                    // -1 during the recursive call, so this first result's path is not tagged with
                    // ?q=. It becomes 0 afterwards.
                    searchStep = -1;
                    searchQuery = searchInput.getText().toString();
                    searchKeyword = found.getCacheKey();
                    searchPageCount = found.getPageCount();
                    // The search request's id becomes pendingJobId so that the recursive case 3
                    // accepts this result.
                    pendingJobId = searchRequest;
                    msg.what = 3;
                    handleMessage(msg);
                    searchStep = 0;
                }
                break;
            case 32:
                // a share link: ImageList sends it on, else it is sent from here
                String link = (String) ((TaskResult) msg.obj).getResultObject();
                if (imageListShown) {
                    // ImageList gets the link through its static shareSuffix, then 103 tells it to
                    // send the link.
                    ImageList.shareSuffix = link;
                    listHandler.sendEmptyMessage(103);
                } else {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.putExtra(Intent.EXTRA_TEXT, ProductConfig.applyProductName(getString(R.string.share_mail_content)) + link);
                    send.putExtra(Intent.EXTRA_SUBJECT, ProductConfig.applyProductName(getString(R.string.mail_subject)));
                    send.setType("text/plain");
                    startActivity(send);
                }
                // Fall through: the shared mark shows after a reload
            case 24:
            case 20:
            case 22:
            case 34:
            case 133:
            case 134:
            case 135:
                // created, renamed, deleted, unshared, restored, deleted from or emptied the bin
                dismissProgressDialog();
                currentAction = Main.ActionType.NULL;
                // the gallery closes its deleting dialog (108), then shows loading until the new listing (101)
                if (deletingFile) {
                    listHandler.sendEmptyMessage(108);
                    listHandler.sendEmptyMessage(107);
                }
                // Page 1 of the current folder is fetched again; with cacheEnabled, reloadList
                // makes this a forced reload.
                reloadList(1);
                break;
            case 20040:
                // the link settings of shareTarget fill the share dialog, ImageList's or this one
                HumyoFile node = (HumyoFile) ((TaskResult) msg.obj).getResultObject();
                FileEntry settings = new FileEntry();
                // The expiry travels in the size field and the password flag in readOnly.
                // applyShareSettings reads them back from these fields, with the expiry in
                // seconds.
                settings.setSize(node.getExpires());
                settings.setReadOnly(node.isPasswordProtected());
                if (imageListShown)
                    listHandler.obtainMessage(20040, settings).sendToTarget();
                else
                    applyShareSettings(settings);
                break;
            case 10:
            case 1005:
                // an upload or a download started: the progress dialog, or the image screen's
                lastPercent = 0;
                if (!forward(msg.what, 0, 0, null)) {
                    // Removing dialog 9 first makes onCreateDialog run again, so the title follows
                    // the current action.
                    removeDialog(9);
                    showDialog(9);
                }
                break;
            case 5:
            case 11:
                // The result object is an Integer percent. An image screen on top gets the new and
                // the previous percent as arg1 and arg2 instead of the dialog; progressBar is null
                // if dialog 9 was never built.
                int percent = (Integer) ((TaskResult) msg.obj).getResultObject();
                if (!forward(5, percent, lastPercent, null) && progressBar != null) {
                    progressBar.setProgress(percent);
                    percentText.setText(percent + "%");
                }
                lastPercent = percent;
                break;
            case 6:
                // downloaded to the cache: shown in ImageBrowser, or by an app that views the type
                removeDialog(9);
                // Shown only for the open request this screen made, and only if it was not
                // cancelled through 110 in the meantime.
                if (((TaskResult) msg.obj).getName() == pendingNodeUri && !interrupted) {
                    DataManager.CachedFile cached = (DataManager.CachedFile) ((TaskResult) msg.obj).getResultObject();
                    boolean imageScreen = forward(6, 0, 0, null);
                    // An ImageBrowser that is already showing receives the new path as 119 instead
                    // of a second activity being started.
                    if (ImageBrowser.active) {
                        browserHandler.obtainMessage(119, cached.getPath()).sendToTarget();
                    } else if (imageScreen || selectedEntry.isImage()) {
                        startActivity(new Intent(this, ImageBrowser.class).putExtra("path", cached.getPath()));
                    } else {
                        Intent view = new Intent(Intent.ACTION_VIEW);
                        // The cached file goes out as a FileProvider content URI with read
                        // permission, so the viewing app can read a file kept in this app's
                        // storage.
                        view.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(cached.getPath())), cached.getMimeType());
                        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            // With no app for the MIME type, a toast is shown instead.
                            startActivity(view);
                        } catch (ActivityNotFoundException e) {
                            showToast(R.string.download_openfile_error, Toast.LENGTH_SHORT);
                        }
                    }
                }
                currentAction = Main.ActionType.NULL;
                break;
            case 12:
                // uploaded: the next shared file, else the folder is listed again
                removeDialog(9);
                currentAction = Main.ActionType.NULL;
                if (!shareQueue.isEmpty())
                    uploadNextShared();
                else
                    reloadList(1);
                break;
            // Failures of non-listing actions, all reported through failAction.
            case 7:
            case 19:
            case 701:
            case 10007:
            case 10009:
            case 13:
            case 14:
            case 50:
            case 10015:
            case 10016:
            case 10023:
            case 21:
            case 10011:
            case 10012:
            case 23:
            case 10010:
            case 25:
            case 10013:
            case 10014:
            case 51:
            case 132:
            case 33:
            case 37:
            case 10024:
            case 10025:
            case 35:
            case 39:
            case 10026:
            case 10027:
            case 136:
                failAction(msg.what);
                break;
            case 1:
                // a row's action button: the row's menu, as a long press opens it
                listView.showContextMenuForChild((View) msg.obj);
                break;
            case 109:
                // open a picture: ImageList gives its packed position, ImageBrowser asks for the
                // next (BUTTON_POSITIVE) or previous one
                int next = folderItems.indexOf(selectedEntry) + (msg.arg1 == DialogInterface.BUTTON_POSITIVE ? 1 : -1);
                // Button constants are negative (BUTTON_POSITIVE is -1), which tells them apart
                // from packed positions of 0 or more. When selectedEntry is not in folderItems,
                // indexOf gives -1, so next gives the first image.
                if (msg.arg1 >= 0)
                    openEntry(getEntryAt(msg.arg1));
                else if (next >= 0 && next < folderItems.size())
                    openEntry(folderItems.get(next));
                break;
            case 110:
                // opening cancelled on an image screen
                interrupted = true;
                // Cancels through pendingNodeUri, the id of the open being shown.
                syncManager.cancelRequest(pendingNodeUri);
                currentAction = Main.ActionType.NULL;
                break;
            case 111:
                // Delete asked for by ImageList, with the packed position in arg1. The flag makes
                // the result case close ImageList's deleting dialog.
                deletingFile = true;
                syncManager.deleteNode(getEntryAt(msg.arg1));
                break;
            case 112:
                shareEntry(getEntryAt(msg.arg1));
                break;
            case 113:
                syncManager.unshareNode(getEntryAt(msg.arg1));
                break;
            case 20041:
                // The password and expiry come in the message bundle. shareTarget must still be
                // the entry whose settings case 20040 read.
                syncManager.createShareLink(shareTarget, msg.getData().getString("password"), msg.getData().getString("expires"));
                break;
            default:
                break;
        }
        // Runs for every message code, including ones that did not match the pending job.
        dismissProgressDialog();
    }

    /**
     * Maintains two titles: recyclePathTitle inside the bin and folderPathTitle elsewhere. Outside
     * the bin the title grows by " > name" when browsing and is cut back to a saved length on
     * back; inside the bin, case 3 does the pushing and popping.
     */
    private void updatePathTitle(HumyoFile h) {
        String title;
        TextView tv = curFolderView;

        title = folderPathTitle;

        // During a reload the stored folder title is shown unchanged, without pushing or popping.
        if (reloading) {
            tv.setText(title);
            return;
        }
        if (inRecycleBin) {
            // At depth 0 the recycle title is rebuilt from the listing name. Separate-bin products
            // add a prefix, except for business accounts.
            if (navDepth == 0) {
                recyclePathTitle = FileUtils.unescapeHtml(h.getName());
                if(ProductConfig.separateRecycleBin && !PrefsStore.isBusiness())
                    recyclePathTitle = getString(R.string.recyclebin_file) +" > "+ recyclePathTitle;
            }
            tv.setText(recyclePathTitle);
            return;
        } else {

            // Outside the bin, a null listing leaves the title view as it is.
            if (h == null) return;

            if (browsingFolder) {
                pathLengths.push(folderPathTitle.length());
                folderPathTitle = folderPathTitle + " > " + FileUtils.unescapeHtml(h.getName());
            } else if (goingBack) {
                // If no saved length is left, the title falls back to this listing's own name.
                if (pathLengths.size() > 0)
                    folderPathTitle = folderPathTitle.substring(0, pathLengths.pop());
                else
                    folderPathTitle = FileUtils.unescapeHtml(h.getName());
            } else if (!folderPathTitle.contains(">")){
                // A title without ">" is at the top level, so the listing's own name replaces it;
                // deeper titles are kept.
                folderPathTitle = FileUtils.unescapeHtml(h.getName());
            }

        }
        tv.setText(folderPathTitle);
    }


    /**
     * Keeps at most one entry per path and page pair. The linear scan is cheap only while few
     * pages have been visited.
     */
    private void recordPathPage(String path, int page) {
        for (int i = 0; i < pathPages.size(); i++) {
            PathPage pathPage = pathPages.get(i);
            if (pathPage.getPath().equals(path) && pathPage.getPage() == page) {
                return;
            }
        }
        PathPage pathPage = new PathPage();
        pathPage.setPath(path);
        pathPage.setPage(page);
        pathPages.add(pathPage);
    }

    private void configureUserRoot(HumyoFile response) {
        // An account counts as business when its root listing has a teamspace child. That decides
        // which home URI is stored.
        PrefsStore.setBusiness(response.hasTeamspaceChild());
        String userHome = "/api/v1/nobinroot/";
        // Business accounts, and products without pair folders, use the nobinroot home.
        if (!PrefsStore.isBusiness() && ProductConfig.pairFoldersEnabled) {
            userHome = "/api/v1/:home:pairfolders";
        }

        PrefsStore.setUserHome(userHome);

        SafeLog.LOG.debug("SafeSync.UI.FileList", "set user root folder: " + PrefsStore.getUserHome());
        SafeLog.LOG.debug("SafeSync.UI.FileList", "set my files URL: " + PrefsStore.getMyFilesUrl());
    }

    /**
     * The duplicate check is exact, while isKnownPath compares ignoring case.
     */
    private void addKnownPath(String path) {
        for (int i = 0; i < knownPaths.size(); i++) {
            if (knownPaths.get(i).equals(path)) {
                return;
            }
        }
        knownPaths.add(path);
    }

    /**
     * path is the receiver of equals, so it must not be null.
     */
    private boolean containsPathPage(String path, int page) {
        for (int i = 0; i < pathPages.size(); i++) {
            PathPage pathPage = pathPages.get(i);
            if (path.equals(pathPage.getPath()) && page == pathPage.getPage()) {
                return true;
            }
        }
        return false;
    }

    public static int getPageCount() {
        pageCount = folderPages.size();
        return pageCount;
    }

    /**
     * Throws if the packed position points past the held pages or entries. It only returns null
     * for an empty list, a null page or a null entry.
     */
    FileEntry getEntryAt(int absPos) {
        // For 305 this returns entry 5 of folderPages.get(3), the fourth held page.
        isPendingRequest = false;
        if (folderPages == null || folderPages.size() == 0) return null;
        getPageCount();
        int pageIndex = extractPageIndex(absPos);
        int fileIndex = extractFileIndex(absPos);

        ArrayList<FileEntry> folders = folderPages.get(pageIndex);
        if (folders == null) return null;
        FileEntry file = folders.get(fileIndex);
        if (file == null) return null;
        return file;
    }


    /**
     * Inverse of the packing in rebuildThumbs. For example, 305 / 100 = 3. The last result is also
     * kept in pageOfPosition.
     */
    private int extractPageIndex(int position) {
            pageOfPosition = position / 100;
            return pageOfPosition;



    }

    /**
     * Stores one listing as a 1-based page (sortOrder). Page 1 clears every held page. A page
     * already held is replaced in place. Pages must arrive in order: adding page 4 while only 2
     * are held makes ArrayList.add throw IndexOutOfBoundsException.
     */
    private void addPage(HumyoFile response) {
        // An ongoing download, upload or search stream keeps its action, so cancelling it still
        // targets that operation.
        if (currentAction != Main.ActionType.Action_Download_File && currentAction != Main.ActionType.Action_Upload && currentAction!= Main.ActionType.Action_Search_Stream) {
            // Every other action becomes a listing here, which is what dismissAllAction then
            // cancels.
            currentAction = Main.ActionType.Action_List_Dir;
            needRefresh = true;
        }

        if (response == null) {
            isLoadingPage = false;
            return;
        }

        ArrayList<FileEntry> newEntries = new ArrayList<FileEntry>();
        ArrayList<FileEntry> responseChildren = response.getChildren();

        if (responseChildren == null) {
            isLoadingPage = false;
            return;
        }

        int sortOrder = response.getPage();
        // A listing with no page number is dropped. isLoadingPage is still reset so later page
        // loads are not blocked.
        if (sortOrder <= 0) {
            isLoadingPage = false;
            return;
        }

        // Page 1 starts the folder over: all held pages and listings are dropped.
        if (sortOrder == 1) {
            folderPages.clear();
            folderStack.clear();
        } else if (sortOrder <= folderPages.size()) {
            // An already-held page is removed and then inserted at the same index, so folderStack
            // and folderPages stay parallel.
            folderStack.remove(sortOrder - 1);
            folderPages.remove(sortOrder - 1);
        }

        // With sortOrder - 1 equal to the current size, this appends.
        folderStack.add(sortOrder - 1, response);
        folderPages.add(sortOrder - 1, responseChildren);

        String path = response.getCacheKey();
        SafeLog.LOG.info("SafeSync.UI.FileList", "add path:" + path);

        // The folder becomes known, so a later visit without a forced reload is requested with the
        // fourth argument false.
        addKnownPath(path);
        if (sortOrder > 1) {
            // Only pages after the first are recorded. loadMoreIfNeeded forces a reload of any
            // page it finds unrecorded.
            recordPathPage(path, sortOrder);
        }
        // The grid and the rows are rebuilt from all held pages, not just the new one.
        rebuildThumbs(sortOrder);
        this.refreshAdapter(sortOrder);
        isLoadingPage = false;
        this.currentPath = path;
        // pageCount is the static value last set by getPageCount or by the back key. While it is
        // above this page, the next page is requested at once.
        if (sortOrder < pageCount) {
            reloadList(sortOrder + 1);
        }

        if (firstLoad && response.isOwnerUnknown()) {
            firstLoad = false;
            String userUri = PrefsStore.getMyFilesUrl();
            if (userUri != null && !"null".equals(userUri)) {

                firstPath = path;
                SafeLog.LOG.debug("SafeSync.UI.FileList", "add path firstly:" + firstPath);
                addKnownPath(firstPath);
                DataManager.setUploadKeys(PrefsStore.getMyFilesUrl());
            } else {
                SafeLog.LOG.warn("SafeSync.UI.FileList", "userUri=" + userUri);
            }
        }




        // After a page was shown from the cache, one more job is started for the remembered folder
        // and page. backgroundListed stops it from being started twice.
        if (backgroundLoading) {
            backgroundLoading = false;
            if (!backgroundListed && backgroundPage != -1) {
                SafeLog.LOG.debug("SafeSync.UI.FileList", "list dir on background:" + (backgroundFolder != null ? backgroundFolder.getUrl() : "null"));
                // The refresh requests the page already shown with the fourth argument true, and
                // its result replaces that page through case 3.
                pendingJobId = startJob(backgroundFolder, backgroundPage, null, true);
                backgroundListed = true;
            }
            reloadPending = false;
        }
    }

    /*
     * Lists one page of a folder, from the cache or online.
     */
    final void navigateTo(String folderURI, int iPage) {


        // Both null and the literal text "null" fall back to the user home.
        if (folderURI == null || folderURI.equals("null")) {

            folderURI = PrefsStore.getUserHome();

        } else if (folderURI.equals("/api/v1/:files:teamspaces")) {
            // For example, /api/v1/:files:teamspaces becomes /api/v1/:files:teamspaces_ followed
            // by the my-files URL.
            folderURI = folderURI + "_" + PrefsStore.getMyFilesUrl();

        }

        // Leaving home drops any pending background refresh of a home page.
        if(backgroundPage!= -1) {

            if (!folderURI.equalsIgnoreCase(PrefsStore.getUserHome()) ) {
                backgroundListed = false;
                backgroundFolder = null;
                backgroundPage = -1;
            }

        }
        SafeLog.LOG.debug("SafeSync.UI.FileList", "show folder for folderURI\"" + folderURI + "\"");

        // Set before any request starts, so that cancelling during the request targets the
        // listing.
        currentAction = Main.ActionType.Action_List_Dir;

        FileEntry folder = new FileEntry();

        // List home?
        if (folderURI.equalsIgnoreCase(PrefsStore.getUserHome())) {
            SafeLog.LOG.debug("SafeSync.UI.FileList", "list Home");

            folder.setUrl(folderURI);

            // A path queued in finishedPaths forces one reload, and is then removed so the reload
            // happens only once.
            if (cacheEnabled && finishedPaths.contains(folderURI)) {
                reloadPending = true;
                finishedPaths.remove(folderURI);
            }
            // Without cacheEnabled (set from network availability at start), or after the first
            // load with no reload pending, the page is requested with the fourth argument false.
            if (!cacheEnabled || (!firstLoad && !reloadPending)) {
                pendingJobId = startJob(folder, iPage, null, false);
                SafeLog.LOG.debug("SafeSync.UI.FileList", "list home offline: " + folder.getUrl() + ", page:" + iPage);
            } else {
                // (!reloadPending || reloadPending && iPage > 1) reduces to !reloadPending ||
                // iPage > 1. A forced reload of page 1 always goes online, while later pages may
                // still come from memory.
                if (PrefsStore.getUserHome() != null && !isLoadingPage && (!reloadPending || reloadPending && iPage > 1) && syncManager.cacheManager.getCacheFile(folderURI, iPage, CacheManager.typeInMemory ) != null) {
                    // Only the first cached home page remembers its page number; backgroundFolder
                    // null means the home root.
                    if(!backgroundListed )
                    {
                         backgroundFolder = null;
                         backgroundPage = iPage;
                    }

                    SafeLog.LOG.debug("SafeSync.UI.FileList", "list home from cache, folder:" + folderURI+", iPage: "+backgroundPage);
                    pendingJobId = startJob(folder, iPage, null, false);
                    // Only at the root does a cached home page start the background refresh in
                    // addPage.
                    if (isRoot) {
                        backgroundLoading = true;
                    }
                } else {
                    SafeLog.LOG.debug("SafeSync.UI.FileList", "list home online");

                    // With no folder given, the job lists the home root with the fourth argument
                    // true.
                    pendingJobId = startJob(null, iPage, null, true);

                    SafeLog.LOG.debug("SafeSync.UI.FileList", "=====>mStringListDirJob= " + pendingJobId);
                    reloadPending = false;
                    // Only online requests show the progress dialog.
                    startAction();
                }
            }

            listParent = false;
 // List subdir
        } else {
            SafeLog.LOG.debug("SafeSync.UI.FileList", "list normal folder");

            FileEntry currentFolder = new FileEntry();
            // Needs at least one held listing; folderStack.get(0) throws on an empty list. The request
            // URL comes from the current listing, not from folderURI: its owner id (the parent)
            // when listParent is set by the back key, otherwise its path or selectedEntry.
            folder.setUrl(folderStack.get(0).getOwnerId());

             currentFolder.setUrl(folderStack.get(0).getPath());

            // Without pair folders the v2 bin path is rewritten to the plain bin path and
            // selectedEntry is updated to match, so selectedEntry must not be null here.
            if(!ProductConfig.pairFoldersEnabled && folderURI.contains("recyclebindavv2")) {
                folderURI = folderURI.replace("recyclebindavv2", "recyclebin");
                selectedEntry.setUrl(folderURI);
            }

            if (listParent) {
                listParent = false;
            } else {
                // Without a forced reload, the request uses selectedEntry when it is a folder (or
                // null) and no further page is loading, otherwise the current listing. A forced
                // reload always uses the current listing.
                if (!reloadPending) {
                    if ((selectedEntry == null || selectedEntry.isFolder()) && !isLoadingPage)
                        folder = selectedEntry;
                    else {
                        folder = currentFolder;
                        }
                }  else
                {
                    folder = currentFolder;
                }
            }

            if (cacheEnabled && finishedPaths.contains(folderURI)) {
                reloadPending = true;
                finishedPaths.remove(folderURI);
            }

            if (cacheEnabled && forceRefresh) {
                reloadPending = true;
                forceRefresh = false;
            }
            // The recycle bin never takes this branch, so bin folders are always decided by the
            // cache test below.
            if (!inRecycleBin && (!cacheEnabled || (isKnownPath(folderURI) && !reloadPending))) {
                SafeLog.LOG.debug("SafeSync.UI.FileList", "show folder offline: " + folder.getUrl() +", page: "+ iPage);
                pendingJobId = startJob(folder, iPage, null, false);
            } else {
                // The assignment to backgroundLoading runs only outside the recycle bin. It keeps
                // the isCached result even when the reload test after it fails.
                if (!inRecycleBin && (backgroundLoading = syncManager.isCached(folderURI,iPage)  ) && (!reloadPending || reloadPending && iPage > 1)) {
                    if(!backgroundListed)
                    {
                        SafeLog.LOG.debug("SafeSync.UI.FileList", "set background dir path" );
                        backgroundFolder = folder;
                        backgroundPage = iPage;
                    }

                    SafeLog.LOG.debug("SafeSync.UI.FileList", "show folder from cache, folder: " + (backgroundFolder != null ? backgroundFolder.getUrl() : "null") +", iPage: "+ backgroundPage);
                    pendingJobId = startJob(folder, iPage, null, false);
                } else {
                    SafeLog.LOG.debug("SafeSync.UI.FileList", "show folder online: " + folder.getUrl() + ", page: " + iPage);

                    pendingJobId = startJob(folder, iPage, null, true);

                    reloadPending = false;
                    startAction();
                }
            }
        }
    }


    /**
     * Compares ignoring case, so /A and /a count as the same known path.
     */
    private boolean isKnownPath(String path) {
        Iterator<String> e = knownPaths.iterator();
        while (e.hasNext()) {
            if (e.next().equalsIgnoreCase(path))
                return true;
        }
        return false;
    }

    void cancelLoading() {
        // pendingJobId keeps its value after the cancel.
        if (pendingJobId != null) {
            syncManager.cancelRequestById(pendingJobId);
        }
    }

    private void loadMoreIfNeeded(int pos) {

        if (!canNavigate()) {
            return;
        }
        HumyoFile parent = folderStack.get(0);
        int totalPages = parent.getPageCount();
        int heldPages = folderStack.size();
        // loading next page if we are not on last page
        if ((pos / 100 + 1) < totalPages && heldPages < totalPages) {
            // Example: packed position 150, with 4 pages in total and 2 held. 150 / 100 + 1 = 2 is
            // below 4, and 2 is below 4, so page 3 is requested.
            listPage = heldPages + 1;
            // A page never recorded in pathPages is fetched as a reload, not taken from the cache.
            reloadPending = !containsPathPage(currentPath, listPage);

            // Makes navigateTo list the current listing rather than selectedEntry. addPage clears
            // it.
            isLoadingPage = true;
            listParent = false;
            navigateTo(currentPath, listPage);
        }
    }

    /**
     * Removes entries whose path occurs inside parentPath, which covers the path itself and its
     * string ancestors.
     */
    private void removePathEntriesContaining(String parentPath) {
        Iterator<PathPage> it = pathPages.iterator();
        while (it.hasNext()) {
            PathPage entry = it.next();
            String path = entry.getPath();
            // String containment: a parentPath of /a/b removes the entries for /a/b, /a and /a/
            // alike.
            if (parentPath.contains(path)) {
                it.remove();
            }
        }
    }


    /**
     * Always requests with the fourth argument true. reloading makes the handler reset the search,
     * teamspace and recycle flags, and the saved scroll positions are dropped.
     */
    private void openFolderAt(String path, int page) {


        // A direct open abandons any remembered background refresh.
        if (backgroundPage != -1) {
            backgroundListed = false;
            backgroundFolder = null;
            backgroundPage = -1;
        }

        String target = path;


        if (target == null || target.equals("null")) {
            target = PrefsStore.getUserHome();
        }
        currentAction = Main.ActionType.Action_List_Dir;

        FileEntry folder = new FileEntry();
        folder.setUrl(target);

        pendingJobId = startJob(folder,  page, null, true);

        // Set after startJob returns and before the result can be handled, so case 3 treats the
        // result as this reload.
        reloading = true;
        listLoaded = true;
        scrollPositions.clear();
        startAction();
    }

    final void reloadList(int page) {
        // With cacheEnabled, every explicit page request is treated as a reload.
        if (cacheEnabled) {
            // With cacheEnabled, every explicit page request becomes a forced reload.
            reloadPending = true;
        }
        listPage = page;


        // currentPath, the latest listing's cache key, is the folder listed again.
        navigateTo(currentPath, listPage);
    }

    /**
     * On an empty list this starts a fresh home listing and reports false, so callers must not
     * read folderStack.get(0).
     */
    final boolean canNavigate() {
        if (folderStack.size() == 0) {
            resetAndList();
            return false;
        }
        return true;
    }

    /**
     * Forgets every known path contained in the current path, so these folders are re-listed
     * instead of served as known. pathPages is trimmed only when something was removed.
     */
    private void pruneKnownPaths() {
        if (currentPath != null) {
            Iterator<String> it2 = knownPaths.iterator();
            while (it2.hasNext()) {
                String knownPath = it2.next();
                // String containment: for a current path /a/b, both /a and /a/b are forgotten.
                if (this.currentPath.contains(knownPath)) {
                    // Paths are collected first and removed after the scan, because removing from
                    // knownPaths while iterating over it would throw
                    // ConcurrentModificationException.
                    pathsToRemove.add(knownPath);
                }
            }
            if (pathsToRemove.size() > 0) {
                Iterator<String> it3 = pathsToRemove.iterator();
                while (it3.hasNext()) {
                    String path = it3.next();
                    try {
                        knownPaths.remove(path);
                    } catch (Exception e) {
                        SafeLog.LOG.error("SafeSync.UI.FileList", "remove:" + path + ", " + e);
                    }
                }
                removePathEntriesContaining(this.currentPath);
            }
            pathsToRemove.clear();
        }
    }

    final void dismissAllAction() {
        needRefresh = true;
        SafeLog.LOG.debug("SafeSync.UI.FileList", "dismissAllAction, action:"+currentAction);
        // A running list job is cancelled. The activity finishes only if folderStack is null.
        if (currentAction == Main.ActionType.Action_List_Dir) {
            reloading = false;
            cancelLoading();
            if (folderStack == null) {
                this.currentAction = Main.ActionType.NULL;
                finish();
            }

        } else if (currentAction == Main.ActionType.Action_Open_Stream) {
            // An open is cancelled through its own id, not the listing id.
            syncManager.cancelRequest(pendingNodeUri);
        } else if (currentAction == Main.ActionType.Action_Upload) {
            SafeLog.LOG.debug("SafeSync.UI.FileList", "cancel upload");
            if (canNavigate()) {

                SafeLog.LOG.debug("SafeSync.UI.FileList", "cancel upload_1");

            }

        } else if (currentAction == Main.ActionType.Action_Download_File) {


            SafeLog.LOG.debug("SafeSync.UI.FileList", "cancel download");


        } else if (currentAction == Main.ActionType.Action_Compressing) {

        } else if (currentAction == Main.ActionType.Action_Get_Node) {
            syncManager.cancelRequest(pendingNodeUri);
        } else if (currentAction == Main.ActionType.Action_Search) {

        } else if (currentAction == Main.ActionType.Action_List_Recycle) {
        //do nothing


        }

        // Every branch ends with no action running, including those that cancel nothing.
        currentAction = Main.ActionType.NULL;
    }

    private void clearBackgroundListed() {
                        backgroundListed = false;
    }
    private void refreshAdapter(int pageIndex) {

        if (folderPages.size() < 0) return;

        // Rebuilt from all pages in order. The adapter holds this same list, so
        // notifyDataSetChanged is enough to show it.
        listItems.clear();
        for (int h = 0; h < folderPages.size(); h++) {
            ArrayList<FileEntry> foldersTmp = folderPages.get(h);

            for (int i = 0; i < foldersTmp.size(); i++) {
                com.evlalix.sync.ui.FileEntry listItem = new com.evlalix.sync.ui.FileEntry();
                FileEntry f = foldersTmp.get(i);
                listItem.setName(f.getDisplayName());
                listItem.setType(f.getMimeType());
                listItem.setTime(f.getDisplayModified());
                listItem.setSize(f.getDisplaySize());
                if (f.isFolder()) {
                    // A folder gets the action button when any of these permissions or isEmpty
                    // holds. Erase alone does not count for types that contain "teamspace".
                    listItem.setActionVisible((f.canLink() || f.canRestore() || f.canRename() || f.isEmpty() || (f.canErase() &&  f.getMimeType().indexOf("teamspace") < 0)));
                } else {
                    listItem.setActionVisible(false);
                }

                // Removes U+200E, the left-to-right mark, from the size text.
                if (listItem.getSize() != null)
                    listItem.setSize(listItem.getSize().replaceAll("\u200E", ""));
                listItem.setPath(f.getUrl());
                listItem.setShared(f.isShared());
                // Recycle-bin and shared-with entries stay in folderPages but get no row. List row
                // numbers can therefore differ from packed positions.
                if (!f.getMimeType().equals("recyclebins") && !f.getMimeType().equals("sharedwith"))
                    listItems.add(listItem);
            }
        }
        // Called on every added page, even when nothing was filtered out.
        this.adapter.notifyDataSetChanged();

        if (!isLoadingPage) {
            if (listLoaded) {
                listView.setSelectionAfterHeaderView();
                listLoaded = false;
            }
        } else {
            // While a page load is in progress, selection is posted so it runs after the list has
            // laid out the new rows.
            listView.post(new PageSelectionRunnable(this, pageIndex));
         }
    }

    private void rebuildThumbs(int pageIndex) {
        if (folderPages.size() < 0) return;

        // Both lists are cleared together, so folderItems always matches the current grid's
        // images.
        thumbItems.clear();
        folderItems.clear();
        for (int h = 0; h < folderPages.size(); h++) {
            ArrayList<FileEntry> foldersTmp = folderPages.get(h);

            for (int i = 0; i < foldersTmp.size(); i++) {
                GridItem item = new GridItem();
                FileEntry f = foldersTmp.get(i);
                item.setName(f.getDisplayName());
                // Entries without a path are skipped in the grid. Images are also collected into
                // folderItems.
                if (f.getThumb() != null && !"null".equals(f.getThumb())) {
                    item.setPath(f.getThumb());
                    // Packed position; see extractFileIndex.
                    item.setPosition(h * 100 + i);
                    item.setShared(f.isShared());
                    item.setMimeType(f.getMimeType());
                    item.setMenuFlags(f.getFlags());
                    thumbItems.add(item);
                    if (f.isImage()) {
                        folderItems.add(f);
                    }
                }
            }
        }
        }


    /**
     * Starts over at page 1 of home, with pruned known paths and an empty title stack.
     */
    private void resetAndList() {
        // Known paths inside the current path are forgotten before currentPath moves to home, so
        // the reload fetches them fresh.
        pruneKnownPaths();
        currentPath = PrefsStore.getUserHome();
        pathLengths.clear();
        reloadList(1);
    }

    private boolean initViews() {
        // Registers this activity's handler with Main.
        Main.listHandler = handler;
        setContentView(R.layout.file_list_only);

        this.listView = (ListView) findViewById(R.id.list);
        curFolderView = (TextView) findViewById(R.id.cur_folder);
        emptyView = (TextView) findViewById(R.id.empty);
        listView.setEmptyView(emptyView);

        backButton = (Button) findViewById(R.id.back_btn);
        backButton.setOnClickListener(new MainBackClickListener(this));
        createFolderButton = (Button) findViewById(R.id.create_folder_btn);
        createFolderButton.setOnClickListener(new ShowDialogClickListener(this));
        uploadButton = (Button) findViewById(R.id.upload_btn);
        uploadButton.setOnClickListener(new MainShowDialogListener(this));
        // a tap on the empty or error text lists the folder again
        emptyView.setOnClickListener(new MainEmptyViewClickListener(this));
        listView.setOnItemLongClickListener(new ItemLongClickListener(this));
        registerForContextMenu(listView);
        listItems.clear();
        adapter = new FileListAdapter(this, listItems, listView);
        // the row button reports with code 1, the last loaded row asks for the next page (114)
        adapter.setHandler(handler, 1);
        // The share view is inflated once here and reused by dialog 8 and applyShareSettings.
        shareView = (ScrollView) LayoutInflater.from(this).inflate(R.layout.share_setting, null);
        passwordCheck = (CheckBox) shareView.findViewById(R.id.cb_share_password);
        expiresCheck = (CheckBox) shareView.findViewById(R.id.cb_share_expires);
        passwordInput = (EditText) shareView.findViewById(R.id.share_password);
        datePicker = (DatePicker) shareView.findViewById(R.id.pk_share_expires);
        // These lists belong to this instance. listItems is static and is shared with the new
        // adapter after clearing.
        knownPaths = new ArrayList<String>();
        pathsToRemove = new ArrayList<String>();
        pathPages = new ArrayList<PathPage>();
        pathLengths.clear();
        this.networkHelper = new NetworkHelper(this);
        // cacheEnabled is true only if the network was available when the views were built.
        cacheEnabled = networkHelper.isNetworkAvailable();
        return true;
    }

    private ArrayList<String> knownPaths;
    private ArrayList<String> pathsToRemove;
    private ArrayList<PathPage> pathPages;

    void startAction() {
        // Stays false until dismissProgressDialog.
        actionAllowed = false;
        // Each call creates a new dialog. Back cancels it, but touching outside does not.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        String desc = null;
        // The message follows currentAction, so callers set the action before calling this.
        if (currentAction == Main.ActionType.Action_List_Dir) {
            desc = getString(R.string.loading);
        } else if (currentAction == Main.ActionType.Action_Create_Folder) {
            desc = getString(R.string.creating_folder);
        } else if (currentAction == Main.ActionType.Action_Rename_Folder) {
            desc = getString(R.string.renaming_folder);
        } else if (currentAction == Main.ActionType.Action_Delete_Folder) {
            desc = getString(R.string.deleting_folder);
        } else if (currentAction == Main.ActionType.Action_Rename_File) {
            desc = getString(R.string.renaming_file);
        } else if (currentAction == Main.ActionType.Action_Delete_File) {
            desc = getString(R.string.deleting_file);

        } else if (currentAction == Main.ActionType.Action_Compressing) {
            desc = getString(R.string.compressing);

        } else {
            desc = getString(R.string.loading);

        }

        if (desc == null) {
            return;
        }

        progressDialog.setMessage(desc);
        // The listener is attached before show, so even a dismissal right away reaches it.
        progressDialog.setOnDismissListener(new MainProgressDismissListener(this));
        // A failing show is ignored, so the listing continues without a dialog.
        try {
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    private void dismissProgressDialog() {

        SafeLog.LOG.debug("SafeSync.UI.FileList", "Here we dismiss two ProgressDlg");
        needRefresh = true;
        clickEnabled = true;
        // Actions are allowed again even when no dialog was showing.
        actionAllowed = true;

        if (progressDialog != null) {
            try {
                skipDismiss = true;

                progressDialog.dismiss();

                SafeLog.LOG.debug("SafeSync.UI.FileList", "dismissProgressDlg_1");
            } catch (Exception e) {
                SafeLog.LOG.error("SafeSync.UI.FileList", "dismiss Progress Dlg_1:" + e.toString());
            }
            // Cleared so repeated dismiss calls do nothing.
            progressDialog = null;
        }
    }

    public void displayHome() {
        Main.listVisible = true;
        listPage = 1;
        listParent = false;
        bindAdapter();

        // Goes through navigateTo with page 1, so home may be served from memory on later loads.
        navigateTo(PrefsStore.getUserHome(), listPage);
     }

    private void bindAdapter() {
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(false);
        listView .setOnItemClickListener( new MainItemClickListener(this));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // Settings' sign-out starts Main with "logout".
        if (intent.getBooleanExtra("logout", false)) {
            logout();
            return;
        }

        // initViews comes first: it creates networkHelper, the path lists and the adapter that the
        // later steps use.
        initViews();
        syncManager.init(getApplicationContext());
        // The handlers are registered before any request starts, so the first listing's result
        // reaches this instance.
        syncManager.setResultHandler(handler);
        ImageList.setHandler(handler);
        ImageBrowser.setHandler(handler);
        Popup.setHandler(handler);
        // The binding is created together with the service if needed; onDestroy releases it.
        bindService(new Intent(this, FileService.class), serviceConnection, BIND_AUTO_CREATE);
        sessionLoggedIn = PrefsStore.isLoggedIn();

        String selectAction = intent.getStringExtra("FileList");
        srcFileUri = intent.getStringExtra("mSrcFileUri");
        action= intent.getStringExtra("action");

        selectionMode = selectAction != null && selectAction.equals("display");
        if (selectionMode) {
                     this.setTitle(getString(R.string.file_op_action_bar_title));
        }

        // Files shared into the app (MainTab passes them on) go to the folder on screen.
        ArrayList<Uri> shared = intent.getParcelableArrayListExtra("MultiImageUri");
        if (shared == null && intent.getParcelableExtra("ImageUri") != null) {
            shared = new ArrayList<Uri>();
            shared.add((Uri) intent.getParcelableExtra("ImageUri"));
        }
        // A single ImageUri extra becomes a one-element list, so both forms are queued the same
        // way.
        for (int i = 0; shared != null && i < shared.size(); i++) {
            Uri uri = shared.get(i);
            // file: URIs are used as paths directly. Other URIs are copied to a temporary file
            // under their display name, and a null result is skipped.
            String path = "file".equals(uri.getScheme()) ? uri.getPath() : StorageUtil.copyUriToTmp(this, StorageUtil.displayName(this, uri), uri);
            if (path != null)
                shareQueue.add(path);
        }
        startedByShare = false;

        if (!networkHelper.isNetworkAvailable()) {
            offline = true;
            startActivity(new Intent(this, OfflineAsk.class));
        }
        // Arrived from the start, sign-in or sign-up: the splash shows over the first listing.
        if (refreshList) {
            refreshList = false;
            refreshFolder = false;
            startActivity(new Intent(this, Popup.class));
        }
        // Starts the first listing; case 3 then configures the user root and lists home again.
        displayHome();

        // An interrupted upload into the user's files is offered for resume through dialog 10.
        resumeTask = syncManager.checkResumeUpload(PrefsStore.getMyFilesUrl());
        if (resumeTask != null)
            showDialog(10);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goingBack = true;
            browsingFolder = false;
            // Back always resets pageCount to 1, so addPage does not chain further pages.
            pageCount = 1;
            int prevPage = 1;
            if (isSearch && cacheEnabled) {
                // At search step 1, the first cached search page is shown again directly, without
                // a job. At step 0, all cached search pages are dropped and the root is reopened.
                if (searchStep - 1 == 0) {
                    // No job runs for the cached page, so the pending id is replaced and a result
                    // of the old listing job no longer matches.
                    pendingJobId = "";
                    addPage(syncManager.getFromCache(searchKeyword, 1));
                    if (!scrollPositions.isEmpty()) {
                        int position = scrollPositions.pop();
                        listView.setSelection(position);
                    }
                    searchStep--;
                    updatePathTitle(syncManager.getFromCache(searchKeyword, 1));
                    goingBack = false;
                    return true;
                } else if (searchStep - 1 == -1) {
                    // Every cached search page, from 1 to searchPageCount, is removed before the
                    // folder searched from is opened again.
                    for (int i = 1; i <= searchPageCount; i++)
                        syncManager.removeFromCache(searchKeyword, i);
                    openFolderAt(searchPath, 1);
                    return true;
                }
            }

            // Near the recycle-bin root, back reopens the root. Business accounts at depth 1, and
            // separate-bin products at depth 1, fall through to normal parent navigation.
            if (inRecycleBin && navDepth <= 1) {
                if(!PrefsStore.isBusiness() || navDepth==0 ) {
                    if(!ProductConfig.separateRecycleBin || navDepth!=1) {
                        navDepth=0;
                        openFolderAt(searchPath,prevPage);
                        return true;
                    }
                }
            }

            String parentFolder = null;
            // The parent is the current listing's owner id; with nothing held it stays null.
            if(folderStack.size()>0) {
                parentFolder = folderStack.get(0).getOwnerId();
                SafeLog.LOG.debug("SafeSync.UI.FileList","Go back to parent folder: "+parentFolder);
            }

            if( inRecycleBin && !inTeamspaces) {

                // The parent URI is rewritten to the recycle-bin variant that matches the product
                // and the cached state. It is written back to the listing so the next request uses
                // it.
                if (parentFolder != null && parentFolder.contains(":recyclebin:") && folderStack.get(0).isPairedFolder()) {
                    // A paired folder's parent moves from :recyclebin: to :recyclebindavv2: only
                    // when the bin is not separate.
                    if(!ProductConfig.separateRecycleBin)
                        parentFolder = parentFolder.replace(":recyclebin:", ":recyclebindavv2:");
                } else if(parentFolder != null) {
                    if (!ProductConfig.pairFoldersEnabled && parentFolder.contains("recyclebindavv2"))
                        parentFolder = ApiConstants.recyclebinV2Path;
                    else parentFolder = parentFolder.replace(":recyclebin:", ":recyclebinrootfolder:");

                }

                folderStack.get(0).setOwnerId( parentFolder);
            }


                // A parent that is null, or the text "null", falls through to the business-account
                // handling below.
                if(  parentFolder!= null && !parentFolder.equalsIgnoreCase("null")) {
                    if(inRecycleBin && !parentFolder.equals(recycleRootUri)) {
                        // A parent never listed before is fetched as a reload.
                        if(!isKnownPath(parentFolder)) reloadPending = true;
                    }
                    else if(inRecycleBin) {
                            SafeLog.LOG.debug("SafeSync.UI.FileList","onKeyDown IsRecyclepage return safesync 1" +parentFolder);
                            if(cacheEnabled) {
                                openFolderAt(searchPath,prevPage);
                                reloadPending = false;
                            }
                            return true;
                    }
                listPage=1;
                // Tells navigateTo to list the current listing's owner id, which is the parent.
                listParent = true;
                // listParent makes navigateTo request folderStack.get(0).getOwnerId(), the same
                // parent as above, after any rewrite.
                navigateTo(parentFolder, listPage);
                return true;
            }
             if (PrefsStore.isBusiness()) {
                  // For business accounts, isRoot alternates: one press goes home, the other
                  // passes the key on.
                  if (!isRoot) {
                    String parent = PrefsStore.getUserHome();
                    isRoot = true;
                    listPage = 1;
                     listParent = true;
                    navigateTo(parent, listPage);
                    return true;
                } else
                    isRoot = false;
            }
        }
        // A back press without an event counts as handled.
        if (event == null) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onStop() {
        super.onStop();
        // Cleared so other screens know the list no longer shows.
        Main.listVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // OfflineAsk takes the results while it shows
        syncManager.setResultHandler(handler);
    }

    @Override
    public void onDestroy() {
        if (serviceBound)
            unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // LocalFileList returns the picked files, which are added to the transfer list on OK
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // SelectItems is the Parcelable list of TransferItem that LocalFileList returns;
            // dialog 11 lists their names.
            selectedItems = data.getParcelableArrayListExtra("SelectItems");
            showDialog(11);
        }
    }

    /*
     * Dialogs: 4 new folder, 5 rename, 6 delete, 7 search, 8 share settings, 9 transfer progress,
     * 10 resume an upload, 11 add picked files to the transfer list, 12 clear the cache, 16 where
     * to upload from.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final LayoutInflater factory = LayoutInflater.from(this);
        View view;
        switch (id) {
            case 4:
                view = factory.inflate(R.layout.download_tap_folder, null);
                folderNameInput = (EditText) view.findViewById(R.id.download_name);
                return new AlertDialog.Builder(this).setTitle(R.string.create_folder).setView(view)
                        .setPositiveButton(R.string.ok, new MainCreateFolderClickListener(this))
                        .setNegativeButton(R.string.cancel, new HideFolderNameKeyboardListener(this)).create();
            case 5:
                view = factory.inflate(R.layout.download_tap_folder, null);
                renameInput = (EditText) view.findViewById(R.id.download_name);
                return new AlertDialog.Builder(this).setTitle(R.string.rename).setView(view)
                        .setPositiveButton(R.string.ok, new RenameClickListener(this))
                        .setNegativeButton(R.string.cancel, new HideRenameKeyboardListener(this)).create();
            case 6:
                return new AlertDialog.Builder(this).setTitle(R.string.delete_file).setMessage(R.string.delete_file_msg)
                        .setPositiveButton(R.string.ok, new DeleteClickListener(this))
                        .setNegativeButton(R.string.cancel, new EmptyDialogListener(this)).create();
            case 7:
                view = factory.inflate(R.layout.download_tap_folder, null);
                searchInput = (EditText) view.findViewById(R.id.download_name);
                return new AlertDialog.Builder(this).setTitle(R.string.search).setView(view)
                        .setPositiveButton(R.string.search, new SearchClickListener(this))
                        .setNegativeButton(R.string.cancel, new HideSearchKeyboardListener(this)).create();
            case 8:
                return new AlertDialog.Builder(this).setTitle(R.string.share_setting).setMessage(R.string.share_message).setView(shareView)
                        .setPositiveButton(R.string.share_link, new MainShareExpiryListener(this))
                        .setNegativeButton(R.string.cancel, new MainDialogShowingListener(this)).create();
            case 9:
                view = factory.inflate(R.layout.progress_dialog, null);
                progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
                percentText = (TextView) view.findViewById(R.id.percent);
                // The title is fixed when the dialog is built, so cases 10 and 1005 remove it
                // before showing it again.
                return new AlertDialog.Builder(this).setView(view)
                        .setTitle(currentAction == Main.ActionType.Action_Upload ? R.string.upload : R.string.download_progress)
                        .setNegativeButton(R.string.cancel, new MainCloseListener(this))
                        .setOnCancelListener(new MainCancelListener(this)).create();
            case 10:
                return new AlertDialog.Builder(this).setTitle(R.string.upload).setMessage(R.string.resume_upload)
                        .setPositiveButton(R.string.ok, new MainUploadListener(this))
                        .setNegativeButton(R.string.cancel, new MainDismissListener(this)).create();
            case 11:
                return new AlertDialog.Builder(this).setTitle(R.string.upload).setMessage("")
                        .setPositiveButton(R.string.ok, new MainAddToTaskListener(this))
                        .setNegativeButton(R.string.cancel, new MainEmptyClickListener(this)).create();
            case 12:
                return new AlertDialog.Builder(this).setTitle(R.string.menu_clear_cache)
                        .setPositiveButton(R.string.ok, new MainClearCacheListener(this))
                        .setNegativeButton(R.string.cancel, new MainEmptyClickListener(this)).create();
            case 16:
                uploadSourceDialog = new AlertDialog.Builder(this).setTitle(R.string.upload)
                        .setSingleChoiceItems(R.array.upload_sources, 0, null)
                        .setPositiveButton(R.string.ok, new MainUploadSourceListener(this))
                        .setNegativeButton(R.string.cancel, new MainEmptyClickListener(this)).create();
                return uploadSourceDialog;
        }
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 4:
                folderNameInput.setText("");
                break;
            case 5:
                // the extension stays: renameNode keeps the old one
                dialog.setTitle(isFileSelected ? R.string.rename_file : R.string.rename_folder);
                // For a name with no extension, getExtension must return "" so that the whole name
                // is kept.
                originalName = selectedName.substring(0, selectedName.length() - FileUtils.getExtension(selectedName).length());
                renameInput.setText(originalName);
                break;
            case 6:
                dialog.setTitle(isFileSelected ? R.string.delete_file : R.string.delete_folder);
                ((AlertDialog) dialog).setMessage(getString(isFileSelected ? R.string.delete_file_msg : R.string.delete_folder_msg));
                break;
            case 7:
                searchInput.setText("");
                break;
            case 11:
                StringBuilder names = new StringBuilder();
                for (int i = 0; i < selectedItems.size(); i++)
                    names.append(selectedItems.get(i).name).append('\n');
                ((AlertDialog) dialog).setMessage(names);
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // New-folder and upload follow page 1's permissions, and neither is offered before a
        // listing arrives.
        boolean held = folderStack.size() > 0;
        menu.findItem(R.id.menu_new_folder).setVisible(held && folderStack.get(0).canNewFolder());
        menu.findItem(R.id.menu_upload).setVisible(held && folderStack.get(0).canNewFile());
        menu.findItem(R.id.menu_recycle_bin).setVisible(!inRecycleBin);
        menu.findItem(R.id.menu_empty_recycle_bin).setVisible(inRecycleBin);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                reloadList(1);
                break;
            case R.id.menu_new_folder:
                showDialog(4);
                break;
            case R.id.menu_upload:
                showDialog(16);
                break;
            case R.id.menu_search:
                showDialog(7);
                break;
            case R.id.menu_recycle_bin:
                currentAction = Main.ActionType.Action_List_Recycle;
                startAction();
                // The returned id becomes pendingJobId, which case 31 matches.
                pendingJobId = syncManager.requestRecycleBinDefault();
                break;
            case R.id.menu_empty_recycle_bin:
                currentAction = Main.ActionType.Action_Delete_Folder;
                startAction();
                // Empties the bin rooted at recycleRootUri; a success arrives as 135 and lists the
                // folder again.
                syncManager.recycleBinEmpty(recycleRootUri);
                break;
            case R.id.menu_image_list:
                imageListShown = true;
                startActivity(new Intent(this, ImageList.class));
                break;
            case R.id.menu_clear_cache:
                showDialog(12);
                break;
            case R.id.menu_settings:
                startActivity(new Intent(getApplication(), PreferenceSetting.class));
                break;
            case R.id.menu_log_out:
                logout();
                break;
            case R.id.menu_about:
                startActivity(new Intent(getApplicationContext(), About.class));
                break;
            case R.id.menu_help:
                startActivity(new Intent(getApplicationContext(), Help.class));
                break;
        }
        return true;
    }

    /*
     * The long-press menu of the entry ItemLongClickListener selected, by its permission flags:
     * 1 delete, 2 share, 3 rename, 4 unshare, 5 restore, 6 download.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // selectedItem must already be set by the long press or the row button.
        menu.setHeaderTitle(R.string.options);
        if (selectedItem.canRestore()) menu.add(0, 5, 0, R.string.restore);
        if (selectedItem.isDownloadable() && !selectedItem.isFolder()) menu.add(0, 6, 0, R.string.download);
        if (selectedItem.canRename()) menu.add(0, 3, 0, R.string.rename);
        if (selectedItem.canErase()) menu.add(0, 1, 0, R.string.delete);
        if (selectedItem.canLink()) {
            menu.add(0, 2, 0, R.string.share);
            if (selectedItem.isShared()) menu.add(0, 4, 0, R.string.unshare);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                showDialog(6);
                break;
            case 2:
                // The progress shows while the link settings are read; case 20040 then opens the
                // share dialog.
                currentAction = Main.ActionType.Action_Get_Node;
                startAction();
                shareEntry(selectedItem);
                break;
            case 3:
                showDialog(5);
                break;
            case 4:
                startAction();
                syncManager.unshareNode(selectedItem);
                break;
            case 5:
                startAction();
                syncManager.recycleBinRestore(selectedItem);
                break;
            case 6:
                // to the download folder of the Downloads tab, through FileService
                TransferItem download = new TransferItem();
                download.name = selectedItem.getDisplayName();
                download.sizeText = selectedItem.getDisplaySize();
                // The source is the full URL: baseUrl followed by the entry's path.
                download.source = ApiConstants.baseUrl + selectedItem.getUrl();
                download.fileType = selectedItem.getMimeType();
                download.destination = SDLocalFileList.getSyncRootPath(ProductConfig.downloadFolder);
                Intent intent = new Intent(this, FileService.class);
                intent.setAction("Download");
                intent.putExtra("actionFlag", 1);
                intent.putExtra("SelectItems", download);
                // The service is started from a new thread through StartServiceRunnable.
                new Thread(new StartServiceRunnable(this, intent)).start();
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Reads the link settings of the entry (password, expiry) before the share dialog; 20040 brings
     * them.
     */
    private void shareEntry(FileEntry entry) {
        shareTarget = entry;
        // The node path is the URL without the /api/v1/ prefix, e.g. /api/v1/files/a becomes
        // files/a. The reply comes back as 20040.
        pendingNodeUri = syncManager.getNode(entry.getUrl().substring("/api/v1/".length()), 0, null, false, 20040);
    }

    private void applyShareSettings(FileEntry entry) {
        // The expiry arrives in seconds, so 60 becomes 60000 ms; 0 or less means no expiry.
        final long expires = entry.getSize() * 1000L;
        final boolean hasPassword = entry.isReadOnly();

        // no expiry starts the picker at today
        calendar.setTimeInMillis(expires > 0 ? expires : System.currentTimeMillis());
        expiresTime = calendar.getTimeInMillis();
        // The picker starts at the expiry's year, month and day. Its listener updates expiresTime
        // when the date changes.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new MainDateChangedListener(this));

        passwordCheck.setChecked(hasPassword);
        passwordInput.setEnabled(hasPassword);
        passwordCheck.setOnCheckedChangeListener(new MainPasswordToggleListener(this));
        // The expiry box is checked only when a positive expiry exists.
        expiresCheck.setChecked(expires > 0);
        expiresCheck.setOnCheckedChangeListener(new MainExpiresToggleListener(this));

        // A set password shows a placeholder as visible text until the field is touched.
        if (hasPassword) {
            passwordInput.setText(R.string.share_password_update);
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            passwordInput.setOnTouchListener(new PasswordFocusListener(this));
        } else {
            passwordInput.setText("");
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        showDialog(8);
    }

    /**
     * Downloads a file into the cache; 1005 and 5 show the progress, 6 shows the file.
     */
    final void openEntry(FileEntry entry) {
        selectedEntry = entry;
        // Cleared so that a new open is not suppressed by an earlier cancel.
        interrupted = false;
        currentAction = Main.ActionType.Action_Open_Stream;
        // Progress arrives as 1005 and 5, and the finished file as 6, matched against this id.
        pendingNodeUri = syncManager.downloadNode(entry, true, false, null);
    }

    /**
     * Takes one path from the front of the queue per call. The next upload starts when case 12 or
     * failAction finds the queue not empty.
     */
    private void uploadNextShared() {
        currentAction = Main.ActionType.Action_Upload;
        uploadPath = currentPath;
        // Each file goes into the folder on screen at the moment of the call.
        uploadRequest = syncManager.uploadFile(shareQueue.remove(0), currentPath, null, false, null);
    }

    /**
     * Passes a transfer message on to the image screen on top, ImageBrowser or else ImageList;
     * false when neither shows.
     */
    private boolean forward(int what, int arg1, int arg2, Object obj) {
        // ImageBrowser takes precedence over ImageList when both are up.
        Handler target = ImageBrowser.active ? browserHandler : imageListShown ? listHandler : null;
        if (target != null)
            target.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        return target != null;
    }

    private void failAction(int code) {
        removeDialog(9);
        // A 10007 while ImageBrowser shows is forwarded as 120; every other failure is forwarded
        // as 7.
        forward(code == 10007 && ImageBrowser.active ? 120 : 7, 0, 0, null);
        // Both name-collision codes, 10013 and 10011, show the name-taken toast.
        if (code == 10013 || code == 10011)
            showToast(R.string.name_taken, Toast.LENGTH_SHORT);
        else
            showToast(code == 13 || code == 14 || code == 50 || code == 10015 || code == 10016 || code == 10023 ? R.string.upload_fail : R.string.can_not_do_action, Toast.LENGTH_SHORT);
        currentAction = Main.ActionType.NULL;
        // A failed delete from ImageList ends its pending state.
        deletingFile = false;
        if (!shareQueue.isEmpty())
            uploadNextShared();
    }

    final void showToast(int resid, int duration) {
        Toast.makeText(getApplicationContext(), ProductConfig.formatText(getString(resid)), duration).show();
    }

    /** Only one action runs at a time. */
    final boolean canStartAction() {
        return currentAction == Main.ActionType.NULL;
    }

    /** The renamed folder's old path is listed no more. */
    final void markRenamed(String uri) {
        knownPaths.remove(uri);
    }

    /** The progress dialog closed: a download stops, an upload goes on. */
    final void dismissDialog() {
        dismissAllAction();
    }

    /** The upload source was picked: LocalFileList browses the storage (0) or lists images, audio or video. */
    final void openUploadSource() {
        Intent intent = new Intent(this, LocalFileList.class);
        // The checked row of dialog 16 picks the type; row 0 is preselected when the dialog is
        // built.
        intent.putExtra("Type", uploadSourceDialog.getListView().getCheckedItemPosition());
        // Dst is the full URL of the folder on screen.
        intent.putExtra("Dst", ApiConstants.baseUrl + currentPath);
        startActivityForResult(intent, 1);
    }

    final void handleEmptyViewClick() {
        reloadList(1);
    }

    /** Queues the picked files for upload in FileService. */
    static void queueUploads(Main main, ArrayList<TransferItem> items) {
        Intent intent = new Intent(main, FileService.class);
        intent.setAction("Upload");
        intent.putExtra("actionFlag", 1);
        intent.putParcelableArrayListExtra("SelectItems", items);
        intent.putExtra("imageQuality", PrefsStore.getPictureQuality());
        // The service is started off the main thread, as for single downloads.
        new Thread(new StartServiceRunnable(main, intent)).start();
    }

    final void logout() {
        clearSession();
        ProductConfig.loadProductConfig(this);
        sessionLoggedIn = false;
        Intent intent = new Intent(getApplication(), Welcome.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With CLEAR_TOP, activities above Welcome in its task are removed, and this activity
        // finishes after starting it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /** Ends the signed-in session: requests, cookies, stored sign-in and the listing held here. */
    public static void clearSession() {
        // Requests are cancelled before cookies and the stored sign-in are dropped, so no running
        // job continues with the old session.
        syncManager.cancelAllRequests();
        HttpManager.clearCookies();
        PrefsStore.logout();
        listItems.clear();
        folderPages.clear();
        thumbItems.clear();
        folderItems.clear();
        // pageCount is reset with the lists so that addPage does not chain pages for a new
        // session.
        pageCount = 0;
    }

    // Sign-out (PreferenceSetting) drops the host the session moved to, and sets
    // the sync options back: compression on, encryption and sync off, one-way.
    static final int SYNC_MODE_ONEWAY = 0;
    static int syncMode;
    static boolean compressEnabled, encryptEnabled, syncEnabled, terraIdEnable;

    static void resetCurrentHost() {
        // The host comes back from the stored server address, and the derived URLs are rebuilt
        // from it.
        ApiConstants.host = PrefsStore.getServerAddress();
        ApiConstants.refreshUrls();
    }

    static void setCompressEnabled(boolean b) {
        compressEnabled = b;
    }

    static void setEncryptEnabled(boolean b) {
        encryptEnabled = b;
    }

    static void setSyncEnabled(boolean b) {
        syncEnabled = b;
    }

    static void setTerraIdEnable(boolean b) {
        terraIdEnable = b;
    }

    // ImageList, ImageBrowser and OfflineAsk reach the static state through a new Main().
    void setListHandler(Handler h) {
        listHandler = h;
    }

    void setBrowserHandler(Handler h) {
        browserHandler = h;
    }

    List<GridItem> getFiles(int page) {
        // Returns the thumbItems list itself, built from every held page.
        return thumbItems;
    }

    void setResultHandler(Handler h) {
        syncManager.setResultHandler(h);
    }
}
