/*
 * Grid screen of the data source's image files, with a long-press menu to delete, share or unshare
 * an entry. Menu choices become messages on the static handler. A delete waits in pendingMessage
 * for confirmation, while share and unshare are sent at once. handleMessage reacts to incoming
 * codes: it shows or closes the loading and download dialogs, refreshes the grid, starts the share
 * intent, or fills the share-settings dialog from a FileEntry. The share-settings view and its
 * widgets are inflated once in onCreate and reused each time that dialog is shown.
 */
package com.evlalix.sync.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlalix.sync.R;
import com.evlalix.sync.api.FileEntry;
import com.evlalix.sync.task.DataManager;
import com.evlalix.sync.util.ProductConfig;

import java.util.Calendar;
import java.util.Locale;

public class ImageList extends Activity
{
    /** Static Variables **/
    static Handler handler;
    /**
     * Added to the end of the shared text by shareLink, and only when it is non-empty.
     */
    public static String shareSuffix = null;
    /**
     * Replaced by each showLoadingDialog call and cleared in onDestroy.
     */
    static ProgressDialog progressDialog;
    private static AlertDialog dialog;
    /**
     * Raised just before dismissDialogs closes the matching dialog, so it is already true when
     * that dialog's dismiss listener fires.
     */
    static boolean progressDismissed = false;
    static boolean dialogDismissed = false;

    /** Variables **/
    Main dataSource;

    GridView gridView;
    BaseAdapter adapter;

    /**
     * Chooses the loading dialog's text; set by ImageListDeleteListener and cleared by codes 102
     * and 107.
     */
    boolean deleting = false;
    boolean opening = false;
    boolean loadPending = true;
    /**
     * When true and the share bit is set, the context menu also offers unshare.
     */
    boolean shared = false;

    private View progressView;
    private ProgressBar progressBar;

    private TextView percentText;

    private AlertDialog shareDialog;

    private ScrollView shareView;
    /**
     * Bit mask read by onCreateContextMenu; nothing in this class writes it.
     */
    int menuFlags = 0;
    private LayoutInflater inflater;

    /** Methods **/
    private void updatePercent(int val)
    {
        // Turkish places the sign first ("%40"); any language code containing "tr" matches.
        if (currentLanguage().contains("tr"))
        {
            percentText.setText("%" + val);
        } else
        {
            percentText.setText("" + val + "%");
        }
    }

    final void showToast(int resid, int duration)
    {
        // The resource text goes through product-name substitution first and URL placeholder
        // substitution second.
        Toast.makeText(getApplicationContext(), ProductConfig.applyUrlPlaceholders(ProductConfig.applyProductName(getString(resid))), duration).show();
    }

    public static void setHandler(Handler h)
    {
        handler = h;
    }

    /** Listeners **/
    Handler mainHandler = new ImageListHandler(this);

    /**
     * Built in onContextItemSelected. For a delete it is held here until ImageListDeleteListener
     * sends it.
     */
    Message pendingMessage;

    void handleMessage(Message msg)
    {
        switch (msg.what)
        {
        case 115:
            setLoading(false);
            break;

        case 116:
            setLoading(true);
            break;

        // Each of these codes only closes the open dialogs.
        case 6:
        case 7:
        case 9:
        case 108:
        case 701:
            dismissDialogs();
            break;

        // arg1 is the new percentage and arg2 the previous one. The bar grows by their difference,
        // and an update to zero is skipped.
        case 5:
            if (msg.arg1 > 0 && msg.arg2 >= 0 && progressBar != null)
            {
                progressBar.incrementProgressBy(msg.arg1 - msg.arg2);
                updatePercent(msg.arg1);
            }
            break;

        case 102:
            deleting = false;
            break;

        // Clears both delete flags, then falls through to 105 to show the loading dialog.
        case 107:
            deleting = false;
            Main.deletingFile = false;
            // Fall through
        case 105:
            loadPending = false;
            showLoadingDialog();
            break;

        case 1005:
            dismissDialogs();
            showDialog(2);
            break;

        // Closes the dialogs and makes the grid re-read its adapter.
        case 101:
            dismissDialogs();
            adapter.notifyDataSetChanged();
            break;

        // Closes the dialogs, shows a fresh loading dialog, then starts the share intent.
        case 103:
            dismissDialogs();
            loadPending = false;
            showLoadingDialog();
            shareLink();
            break;

        // msg.obj must be a FileEntry, or the cast fails.
        case 20040:
            applyShareSettings((FileEntry) msg.obj);
            break;
        }
    }

