/*
 * Full-screen viewer for one image file at a time. It decodes the file subsampled to the display
 * size, applies its EXIF rotation and shows it in a TouchImageView with a slide animation.
 * openAdjacent and cancelOrFinish post request codes to the static handler. handleMessage reacts
 * to incoming codes by loading a new path or by showing and closing the progress and error
 * dialogs. Dialogs and the title progress bar sit in static fields so static methods such as
 * dismissDialogs can reach them without an instance. The slide animations depend on the display
 * width and are rebuilt on every configuration change.
 */
package com.evlalix.sync.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evlalix.sync.R;
import com.evlalix.sync.util.ProductConfig;

import java.io.IOException;

public class ImageBrowser extends Activity
{
    /** Constants **/
    private final int animationDuration = 300;

    /** Static Variables **/
    static Handler handler;
    /**
     * Replaced by each createProgressDialog call and closed by dismissDialogs.
     */
    private static ProgressDialog progressDialog;
    /**
     * Set just before dismissDialogs closes the dialog; nothing in this class resets it to false.
     */
    static boolean progressDismissed = false;
    static boolean alertDismissed = false;
    private static AlertDialog alertDialog;

    /**
     * True from onCreate until onDestroy; public so other classes can check whether a viewer is
     * open.
     */
    public static boolean active = false;

    /**
     * Looked up in onCreate; it may stay null, which setTitleProgressVisible tolerates.
     */
    private static ProgressBar titleProgress;

    /** Variables **/
    private Main dataSource;

    TouchImageView photoView;
    private View progressView;
    private ProgressBar progressBar;
    private TextView percentText;

    private Animation slideInAnimation, slideOutAnimation;
    private DisplayMetrics displayMetrics;

    /**
     * True from openAdjacent until cancelOrFinish, so a cancel while a neighbour is loading aborts
     * that load instead of closing the viewer.
     */
    private boolean opening = false;
    boolean started = false;
    /**
     * Written by openAdjacent and read by loadImage to pick the slide direction.
     */
    private boolean useSlideIn = true;

    /** Utils **/
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Finds the largest power of two that still leaves both decoded sides above the request.
        // For example, a 4000x3000 file with a 720x1280 request: halves are 2000 and 1500, both
        // larger at 1, so the size becomes 2. At 2 they are 1000 and 750, and 750 is not above
        // 1280, so it stops at 2. If the bounds decode failed, the sizes are not positive and the
        // result stays 1.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {
            final int halfHeight = height/2;
            final int halfWidth = width/2;

