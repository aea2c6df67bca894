package com.evlalix.sync.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evlalix.sync.R;
import com.evlalix.sync.cache.CacheManager;
import com.evlalix.sync.api.ApiConstants;
import com.evlalix.sync.model.FileEntry;
import com.evlalix.sync.api.FileUtils;
import com.evlalix.sync.model.FolderListing;
import com.evlalix.sync.task.DataManager;
import com.evlalix.sync.task.TaskResult;
import com.evlalix.sync.util.NetworkHelper;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ProductConfig;
import com.evlalix.sync.util.ValueUtils.SafeLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

public class FileList extends Activity {

    private static ArrayList<ListItem> listItems = new ArrayList<ListItem>();

    private static ArrayList<ArrayList<FileEntry>> folderPages = new ArrayList<ArrayList<FileEntry>>();
    private static ArrayList<GridItem> thumbItems = new ArrayList<GridItem>();
    private static ArrayList<FileEntry> folderItems = new ArrayList<FileEntry>();
    private static int pageCount = 0;
    public static boolean cacheEnabled = false;
    public static  DataManager syncManager = DataManager.getInstance();

    public static boolean loadingFlag = false;
    static String pathPrefix = "";
    private int columnIndex;
        private     String currentPath;
    private ArrayList<FolderListing> entries = new ArrayList<FolderListing>();
    private boolean isLoadingPage = false;
    boolean needsRefresh = true;
    private boolean isPendingRequest = false;
    boolean isRefreshing = false;

    boolean isBackgroundPending = false;
    boolean isFirstRun = true;
    boolean isNavigatingDown = false;
    int pageNumber = 0;
    boolean inRecycleBin = false;

    boolean scrollToTop = false;
    private TextView curFolderView = null;
    private TextView emptyView = null;
    FileEntry rootFolder = null;

    int pageOfPosition = 0;
    private int backgroundPage = -1;
    private FileEntry backgroundFolder = null;
    boolean backgroundListed = false;
    private Stack<Integer> pathLengths = new Stack<Integer>();
    NetworkHelper accountHelper = null;



    private boolean reloadPending = false;

    Main.ActionType currentAction = Main.ActionType.NULL;
    private HashSet<String> refreshedPaths = new HashSet<String>();
    private boolean firstLoad = true;
    private String pendingJobId = null;
    private String pendingNodeUri = null;

    private boolean backgroundLoading = false;
    private boolean forceRefresh = false;

    private String lastPath = null;
    private boolean pendingFlag = false;
    boolean dialogDismissed = false;

    private boolean reloading = false;
    private String firstPath;
    private boolean inSearch = false;
    private boolean inTeamspaces = false;
    private boolean goingBack = false;
    private int searchStep = -1;
    private String searchKeyword = null;
    private String searchQuery;
    private int searchPageCount = 1;
    private boolean firstListing = true;
    private Stack<Integer> scrollPositions = new Stack<Integer>();
    private Stack<Integer> pathLengthStack = new Stack<Integer>();
    private int navDepth = -1;
    private String recyclePathTitle = "";
    private String folderPathTitle = "";
    private boolean restoreScroll = false;
    private String recycleRootUri;
    private String rootUri = null;
    String srcFileUri = null;
    String parentUri = null;
    String currentUri = null;
    String lastUri = null;
    String action = null;
    Handler handler = new FileListHandler(this);

    private Button backButton;
    private Button createFolderButton;
    private Button uploadButton;


    ListView listView;
    private FileListAdapter adapter;
    private ProgressDialog progressDialog;

    // positions are encoded as page * 100 + index within the page
    private int columnOf(int position) {
            columnIndex = position % 100;
            return columnIndex;
    }