    /**
     * Reads the entry's size as expiry seconds and its read-only flag as "has password". It fills
     * the share widgets and then shows dialog 12.
     */
    private void applyShareSettings(FileEntry entry)
    {
        // Seconds to milliseconds: a size of 86400 becomes 86,400,000. A size of zero or less
        // means no expiry is set.
        final long expires = entry.getSize() * 1000L;
        final boolean hasPassword = entry.isReadOnly();
        final boolean isExpireSet = expires > 0;

        if (isExpireSet)
        {
            calendar.setTimeInMillis(expires);
        } else
        {
            // With no expiry, the picker starts at the current time.
            calendar.setTimeInMillis(System.currentTimeMillis());
            Log.d("SafeSync.UI.ImageList", "mCalendar: " + calendar.getTimeInMillis());
        }

        expiresTime = calendar.getTimeInMillis();

        // Calendar.MONTH is zero-based, which is what DatePicker.init expects, so it is passed
        // unchanged.
        expiresPicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new ImageListDateChangedListener(this));

        passwordCheck.setChecked(hasPassword);
        passwordInput.setEnabled(hasPassword);
        passwordCheck.setOnCheckedChangeListener(new ImageListPasswordCheckListener(this));

        Log.d("SafeSync.UI.ImageList", "isExpireSet: " + isExpireSet);

        expiresCheck.setChecked(isExpireSet);
        expiresCheck.setEnabled(true);
        expiresCheck.setOnCheckedChangeListener(new ImageListExpiresCheckListener(this));

        // With a password, the field shows a visible placeholder text and gets a touch listener;
        // without one it is emptied and masked.
        if (hasPassword)
        {
            passwordInput.setText(R.string.share_password_update);
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            passwordInput.setOnTouchListener(new ImageListTouchListener(this));
        } else
        {
            passwordInput.setText("");
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // The first call builds dialog 12 through onCreateDialog; later calls reuse it with the
        // widgets just updated.
        showDialog(12);
    }

    private void setLoading(boolean loading)
    {

    }