            while (halfHeight/inSampleSize > reqHeight && halfWidth/inSampleSize > reqWidth) inSampleSize *= 2;
        }

        return inSampleSize;
    }

    /**
     * Maps the EXIF orientation tag to degrees. Only the three pure rotations give a nonzero
     * result; flipped orientations, a missing tag and an unreadable file all give 0.
     */
    private static int readExifRotation(String path)
    {
        ExifInterface exif = null;
        try
        {
            exif = new ExifInterface(path);
        } catch (IOException e)
        {
            // With exif still null, the method falls through to return 0.
            Log.e("SafeSync.UI.ImageBrowser", "cannot read exif");
        }

        if (exif != null)
        {
            // -1 marks a missing orientation tag
            final int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (rotation != -1 && rotation != ExifInterface.ORIENTATION_NORMAL)
            {
                switch (rotation)
                {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                }
            }
        }

        return 0;
    }

    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight without allocating pixels, so
        // calculateInSampleSize can see the full size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // The second pass decodes for real at the chosen sample size; it returns null if the file
        // cannot be decoded.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);
    }

    /** Methods **/
    private void updatePercent(int val)
    {
        // Turkish puts the sign before the number ("%40"). contains is used, so any language code
        // containing "tr" gets that form.
        if (ImageList.currentLanguage().contains("tr"))
        {
            percentText.setText("%" + val);
        } else
        {
            percentText.setText("" + val + "%");
        }
    }

    public static void setHandler(Handler h)
    {
        handler = h;
    }

    void handleMessage(Message msg)
    {
        switch (msg.what)
        {
        // msg.obj carries the file path, and the rotation is read from the same file before
        // decoding.
        case 119:
            setTitleProgressVisible(false);

            final String path = msg.obj.toString();
            loadImage(path, readExifRotation(path));
            break;

        case 5:
            // showDialog runs onCreateDialog on its first use for an id, which assigns
            // progressBar. The check that follows can then advance the bar with this same message.
            if (progressBar == null)
            {
                dismissDialogs();
                showDialog(2);
            }

            // arg1 is the new percentage and arg2 the previous one. arg1=40 and arg2=25 adds 15
            // and shows 40%. An update to zero is skipped.
            if (msg.arg1 > 0 && msg.arg2 >= 0 && progressBar != null)
            {
                progressBar.incrementProgressBy(msg.arg1 - msg.arg2);
                updatePercent(msg.arg1);
            }
            break;

        // Re-shows the download dialog; onPrepareDialog resets the bar to zero each time.
        case 1005:
            dismissDialogs();
            showDialog(2);
            break;

        case 6:
        case 7:
        case 108:
        case 701:
            dismissDialogs();
            break;

        // Dialog 10 offers only OK, wired to ImageBrowserFinishListener.
        case 120:
            showDialog(10);
            break;
        }
    }

    /**
     * The decode is capped near the screen's pixel size, so a large photo is subsampled rather
     * than loaded at full resolution. On a failed decode a toast is shown, but the animation and
     * the refresh message still run.
     */
    private void loadImage(final String path, final int rotation)
    {
        photoView.recycleImage();

        final Bitmap bitmap = decodeSampledBitmap(path, displayMetrics.widthPixels, displayMetrics.heightPixels);
        if (bitmap != null)
        {
            photoView.setImage(bitmap, rotation);
        } else
        {
            Toast.makeText(this, R.string.file_open_error, Toast.LENGTH_LONG).show();
        }

        // The direction comes from the last openAdjacent call: positive slides in from the right,
        // negative from the left.
        photoView.startAnimation(useSlideIn ? slideInAnimation : slideOutAnimation);

        // Code 128 is posted after every load attempt, successful or not.
        sendRefresh();
    }

    public static void setTitleProgressVisible(boolean val)
    {
        if (titleProgress != null) titleProgress.setVisibility(val ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Static so it can be called without an instance. Each dismiss is wrapped in a try block, so a
     * failure is only logged and the second dialog is still handled.
     */
    public static void dismissDialogs()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            try
            {
                // Raised before dismiss() so it is already true when the dismiss listener fires.
                progressDismissed = true;
                progressDialog.dismiss();
            } catch (Exception e)
            {
                Log.e("SafeSync.UI.ImageBrowser", "dismiss Progress Dlg_1:" + e.toString());
            }
        }

        if (alertDialog != null && alertDialog.isShowing())
        {
            try
            {
                alertDismissed = true;
                alertDialog.dismiss();
            } catch (Exception e)
            {
                Log.e("SafeSync.UI.ImageBrowser", "dismiss Progress Dlg_2:" + e.toString());
            }
        }
    }

    /**
     * Posts code 109 with the dialog's positive-button constant for next and negative for
     * previous. The static handler must have been set through setHandler first, or the call fails
     * on null.
     */
    final void openAdjacent(boolean next)
    {
        opening = true;

        Message msg = handler.obtainMessage();

        msg.what = 109;
        if (next)
        {
            msg.arg1 = DialogInterface.BUTTON_POSITIVE;
            useSlideIn = true;
        } else
        {
            msg.arg1 = DialogInterface.BUTTON_NEGATIVE;
            useSlideIn = false;
        }

        handler.sendMessage(msg);

        // The loading dialog is created here, but showing it is left to other code.
        createProgressDialog();
    }

    /**
     * Slide-in starts one screen width to the right and slide-out one width to the left, both
     * ending at x = 0 over 300 ms. fillAfter keeps the view at the end position.
     */
    private void createAnimations()
    {
        slideInAnimation = new TranslateAnimation(displayMetrics.widthPixels, 0.0f, 0.0f, 0.0f);
        slideInAnimation.setDuration(animationDuration);
        slideInAnimation.setFillAfter(true);

        slideOutAnimation = new TranslateAnimation(-displayMetrics.widthPixels, 0.0f, 0.0f, 0.0f);
        slideOutAnimation.setDuration(animationDuration);
        slideOutAnimation.setFillAfter(true);
    }

    /**
     * The first cancel while opening sends code 110 and clears the flag; a later cancel finishes
     * the activity.
     */
    final void cancelOrFinish()
    {
        if (opening)
        {
            Message msg = handler.obtainMessage();
            msg.what = 110;
            handler.sendMessage(msg);

            opening = false;
        } else
        {
            finish();
        }
    }

    /**
     * displayMetrics must be filled before createAnimations, which reads its width.
     * gestureListener already exists, because field initializers run before onCreate.
     */
    private boolean initData()
    {
        dataSource = new Main();
        if (dataSource == null) return false;

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        photoView = new TouchImageView(this);

        createAnimations();

        gestureDetector = new GestureDetector(getApplicationContext(), gestureListener);

        return true;
    }

    /** Listeners **/
    Handler loadHandler = new ImageBrowserHandler(this);

    /**
     * Uses the static handler, so it depends on setHandler having been called.
     */
    private void sendRefresh()
    {
        Message newMsg = handler.obtainMessage();
        newMsg.what = 128;
        handler.sendMessage(newMsg);
    }

    /**
     * Stores the new dialog in the static field, replacing any earlier one, so dismissDialogs
     * closes the latest. The dialog can be cancelled by back but not by a touch outside it.
     */
    private void createProgressDialog()
    {
        progressDialog = new ProgressDialog(this);

        final String loadingString = getString(R.string.loading);
        if (loadingString == null) return;

        progressDialog.setMessage(loadingString);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnDismissListener(new ImageBrowserLoadingDismissListener(this));
    }

    GestureDetector.SimpleOnGestureListener gestureListener = new ImageFlingListener(this);
    private GestureDetector gestureDetector = null;

    /**
     * The event always goes to the view tree first, so zoom and pan keep working. The fling
     * detector sees it only while photoView reports being at its left or right edge. The event is
     * always reported as consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        super.dispatchTouchEvent(event);

        if (photoView.isAtLeftEdge() || photoView.isAtRightEdge()) gestureDetector.onTouchEvent(event);

        return true;
    }


    /** Overridden Classes **/
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Refills the existing metrics object and rebuilds both animations, since a rotation
        // changes the width they slide across.
        super.onConfigurationChanged(newConfig);

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        createAnimations();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Static flag; set before anything else so it is true even if initData fails and the
        // activity finishes.
        active = true;

        // Must come before initData and setContentView, which follow.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        if (!initData())
        {
            finish();
            return;
        }

        // The image view is the whole content, so there is no layout file here.
        setContentView(photoView);

        final Drawable imgDrawable = getResources().getDrawable(R.drawable.bkcolor);
        getWindow().setBackgroundDrawable(imgDrawable);

        // From here on, the data source can deliver messages for this screen through loadHandler.
        dataSource.setBrowserHandler(this.loadHandler);

        // Looked up only after setContentView, since findViewById needs the content in place.
        titleProgress = (ProgressBar) findViewById(R.id.title_progress);
        setTitleProgressVisible(false);

        final Intent intent = getIntent();

        // The launching intent must carry a "path" extra, or this line fails on null.
        loadImage(intent.getExtras().getString("path"), readExifRotation(intent.getExtras().getString("path")));
        started = true;
    }

    /**
     * For each id this runs once, on its first showDialog. Later shows reuse the dialog and only
     * go through onPrepareDialog.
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

                // Kept in the static field so dismissDialogs and onPrepareDialog can reach it.
                alertDialog = new AlertDialog.Builder(ImageBrowser.this).setTitle(ProductConfig.applyProductName(getString(R.string.app_name))).create();
                alertDialog.setView(progressView);
                alertDialog.setCancelable(true);
                alertDialog.setOnDismissListener(new ImageBrowserDownloadDismissListener(this));

                return alertDialog;
            }

        case 10:
            {
                return new AlertDialog.Builder(ImageBrowser.this).setMessage(R.string.file_not_on_server).setPositiveButton(R.string.ok, new ImageBrowserFinishListener(this)).setOnCancelListener(new ImageBrowserCancelListener(this)).create();
            }
        }

        return null;
    }

    /**
     * Clears the static flag before the image is released and the activity is torn down.
     */
    @Override
    public void onDestroy()
    {
        active = false;
        photoView.recycleImage();

        super.onDestroy();
    }

    /**
     * Runs before every showing of dialog 2: it swaps the title set at creation for the download
     * title and resets the bar and text to 0 out of 100.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id)
        {
        case 2:
            {
                if (alertDialog != null) alertDialog.setTitle(R.string.download_progress);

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
}