    private String startJob(FileEntry folder,int page, Object param, Boolean useCache) {
        cancelPendingJob();
        return syncManager.listDir(folder, page, param, useCache);
    }
    private void handleJobMessage(Message msg) {
        switch (msg.what) {

            case 114:
                loadMoreIfNeeded(msg.arg1);
                break;
            case 4:
                TaskResult res_begin = (TaskResult) msg.obj;
                // Results are applied only when they belong to the pending job. Late replies from
                // cancelled jobs only reset currentAction.
                if (res_begin != null && pendingJobId == res_begin.getJobId()) {
                    clearBackgroundListed();
                    emptyView.setText(ProductConfig.formatText(getString(R.string.err_list_dir_tip)));
                    dismissProgressDialog();
                }
                currentAction = Main.ActionType.NULL;
                break;
            case 3:
                TaskResult taskResult = (TaskResult) msg.obj;

                if (taskResult != null && taskResult.getJobId() == pendingJobId) {
                    FolderListing e = (FolderListing) taskResult.getResult();

                     // Only the first search step tags the path with the query, so each search
                     // result gets its own path.
                     if (inSearch && !goingBack && !isNavigatingDown && searchStep == 0) {

                        e.setPath(e.getPath() + "?q=" + searchQuery);
                    }

                    clearBackgroundListed();
                    SafeLog.LOG.debug("SafeSync.UI.FileList", "list dir success:"+e.getCacheKey()+" , size:"+e.getRevision());
                    currentUri = e.getPath();
                    parentUri = e.getType();

                    // the first listing only sets up the user root, then home is listed
                    if (firstListing) {
                        configureUserRoot(e);
                        firstListing = false;
                        dismissProgressDialog();
                        resetAndList();
                        return;
                    }

                    if (isNavigatingDown) {
                        if (entries != null && entries.size() > 0) {
                            // save the current location, i.e. the first visible item in the list
                            int index = listView.getFirstVisiblePosition();
                            scrollPositions.push(index);
                        }
                    }


                    addPage(e);


                    PrefsStore.setLastFolderUri(e.getPath());

                     if (isNavigatingDown) {
                        if (inRecycleBin) {

                            if (e.getNodeId().equalsIgnoreCase("teamspaces")) {
                                inTeamspaces = true;
                            }
                            navDepth++;
                            // The title length is stored before appending so going back can cut it
                            // off again. For example, "Bin" (length 3) becomes "Bin > A", and
                            // substring(0, 3) gives back "Bin".
                            pathLengthStack.push(recyclePathTitle.length());

                            recyclePathTitle = recyclePathTitle + " > " + FileUtils.unescapeHtml(entries.get(0).getHash());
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
                                else recyclePathTitle = getString(R.string.recyclebin_file) + FileUtils.unescapeHtml(entries.get(0).getHash());
                            }
                         }
                         restoreScroll = true;
                          }


                     // A reload through openFolderAt always returns to normal browsing mode.
                     if (reloading) {
                        inSearch = false;
                        inTeamspaces = false;
                        inRecycleBin = false;
                    }
                    // Needs a held listing: entries.get(0) throws when none is held.
                    emptyView.setText(inRecycleBin ? (entries.get(0).getOwnerId().equals(recycleRootUri) ? getString(R.string.recyclebin_empty) : getString(R.string.no_data_2)) : getString(R.string.no_data));
                    if (entries.size() > 0) {
                        updatePathTitle(entries.get(0));

                    }
                    if (restoreScroll) {
                        if (!scrollPositions.isEmpty()) {
                            int position = (int) scrollPositions.pop();
                            listView.setSelection(position);
                        } else {
                            listView.setSelectionAfterHeaderView();
                        }
                        restoreScroll = false;
                    }

                    isNavigatingDown = false;
                    goingBack = false;
                    reloading = false;
                }
                currentAction = Main.ActionType.NULL;
                break;
           case 401:

                TaskResult dirErrorResult = (TaskResult) msg.obj;

                if (dirErrorResult != null && pendingJobId == dirErrorResult.getJobId()) {
                    dismissProgressDialog();
                }
                currentAction = Main.ActionType.NULL;
                break;
            case 2005:
                TaskResult errorResult = (TaskResult) msg.obj;

                if (errorResult != null ) {

                    if(pendingJobId == errorResult.getJobId()) {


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
                if (entries.size() == 0) {
                    currentAction = Main.ActionType.Action_List_Dir;
                    if (accountHelper.isNetworkAvailable())
                        showProgress();
                }


                break;
            default:
                break;
        }
        // Runs for every message code, including ones that did not match the pending job.
        dismissProgressDialog();
    }

    private void updatePathTitle(FolderListing h) {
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
                recyclePathTitle = FileUtils.unescapeHtml(h.getHash());
                if(ProductConfig.separateRecycleBin && !PrefsStore.isBusiness())
                    recyclePathTitle = getString(R.string.recyclebin_file) +" > "+ recyclePathTitle;
            }
            tv.setText(recyclePathTitle);
            return;
        } else {

            if (h == null) return;

            if (isNavigatingDown) {
                pathLengths.push(folderPathTitle.length());
                folderPathTitle = folderPathTitle + " > " + FileUtils.unescapeHtml(h.getHash());
            } else if (goingBack) {
                // If no saved length is left, the title falls back to this listing's own name.
                if (pathLengths.size() > 0)
                    folderPathTitle = folderPathTitle.substring(0, pathLengths.pop());
                else
                    folderPathTitle = FileUtils.unescapeHtml(h.getHash());
            } else if (!folderPathTitle.contains(">")){
                folderPathTitle = FileUtils.unescapeHtml(h.getHash());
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

    private void configureUserRoot(FolderListing response) {
        // An account counts as business when its root listing has a teamspace child. That decides
        // which home URI is stored.
        PrefsStore.setBusiness(response.hasTeamspaceChild());
        String userHome = "/api/v1/nobinroot";
        if (!PrefsStore.isBusiness() && ProductConfig.pairFoldersEnabled) {
            userHome = "/api/v1/:home:pairfolders";
        }

        PrefsStore.setUserHome(userHome);

        SafeLog.LOG.debug("SafeSync.UI.FileList", "set user root folder: " + PrefsStore.getUserHome());
        SafeLog.LOG.debug("SafeSync.UI.FileList", "set my files URL: " + PrefsStore.getMyFilesUrl());
    }

    private void addKnownPath(String path) {
        for (int i = 0; i < knownPaths.size(); i++) {
            if (knownPaths.get(i).equals(path)) {
                return;
            }
        }
        knownPaths.add(path);
    }

    private boolean containsPathPage(String path, int page) {
        for (int i = 0; i < pathPages.size(); i++) {
            PathPage pathPage = pathPages.get(i);
            if (path.equals(pathPage.getPath()) && page == pathPage.getPage()) {
                return true;
            }
        }
        return false;
    }

    public static int countPages() {
        pageCount = folderPages.size();
        return pageCount;
    }

    /**
     * Throws if the packed position points past the held pages or entries. It only returns null
     * for an empty list, a null page or a null entry.
     */
    private FileEntry getFileAt(int absPos) {
        isPendingRequest = false;
        if (folderPages == null || folderPages.size() == 0) return null;
        countPages();
        int pageIndex = extractPageIndex(absPos);
        int fileIndex = columnOf(absPos);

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
    private void addPage(FolderListing response) {
        // An ongoing download, upload or search stream keeps its action, so cancelling it still
        // targets that operation.
        if (currentAction != Main.ActionType.Action_Download_File && currentAction != Main.ActionType.Action_Upload && currentAction!= Main.ActionType.Action_Search_Stream) {
            currentAction = Main.ActionType.Action_List_Dir;
            needsRefresh = true;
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

        int sortOrder = response.getSortOrder();
        // A listing with no page number is dropped. isLoadingPage is still reset so later page
        // loads are not blocked.
        if (sortOrder <= 0) {
            isLoadingPage = false;
            return;
        }

        if (sortOrder == 1) {
            folderPages.clear();
            entries.clear();
        } else if (sortOrder <= folderPages.size()) {
            entries.remove(sortOrder - 1);
            folderPages.remove(sortOrder - 1);
        }

        entries.add(sortOrder - 1, response);
        folderPages.add(sortOrder - 1, responseChildren);

        String path = response.getCacheKey();
        SafeLog.LOG.info("SafeSync.UI.FileList", "add path:" + path);

        addKnownPath(path);
        if (sortOrder > 1) {
            recordPathPage(path, sortOrder);
        }
        rebuildThumbs(sortOrder);
        this.refreshAdapter(sortOrder);
        isLoadingPage = false;
        this.currentPath = path;
        // pageCount is the static value last set by countPages or by the back key. While it is
        // above this page, the next page is requested at once.
        if (sortOrder < pageCount) {
            showPage(sortOrder + 1);
        }

        if (firstLoad && response.isOwnerUnknown()) {
            firstLoad = false;
            String userUri = PrefsStore.getMyFilesUrl();
            if (userUri != null && userUri != "null") {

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
                pendingJobId = startJob(backgroundFolder, backgroundPage, null, true);
                backgroundListed = true;
            }
            reloadPending = false;
        }
    }

    /*
     * Lists one page of a folder, from the cache or online.
     */
    final void showFolder(String folderURI, int iPage) {


        // Both null and the literal text "null" fall back to the user home.
        if (folderURI == null || folderURI.equals("null")) {

            folderURI = PrefsStore.getUserHome();

        } else if (folderURI.equals("/api/v1/:files:teamspaces")) {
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

        currentAction = Main.ActionType.Action_List_Dir;

        FileEntry folder = new FileEntry();

        // List home?
        if (folderURI.equalsIgnoreCase(PrefsStore.getUserHome())) {
            SafeLog.LOG.debug("SafeSync.UI.FileList", "list Home");

            folder.setUrl(folderURI);

            // A path queued in refreshedPaths forces one reload, and is then removed so the reload
            // happens only once.
            if (cacheEnabled && refreshedPaths.contains(folderURI)) {
                reloadPending = true;
                refreshedPaths.remove(folderURI);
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
                    if(!backgroundListed )
                    {
                         backgroundFolder = null;
                         backgroundPage = iPage;
                    }

                    SafeLog.LOG.debug("SafeSync.UI.FileList", "list home from cache, folder:" + folderURI+", iPage: "+backgroundPage);
                    pendingJobId = startJob(folder, iPage, null, false);
                    if (isFirstRun) {
                        backgroundLoading = true;
                    }
                } else {
                    SafeLog.LOG.debug("SafeSync.UI.FileList", "list home online");

                    // With no folder given, the job lists the home root with the fourth argument
                    // true.
                    pendingJobId = startJob(null, iPage, null, true);

                    SafeLog.LOG.debug("SafeSync.UI.FileList", "=====>mStringListDirJob= " + pendingJobId);
                    reloadPending = false;
                    showProgress();
                }
            }

            isBackgroundPending = false;
 // List subdir
        } else {
            SafeLog.LOG.debug("SafeSync.UI.FileList", "list normal folder");

            FileEntry folder2 = new FileEntry();
            // Needs at least one held listing; entries.get(0) throws on an empty list. The request
            // URL comes from the current listing, not from folderURI: its owner id (the parent)
            // when isBackgroundPending is set by the back key, otherwise its path or rootFolder.
            folder.setUrl(entries.get(0).getOwnerId());

             folder2.setUrl(entries.get(0).getPath());

            FileEntry folder3 = rootFolder;

            if(!ProductConfig.pairFoldersEnabled && folderURI.contains("recyclebindavv2")) {
                folderURI = folderURI.replace("recyclebindavv2", "recyclebin");
                folder3.setUrl(folderURI);
            }

            if (isBackgroundPending) {
                isBackgroundPending = false;
            } else {
                if (!reloadPending) {
                    if ((rootFolder == null || rootFolder.isFlag()) && !isLoadingPage)
                        folder = folder3;
                    else {
                        folder = folder2;
                        }
                }  else
                {
                    folder = folder2;
                }
            }

            if (cacheEnabled && refreshedPaths.contains(folderURI)) {
                reloadPending = true;
                refreshedPaths.remove(folderURI);
            }

            if (cacheEnabled && forceRefresh) {
                reloadPending = true;
                forceRefresh = false;
            }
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
                    showProgress();
                }
            }
        }
    }


    private boolean isKnownPath(String path) {
        Iterator<String> e = knownPaths.iterator();
        while (e.hasNext()) {
            if (((String) e.next()).equalsIgnoreCase(path))
                return true;
        }
        return false;
    }

    private void cancelPendingJob() {
        if (pendingJobId != null) {
            syncManager.cancelRequestById(pendingJobId);
        }
    }

    private void loadMoreIfNeeded(int pos) {

        if (!ensureEntries()) {
            return;
        }
        FolderListing parent = entries.get(0);
        int rev2 = parent.getRevision2();
        int pageSize = entries.size();
        // loading next page if we are not on last page
        if ((pos / 100 + 1) < rev2 && pageSize < rev2) {
            pageNumber = pageSize + 1;
            // A page never recorded in pathPages is fetched as a reload, not taken from the cache.
            reloadPending = !containsPathPage(currentPath, pageNumber);

            isLoadingPage = true;
            isBackgroundPending = false;
            showFolder(currentPath, pageNumber);
        }
    }

    /**
     * Removes entries whose path occurs inside parentPath, which covers the path itself and its
     * string ancestors.
     */
    private void removePathEntriesContaining(String parentPath) {
        Iterator<PathPage> it = pathPages.iterator();
        while (it.hasNext()) {
            PathPage entry = (PathPage) it.next();
            String path = entry.getPath();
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

        reloading = true;
        scrollToTop = true;
        scrollPositions.clear();
        showProgress();
    }

    final void showPage(int page) {
        // With cacheEnabled, every explicit page request is treated as a reload.
        if (cacheEnabled) {
            reloadPending = true;
        }
        pageNumber = page;


        showFolder(currentPath, pageNumber);
    }

    /**
     * On an empty list this starts a fresh home listing and reports false, so callers must not
     * read entries.get(0).
     */
    final boolean ensureEntries() {
        if (entries.size() == 0) {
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
                String knownPath = (String) it2.next();
                if (this.currentPath.contains(knownPath)) {
                    pathsToRemove.add(knownPath);
                }
            }
            if (pathsToRemove.size() > 0) {
                Iterator<String> it3 = pathsToRemove.iterator();
                while (it3.hasNext()) {
                    String path = (String) it3.next();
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

    final void dismissAll() {
        needsRefresh = true;
        SafeLog.LOG.debug("SafeSync.UI.FileList", "dismissAllAction, action:"+currentAction);
        // A running list job is cancelled. The activity finishes only if entries is null.
        if (currentAction == Main.ActionType.Action_List_Dir) {
            reloading = false;
            cancelPendingJob();
            if (entries == null) {
                this.currentAction = Main.ActionType.NULL;
                finish();
            }

        } else if (currentAction == Main.ActionType.Action_Open_Stream) {
            syncManager.cancelRequest(pendingNodeUri);
        } else if (currentAction == Main.ActionType.Action_Upload) {
            SafeLog.LOG.debug("SafeSync.UI.FileList", "cancel upload");
            if (ensureEntries()) {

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

        currentAction = Main.ActionType.NULL;
    }

    private void clearBackgroundListed() {
                        backgroundListed = false;
    }
    private void refreshAdapter(int pageIndex) {

        if (folderPages.size() < 0) return;

        listItems.clear();
        for (int h = 0; h < folderPages.size(); h++) {
            ArrayList<FileEntry> foldersTmp = folderPages.get(h);

            for (int i = 0; i < foldersTmp.size(); i++) {
                ListItem listItem = new ListItem();
                FileEntry f = foldersTmp.get(i);
                listItem.setSize(f.getDisplayName());
                listItem.setId(f.getMimeType());
                listItem.setName(f.getName());
                listItem.setPath(f.getParentId());
                if (f.isFlag()) {
                    listItem.setVisible((f.canLink() || f.canRestore() || f.canRename() || f.isEmpty() || (f.canErase() &&  f.getMimeType().indexOf("teamspace") < 0)));
                }
                listItem.setVisible(false);

                if (listItem.getPath() != null)
                    listItem.setPath(listItem.getPath().replaceAll("\u200E", ""));
                listItem.setType(f.getUrl());
                listItem.setChecked(f.isSelected());
                // Recycle-bin and shared-with entries stay in folderPages but get no row. List row
                // numbers can therefore differ from packed positions.
                if (!f.getMimeType().equals("recyclebins") && !f.getMimeType().equals("sharedwith"))
                    listItems.add(listItem);
            }
        }
        this.adapter.notifyDataSetChanged();

        if (!isLoadingPage) {
            if (scrollToTop) {
                listView.setSelectionAfterHeaderView();
                scrollToTop = false;
            }
        } else {
            // While a page load is in progress, selection is posted so it runs after the list has
            // laid out the new rows.
            listView.post(new PageSelectionRunnable(this, pageIndex));
         }
    }

    private void rebuildThumbs(int pageIndex) {
        if (folderPages.size() < 0) return;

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
                if (f.getPath() != null && "null" != f.getPath()) {
                    item.setPath(f.getPath());
                    // Packed position; see columnOf.
                    item.setPosition(h * 100 + i);
                    item.setSelected(f.isSelected());
                    item.setMimeType(f.getMimeType());
                    item.setExtra(f.getFlags());
                    thumbItems.add(item);
                    if (f.isImage()) {
                        folderItems.add(f);
                    }
                }
            }
        }
        int s = pageCount;
        }
    final AsyncTask<String, Void, Integer> createListTask() {
        return new ListFolderTask(this);
    }


    /**
     * Starts over at page 1 of home, with pruned known paths and an empty title stack.
     */
    private void resetAndList() {
        pruneKnownPaths();
        currentPath = PrefsStore.getUserHome();
        pathLengths.clear();
        showPage(1);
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
        backButton.setOnClickListener(new BackClickListener(this));
        createFolderButton = (Button) findViewById(R.id.create_folder_btn);
        createFolderButton.setOnClickListener(new CreateFolderClickListener(this));
        uploadButton = (Button) findViewById(R.id.upload_btn);
        uploadButton.setOnClickListener(new UploadClickListener(this));
        listItems.clear();
        adapter = new FileListAdapter(this, listItems, listView);
        // These lists belong to this instance. listItems is static and is shared with the new
        // adapter after clearing.
        knownPaths = new ArrayList<String>();
        pathsToRemove = new ArrayList<String>();
        pathPages = new ArrayList<PathPage>();
        pathLengths.clear();
        this.accountHelper = new NetworkHelper(this);
        // cacheEnabled is true only if the network was available when the views were built.
        FileList.cacheEnabled = accountHelper.isNetworkAvailable();
        return true;
    }

    private ArrayList<String> knownPaths;
    private ArrayList<String> pathsToRemove;
    private ArrayList<PathPage> pathPages;

    private void showProgress() {
        // Each call creates a new dialog. Back cancels it, but touching outside does not.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        String desc = null;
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
        progressDialog.setOnDismissListener(new DismissListener(this));
        // A failing show is ignored, so the listing continues without a dialog.
        try {
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    private void dismissProgressDialog() {

        SafeLog.LOG.debug("SafeSync.UI.FileList", "Here we dismiss two ProgressDlg");
        needsRefresh = true;

        if (progressDialog != null) {
            try {
                dialogDismissed = true;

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
        pageNumber = 1;
        isBackgroundPending = false;
        bindAdapter();

        showFolder(PrefsStore.getUserHome(), pageNumber);
     }

    private void bindAdapter() {
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(false);
        listView .setOnItemClickListener( new ItemClickListener2(this));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        initViews();

        String selectAction = intent.getStringExtra("FileList");
        srcFileUri = intent.getStringExtra("mSrcFileUri");
        action= intent.getStringExtra("action");

        if (selectAction != null && selectAction.equals("display")) {
                     this.setTitle(getString(R.string.file_op_action_bar_title));
            displayHome();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goingBack = true;
            isNavigatingDown = false;
            // Back always resets pageCount to 1, so addPage does not chain further pages.
            pageCount = 1;
            int prevPage = 1;
            if (inSearch && cacheEnabled) {
                // At search step 1, the first cached search page is shown again directly, without
                // a job. At step 0, all cached search pages are dropped and the root is reopened.
                if (searchStep - 1 == 0) {
                    pendingJobId = "";
                    addPage(Main.SearchCache.getPage(searchKeyword, 1));
                    if (!scrollPositions.isEmpty()) {
                        int position = (int) scrollPositions.pop();
                        listView.setSelection(position);
                    }
                    searchStep--;
                    updatePathTitle(Main.SearchCache.getPage(searchKeyword, 1));
                    goingBack = false;
                    return true;
                } else if (searchStep - 1 == -1) {
                    for (int i = 1; i <= searchPageCount; i++)
                        Main.SearchCache.removePage(searchKeyword, i);
                    openFolderAt(rootUri, 1);
                    return true;
                }
            }

            // Near the recycle-bin root, back reopens the root. Business accounts at depth 1, and
            // separate-bin products at depth 1, fall through to normal parent navigation.
            if (inRecycleBin && navDepth <= 1) {
                if(!PrefsStore.isBusiness() || navDepth==0 ) {
                    if(!ProductConfig.separateRecycleBin || navDepth!=1) {
                        navDepth=0;
                        openFolderAt(rootUri,prevPage);
                        return true;
                    }
                }
            }

            String parentFolder = null;
            if(entries.size()>0) {
                parentFolder = entries.get(0).getOwnerId();
                SafeLog.LOG.debug("SafeSync.UI.FileList","Go back to parent folder: "+parentFolder);
            }

            if( inRecycleBin && !inTeamspaces) {

                // The parent URI is rewritten to the recycle-bin variant that matches the product
                // and the cached state. It is written back to the listing so the next request uses
                // it.
                if (parentFolder != null && parentFolder.contains(":recyclebin:") && entries.get(0).isCached()) {
                    if(!ProductConfig.separateRecycleBin)
                        parentFolder = parentFolder.replace(":recyclebin:", ":recyclebindavv2:");
                } else if(parentFolder != null) {
                    if (!ProductConfig.pairFoldersEnabled && parentFolder.contains("recyclebindavv2"))
                        parentFolder = ApiConstants.recyclebinV2Path;
                    else parentFolder = parentFolder.replace(":recyclebin:", ":recyclebinrootfolder:");

                }

                entries.get(0).setOwnerId( parentFolder);
            }


                if(  parentFolder!= null && !parentFolder.equalsIgnoreCase("null")) {
                    if(inRecycleBin && !parentFolder.equals(recycleRootUri)) {
                        // A parent never listed before is fetched as a reload.
                        if(!isKnownPath(parentFolder)) reloadPending = true;
                    }
                    else if(inRecycleBin) {
                            SafeLog.LOG.debug("SafeSync.UI.FileList","onKeyDown IsRecyclepage return safesync 1" +parentFolder);
                            if(cacheEnabled) {
                                openFolderAt(rootUri,prevPage);
                                reloadPending = false;
                            }
                            return true;
                    }
                pageNumber=1;
                // Tells showFolder to list the current listing's owner id, which is the parent.
                isBackgroundPending = true;
                showFolder(parentFolder, pageNumber);
                return true;
            }
             if (PrefsStore.isBusiness()) {
                  // For business accounts, isFirstRun alternates: one press goes home, the other
                  // passes the key on.
                  if (!isFirstRun) {
                    String parent = PrefsStore.getUserHome();
                    isFirstRun = true;
                    pageNumber = 1;
                     isBackgroundPending = true;
                    showFolder(parent, pageNumber);
                    return true;
                } else
                    isFirstRun = false;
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
        Main.listVisible = false;
    }
}