    /**
     * Static so callers need no instance. A dismiss that throws is only logged, and the other
     * dialog is still handled.
     */
    public static void dismissDialogs()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            try
            {
                progressDismissed = true;
                progressDialog.dismiss();
            } catch (Exception e)
            {
                Log.e("SafeSync.UI.ImageList", "dismiss Progress Dlg_1:" + e.toString());
            }
        }

        if (dialog != null && dialog.isShowing())
        {
            try
            {
                dialogDismissed = true;
                dialog.dismiss();
            } catch (Exception e)
            {
                Log.e("SafeSync.UI.ImageList", "dismiss Progress Dlg_2:" + e.toString());
            }
        }
    }

    /**
     * Lowercased language of the default locale, for example "tr"; both screens use it to place
     * the percent sign.
     */
    public static String currentLanguage()
    {
        return Locale.getDefault().getLanguage().toLowerCase();
    }

    /**
     * The first cancel during an open sends code 110 to the static handler and clears the flag;
     * otherwise the activity finishes.
     */
    final void cancelOrFinish()
    {
        if (opening)
        {
            Log.d("SafeSync.UI.ImageList", "Cancel opening");

            Message msg = handler.obtainMessage();
            msg.what = 110;
            handler.sendMessage(msg);

            opening = false;
        } else
        {
            finish();
        }
    }

    private boolean initData()
    {
        dataSource = new Main();
        if (dataSource == null) return false;

        return true;
    }

    /**
     * Sends the share text as a plain-text ACTION_SEND intent with a subject. startActivity is
     * called without a chooser.
     */
    private void shareLink()
    {
        String shareContent = ProductConfig.applyProductName(getString(R.string.share_mail_content));

        if (shareSuffix != null && shareSuffix.length() > 0) 
        	shareContent += shareSuffix;
        
        // send link for sharing file/folder
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareContent);

        intent.putExtra(Intent.EXTRA_SUBJECT, ProductConfig.applyProductName(getString(R.string.mail_subject)));
        intent.setType("text/plain");
        startActivity(intent);
    }

    DatePicker expiresPicker;
    EditText passwordInput;
    CheckBox passwordCheck;
    CheckBox expiresCheck;
    Calendar calendar;
    /**
     * Milliseconds of the chosen expiry, taken from calendar in applyShareSettings.
     */
    long expiresTime;

    /**
     * OK hands the prepared pendingMessage to ImageListDeleteListener; cancel sends nothing.
     */
    private void confirmDelete()
    {
        new AlertDialog.Builder(ImageList.this).setTitle(R.string.delete_file).setPositiveButton(R.string.ok, new ImageListDeleteListener(this)).setNegativeButton(R.string.cancel, new ImageListCancelListener(this)).show();
    }

    /**
     * Builds a fresh dialog each call, replacing the static reference. Its text depends on
     * deleting, so that flag must be set first. A failure in show() is ignored.
     */
    final void showLoadingDialog()
    {
        progressDialog = new ProgressDialog(this);

        final String loadingString = getString(deleting ? R.string.deleting_file : R.string.loading);
        if (loadingString == null) return;

        progressDialog.setMessage(loadingString);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnDismissListener(new ImageListLoadingDismissListener(this));

        try
        {
            progressDialog.show();
        } catch (Exception e)
        {

        }
    }

    /**
     * When Main.actionAllowed is false, the item is consumed after a toast. Otherwise the grid
     * item's text, parsed as an int, goes into arg1 of a message: item 1 (delete) waits for
     * confirmation, items 2 and 4 are sent at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (!Main.actionAllowed)
        {
            Toast.makeText(getApplicationContext(), getString(R.string.can_not_do_action), Toast.LENGTH_SHORT).show();
            return true;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info == null) return false;

        if (info.position < 0) return false;

        pendingMessage = handler.obtainMessage();
        // Throws NumberFormatException if the adapter item's text is not a whole number.
        pendingMessage.arg1 = Integer.parseInt(adapter.getItem(info.position).toString());

        if (item.getItemId() == 1)
        {
            pendingMessage.what = 111;
            confirmDelete();
        } else if (item.getItemId() == 2)
        {
            pendingMessage.what = 112;
            handler.sendMessage(pendingMessage);
        } else if (item.getItemId() == 4)
        {
            pendingMessage.what = 113;
            handler.sendMessage(pendingMessage);
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu)
    {
        super.onContextMenuClosed(menu);
    }

    /**
     * requestWindowFeature has to come before setContentView. The grid, the handlers and the
     * share-settings widgets are set up before any message can arrive.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.gridview);

        if (!initData())
        {
            finish();
            return;
        }

        dataSource.setListHandler(this.mainHandler);

        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setEmptyView(findViewById(R.id.empty));
        // Files are taken from dataSource.getFiles(0); the same call decides below whether a
        // loading dialog is shown.
        adapter = new ImageGridAdapter(getApplicationContext(), dataSource.getFiles(0), gridView);
        gridView.setAdapter(adapter);
        gridView.setColumnWidth(100);

        gridView.setOnItemClickListener(new ImageListItemClickListener(this));
        gridView.setOnItemLongClickListener(new ImageListLongClickListener(this));
        registerForContextMenu(gridView);

        inflater = LayoutInflater.from(this);
        // Inflated once; dialog 12 and applyShareSettings work on these same widgets.
        shareView = (ScrollView) inflater.inflate(R.layout.share_setting, null);
        passwordCheck = (CheckBox) shareView.findViewById(R.id.cb_share_password);
        expiresCheck = (CheckBox) shareView.findViewById(R.id.cb_share_expires);
        passwordInput = (EditText) shareView.findViewById(R.id.share_password);
        expiresPicker = (DatePicker) shareView.findViewById(R.id.pk_share_expires);
        calendar = Calendar.getInstance();

        shareView.setBackgroundColor(Color.WHITE);

        setLoading(DataManager.isOnline());

        // ImageLoader reports to this screen's handler; onDestroy undoes this.
        ImageLoader.setHandler(mainHandler);
        ImageLoader.notifyOnFirstLoad = true;

        // With files to show, a loading dialog is opened and loadPending is marked.
        if (dataSource.getFiles(0).size() > 0)
        {
            loadPending = true;
            showLoadingDialog();
        }
    }

    /**
     * Items follow menuFlags: bit 524288 adds delete, bit 256 adds share, and unshare needs both
     * bit 256 and shared. For example, menuFlags 524544 gives delete and share. Item ids 1, 2 and
     * 4 match the checks in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        menu.setHeaderTitle(R.string.options);

        if ((menuFlags & 524288) == 524288 /* Can delete */) menu.add(0, 1, 0, getString(R.string.delete));

        if ((menuFlags & 256) == 256 /* Can share */)
        {
            menu.add(0, 2, 0, getString(R.string.share));

            if (shared)
            {
                menu.add(0, 4, 0, getString(R.string.unshare));
            }
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Runs once per id. Dialog 2 is kept in the static field for dismissDialogs; dialog 12 wraps
     * the shared shareView.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final LayoutInflater factory = LayoutInflater.from(this.getApplicationContext());

        switch (id)
        {
        case 2:
            {
                progressView = factory.inflate(R.layout.progress_dialog, null);
                progressBar = (ProgressBar) progressView.findViewById(R.id.progressbar);
                progressBar.setProgress(0);
                progressBar.setMax(100);

                percentText = (TextView) progressView.findViewById(R.id.percent);

                dialog = new AlertDialog.Builder(ImageList.this).setTitle(ProductConfig.applyProductName(getString(R.string.app_name))).create();
                dialog.setView(progressView);
                dialog.setCancelable(true);
                dialog.setOnDismissListener(new ImageListDownloadDismissListener(this));
                return dialog;
            }

        case 12:
            shareDialog = new AlertDialog.Builder(ImageList.this).setTitle(R.string.share_setting).setMessage(R.string.share_message).setView(shareView).setPositiveButton(R.string.share_link, new ImageListShareClickListener(this))
            .setNegativeButton(R.string.cancel, new ImageListShowingClickListener(this)).create();

            return shareDialog;

        default:
            break;
        }

        return null;
    }

    @Override
    public void onDestroy()
    {
        // Clears the Main flags this screen sets, so a later screen starts from the defaults.
        Main.imageListShown = false;
        Main.deletingFile = false;
        ImageLoader.notifyOnFirstLoad = true;
        // the loader's handler and the dialogs are static: they let this screen go
        ImageLoader.setHandler(null);
        progressDialog = null;
        dialog = null;

        super.onDestroy();
    }

    /**
     * The parameter named dialog hides the static field, which is why the class name qualifies it
     * below. Before each showing of dialog 2, the title, bar and percent text are reset to 0.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id)
        {
        case 2:
            {
                if (ImageList.dialog != null) ImageList.dialog.setTitle(R.string.download_progress);

                if (progressBar != null)
                {
                    progressBar.setProgress(0);
                    progressBar.setMax(100);
                }

                if (percentText != null) updatePercent(0);

                break;
            }
        }
    }

    /**
     * Runs before super.onRestart, with the current online state.
     */
    @Override
    public void onRestart()
    {
        setLoading(DataManager.isOnline());

        super.onRestart();
    }
}
