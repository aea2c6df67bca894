/*
 * Drives an Android login screen that walks a chain of asynchronous server calls: a captcha check,
 * an optional per-user host lookup, a session token request, an OTP status check, optional OTP
 * send and verify, user info and device registration, and finally saving credentials and opening
 * the main tab. Each step is started through Main.syncManager, and its answer comes back as a
 * Message to LoginHandler, which forwards it to handleServerMessage. That method picks the next
 * request or ends the chain with a toast or dialog. Form fields and request ids live on the
 * activity so they survive view re-inflation on rotation.
 */
package com.evlalix.sync.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlalix.sync.R;
import com.evlalix.sync.api.ApiConstants;
import com.evlalix.sync.api.JsonParser;
import com.evlalix.sync.task.TaskResult;
import com.evlalix.sync.util.DeviceIdentifier;
import com.evlalix.sync.util.LocaleMapper;
import com.evlalix.sync.util.NetworkHelper;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ProductConfig;
import com.evlalix.sync.util.ValueUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class Login extends Activity {

    public static boolean firstLaunch = true;

    TextView addressView;
    TextView loginAddressView;
    EditText serverInput;

    TextView forgetPasswordView;
    EditText usernameInput;
    EditText passwordInput;
    EditText captchaInput;
    ImageView captchaImage;
    ImageView captchaRefresh;
    CheckBox rememberMe;
    Button okButton;
    Button cancelButton;
    Button verifyOtpButton;
    EditText otpInput;
    View loginContainer;
    View otpContainer;
    String otpCode = "";
    String username = "";
    String password = "";
    boolean rememberChecked = true;
    String captchaId = "";
    String captchaValue = "";
    /**
     * Decides whether the credential form or the OTP form is visible; it is set only once an OTP
     * send succeeds.
     */
    private boolean otpSent = false;
    /**
     * Set by showLoadingDialog and cleared by dismissProgress once a dismiss call returns
     * normally.
     */
    private ProgressDialog progressDialog;

    private NetworkHelper connectivity = null;
    /**
     * Code that ties requestPermissions to the matching onRequestPermissionsResult call.
     */
    private final int PERMISSION_REQUEST = 50;
    private String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    Bitmap captchaBitmap;
    private boolean permissionsGranted = false;
    private ArrayList<Uri> pendingUris = new ArrayList<>();
    View.OnClickListener clickListener = new LoginActionListener(this);

    /**
     * Handed to syncManager calls and set as its progress handler in onCreate, so server results
     * come back here.
     */
    private LoginHandler handler = new LoginHandler(this);

    /**
     * Filled from the auth key and registration responses and written to PrefsStore as they
     * arrive. serverRequestId tags the host lookup so case 1 can recognise its own result.
     */
    private String userId = null, accountId = null, rlicenseStatus = null, rbizType = null, expireDate = null, serviceId = null, serverRequestId = null;
    /**
     * Ids returned when the session token and captcha checks are sent; handleServerMessage matches
     * result names against them to decide when the form is reset.
     */
    private String loginRequestId, captchaRequestId;
    /**
     * Set in onDestroy so late handler messages do not open dialogs on a torn-down activity.
     */
    private boolean destroyed;
    private static final String TAG = "SafeSync.UI.Login";

    /**
     * Maps server return codes to message resources, or -1 for codes it does not know. Callers
     * pass the result on as messageDesc, and only positive values produce a toast, so an unmapped
     * code such as 12345 shows nothing. 95000505, by contrast, gives invalid_account_or_password.
     */
    public static int errorMessageRes(int errorCode){
        if (errorCode == 95000518
                || errorCode == 95000519
                || errorCode == 95000606) {
            return R.string.server_eol_desc;
        } else if (errorCode == 95000521
                || errorCode == 95000602){
            return R.string.use_other_account;
        } else if (errorCode == 95000505
                || errorCode == 95000506
                || errorCode == 98000004){
            return R.string.invalid_account_or_password;
        } else if (errorCode == 95000507
                || errorCode == 95000601
                || errorCode == 98000001
                || errorCode == 98000006
                || errorCode == 98000007) {
            return R.string.net_error;
        }
        return -1;
    }

    /**
     * Asks for both permissions together if either one is missing; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void checkPermissions() {
        ValueUtils.log.debug(TAG, "checkBoxePermissions");
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED){
            ValueUtils.log.debug(TAG,"all permission granted");
        } else {
            ValueUtils.log.debug(TAG,"permissions are not granted");
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST) {
            getAppUid();
            for (int i = 0; i < permissions.length; i++) {
                ValueUtils.log.debug(TAG, "permission: " + permissions[i] + ", result: " + grantResults[i]);
            }
            // Only an answer that covers every requested permission is judged. If the lengths
            // differ, permissionsGranted keeps its earlier value, which starts as false.
            if (grantResults.length == permissions.length) {
                int i = 0;
                // Counts leading granted results. For [GRANTED, DENIED] the loop stops at i = 1,
                // which differs from the length 2, so the flag becomes false.
                for (i=0; i<grantResults.length && grantResults[i]== PackageManager.PERMISSION_GRANTED; i++) {
                }
                permissionsGranted = i == permissions.length;
            }
            // Closes the login screen unless every requested permission was granted.
            if (!permissionsGranted) {
                finish();
            }
        }
    }

    /**
     * Substitutes the product name first, then URL placeholders, in the resource text before
     * showing it.
     */
    void showToast(int messageDesc, int duration){
        Toast.makeText(getApplicationContext(),
                ProductConfig.applyUrlPlaceholders(ProductConfig.applyProductName(getString(messageDesc))),
                duration).show();
    }

    /**
     * Central state machine for every server result. Cases that start the next request leave
     * dismissProgress false, so the loading dialog stays up across the whole chain. Cases that end
     * the chain set it true and may pick a toast resource in messageDesc. The trailing block
     * resets the captcha whenever a tracked login or captcha request has answered.
     */
    private void handleServerMessage(Message msg){
        ValueUtils.log.debug(TAG,"receive msg:"+msg.what);
        boolean dismissProgress = false;
        int messageDesc = -1;
        switch (msg.what){
            // Host lookup result. A new host rebuilds baseUrl from defaultScheme and is persisted.
            // The session token request is sent even when the result does not match or the host is
            // null.
            case 1: {
                TaskResult res = (TaskResult)msg.obj;
                if(res!=null && res.getName() == serverRequestId){
                    String host = (String)res.getResultObject();
                    ValueUtils.log.info(TAG, "server address:" + host);
                    if(host!=null){
                        ApiConstants.host = host;
                        ApiConstants.baseUrl = ApiConstants.defaultScheme + ApiConstants.host;
                        ApiConstants.refreshUrls();
                        PrefsStore.setServerAddress(ApiConstants.host);
                    }
                }
                loginRequestId = Main.syncManager.requestSessionToken(username, password);
            } break;
            // Session token obtained; the next step asks the server for OTP status with the same
            // credentials.
            case 2: {
                ValueUtils.log.debug(TAG, "login sucessfully:" + ApiConstants.baseUrl);
                sendLoginRequest();
            } break;
            // Only logs the per-user URL response and ends the chain.
            case 1001: {
                TaskResult res = (TaskResult)msg.obj;
                JsonParser.UrlsForUserResponse resp = (JsonParser.UrlsForUserResponse)res.getResultObject();
                ValueUtils.log.info(TAG, resp.toString());
                dismissProgress = true;
            } break;
            // Final success. An optional host from the result replaces the stored one, then
            // credentials are saved and the main tab opens. AlarmScheduler is started and the
            // progress dialog closed.
            case 68: {
                TaskResult res = (TaskResult)msg.obj;
                if (res != null) {
                    String host = (String)res.getResultObject();
                    ValueUtils.log.info(TAG, "host address: " + host);
                    ApiConstants.host = host;
                    ApiConstants.refreshUrls();
                    PrefsStore.setServerAddress(host);
                }
                saveLoginPreferences();
                openMainTab(PrefsStore.getUserHome());
                AlarmScheduler.scheduleLicenseCheck(this, true);
                dismissProgress = true;
            } break;
            // These OTP failure codes only pick a toast; the OTP form stays as it is.
            case 71:
            case 72: {
                dismissProgress = true;
                messageDesc = R.string.otp_is_error;
            } break;
            case 70: {
                dismissProgress = true;
                messageDesc = R.string.otp_expired;
            } break;
            // The server's own message text is formatted into a resource chosen by code: 76 keeps
            // otp_request_failed, 77 gives otp_verify_failed and 90 gives
            // otp_check_function_failed.
            case 76:
            case 77:
            case 90: {
                dismissProgress = true;
                TaskResult res = (TaskResult)msg.obj;
                String message = res.getMessage();
                int errorMsgId = R.string.otp_request_failed;
                if (msg.what == 77) {
                    errorMsgId = R.string.otp_verify_failed;
                } else if (msg.what == 90) {
                    errorMsgId = R.string.otp_check_function_failed;
                }
                message = String.format(getString(errorMsgId), message);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            } break;
            // Offers a dialog whose positive button is handled by AccountNoMobileListener. It is
            // skipped once the activity is destroyed.
            case 73: {
                dismissProgress = true;
                if (!destroyed) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.account_no_mobile)
                            .setPositiveButton(R.string.access_web_msg, new AccountNoMobileListener(this))
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
            } break;
            // OTP sent, so the credential form is swapped for the OTP form.
            case 80: {
                dismissProgress = true;
                otpSent = true;
                updateOtpVisibility();
                messageDesc = R.string.otp_send_success;
            } break;
            case 44:
            case 46: {
                dismissProgress = true;
                messageDesc = R.string.invalid_account_or_password;
            } break;
            case 43: {
                dismissProgress = true;
            } break;
            case 10003: {
                dismissProgress = true;
                messageDesc = R.string.ssl_error;
            } break;
            case 18:
            case 63:
            case 65:
            case 69:
            case 74:
            case 10001:
            case 10002:
            case 10032: {
                dismissProgress = true;
                messageDesc = R.string.net_error;
            } break;
            // AuthKeyResponse. A zero return code stores the auth key and account id and continues
            // to device registration. Any other code ends the chain with the mapped message, if
            // there is one.
            case 62: {
                TaskResult res = (TaskResult)msg.obj;
                JsonParser.AuthKeyResponse resp = (JsonParser.AuthKeyResponse)res.getResultObject();
                int errorCode = resp.returnCode;
                if (errorCode == 0){
                    userId = resp.authKey;
                    accountId = resp.accountId;
                    PrefsStore.setAuthKey(userId);
                    PrefsStore.setAccountId(accountId);
                    sendDeviceInfo();
                } else {
                    dismissProgress = true;
                    messageDesc = errorMessageRes(errorCode);
                }
            } break;
            case 201: {
                dismissProgress = true;
                showAccountNotActivated();
            } break;
            // Registration response. On success the license fields are persisted and requestLogin
            // is issued again; on failure the chain ends with the mapped message.
            case 64: {
                TaskResult res = (TaskResult)msg.obj;
                JsonParser.RegisterWithExistAccountResponse resp = (JsonParser.RegisterWithExistAccountResponse)res.getResultObject();
                int errorCode = resp.returnCode;
                if (errorCode == 0){
                    rlicenseStatus = resp.licenseStatus;
                    rbizType = resp.bizType;
                    expireDate = resp.expireDate;
                    serviceId = resp.serviceId;
                    PrefsStore.setServiceId(serviceId);
                    PrefsStore.setBizType(rbizType);
                    PrefsStore.setLicenseStatus(rlicenseStatus);
                    PrefsStore.setExpireDate(expireDate);
                    requestLogin();
                } else {
                    dismissProgress = true;
                    messageDesc = errorMessageRes(errorCode);
                }
            } break;
            case 10018: {
                dismissProgress = true;
                // Picks between two variants of the expired-account message depending on
                // carrierEdition.
                if (ProductConfig.carrierEdition) {
                    messageDesc = R.string.account_expired_no_link;
                } else {
                    messageDesc = R.string.account_expired;
                }
            } break;
            // These codes continue the chain by requesting user info, with results routed back to
            // this handler.
            case 81:
            case 92:
            case 93: {
                Main.syncManager.requestUserInfo(handler);
            } break;
            // Continues by asking the server to send an OTP.
            case 91: {
                sendOtpRequest();
            } break;
            case 78:
            case 203: {
                dismissProgress = true;
                messageDesc = R.string.server_unavailable;
            } break;
            case 10019:
            case 10021: {
                dismissProgress = true;
                messageDesc = R.string.err_server_not_accessible;
            } break;
            case 88003: {
                dismissProgress = true;
                messageDesc = R.string.captcha_is_error;
                ValueUtils.log.debug(TAG, "MSG_CAPTCHA_VERIFY_FAILED " );
            } break;
            // Captcha image arrived. It is kept in captchaBitmap so initViews can show it again
            // after re-inflation.
            case 88005: {
                dismissProgress = true;
                captchaBitmap = (Bitmap)((TaskResult)msg.obj).getResultObject();
                captchaImage.setImageBitmap(captchaBitmap);
            } break;
            // A new captcha id arrived and its image is requested next; the id is kept for the
            // later verify call.
            case 88004:{
                dismissProgress = true;
                captchaId = (String)((TaskResult)msg.obj).getResultObject();
                loadCaptchaImage(captchaId);
            } break;
            // Captcha accepted; the credential login now begins.
            case 88006:{
                loginWithCredentials(username, password);
            } break;
            // Any code not listed ends the chain, so an unexpected result never leaves the loading
            // dialog open.
            default: {
                dismissProgress = true;
            } break;
        }

        if (dismissProgress) {
            dismissProgress();
        }

        // Resource ids are positive, so -1 from errorMessageRes or the initial value means no
        // toast.
        if (messageDesc > 0) {
            showToast(messageDesc, Toast.LENGTH_LONG);
        }

        // reset the form once a tracked login or captcha request has answered
        if (msg != null && msg.obj != null && msg.obj instanceof TaskResult) {
            TaskResult taskResult = (TaskResult) msg.obj;
            // A result named with loginRequestId resets the captcha unless it is the success code
            // 2. A result named with captchaRequestId resets it unless it is the acceptance code
            // 88006. So failed logins and rejected captchas always get a fresh captcha.
            boolean match = taskResult.getName() == loginRequestId && (msg.what != 2)
                    || (taskResult.getName() == captchaRequestId && msg.what != 88006);
            if (match) {
                resetLoginForm();
            }
        }
    }

    private void loadCaptchaImage(String captchaId){
        Main.syncManager.requestCaptchaImage(captchaId);
    }

    /**
     * The parameters are not read; both branches use the username and password fields.
     * carrierEdition selects the handler-based request, otherwise the host lookup or session token
     * path runs.
     */
    private void loginWithCredentials(String username, String password) {
        if (ProductConfig.carrierEdition) {
            requestLoginAsync();
        } else {
            requestLogin();
        }
    }

    /**
     * Only a showing dialog is dismissed. If dismiss throws, the exception is dropped and the
     * field keeps its reference.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Sets Main's refresh flags for the list view, forwards any extras this activity was started
     * with, and adds the home directory under "dir". finish removes the login screen from the back
     * stack.
     */
    private void openMainTab(String userHome) {
        Main.refreshList = true;
        Main.refreshFolder = false;
        Intent intent = new Intent(getApplicationContext(), MainTab.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("dir", userHome);
        startActivity(intent);
        finish();
    }

    /**
     * The returned id is kept so the reset check in handleServerMessage can recognise this
     * verification's result.
     */
    final void verifyCaptcha(String captchaId, String code) {
        captchaRequestId = Main.syncManager.verifyCaptcha(captchaId,code);
    }

    final void requestCaptcha(){
        Main.syncManager.requestCaptchaId();
    }

    private String getServerUrl(){
        return ApiConstants.baseUrl;
    }

    /**
     * Looks up the uid of the literal package name and returns -1 when that package is not
     * installed.
     */
    private int getAppUid() {
        int uid = -1;
        try {
            PackageManager packageManager = getPackageManager();
            String packageName = "com.evlalix.sync";
            int flags = PackageManager.GET_META_DATA;
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, flags);
            uid = applicationInfo.uid;
            ValueUtils.log.debug(TAG, "uid:" + applicationInfo.uid);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            ValueUtils.log.debug(TAG, "getUid error: " + e.getMessage());
        }
        return uid;
    }

    /**
     * Credentials are URL-encoded as UTF-8 before the OTP status request. The encoding exception
     * path shows a toast and returns false.
     */
    private boolean sendLoginRequest(){
        try {
            Main.syncManager.requestOtpStatus(URLEncoder.encode(username,"utf-8"), URLEncoder.encode(password,"utf-8"));
            return true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            showToast(R.string.otp_unsupported_encoding, Toast.LENGTH_LONG);
            return false;
        }
    }

    /**
     * Builds a language tag such as "en-US" from the default locale and sends it with the hashed
     * device id and model name. The account and auth ids come from the preceding AuthKeyResponse.
     */
    private void sendDeviceInfo(){
        String language = Locale.getDefault().getLanguage()+"-"+Locale.getDefault().getCountry();
        String deviceId = DeviceIdentifier.getHashedDeviceId(this);
        String deviceName = Build.MODEL;
        if(deviceName!=null) {
            try {
                // Decodes the model name's UTF-8 bytes back into a String.
                deviceName = new String(deviceName.getBytes("UTF-8"),"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        Main.syncManager.requestSixParams(accountId, userId, deviceId, language, deviceName,handler);
    }


    /**
     * Requests a new captcha and empties the typed code, so an old code is never sent with the new
     * captcha.
     */
    private void resetLoginForm(){
        requestCaptcha();
        if(captchaInput != null)
            captchaInput.setText("");
    }

    /**
     * While set, typed captcha text is copied before re-inflation on a configuration change.
     */
    private static boolean keepCaptcha = true;

    /**
     * The activity handles the change itself, so the layout is inflated again here. Every typed
     * value is copied into fields first, because initViews replaces all widgets and fills them
     * from those fields.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        //save input data from input boxes when rotating the screen
        username = usernameInput.getText().toString();
        password = passwordInput.getText().toString();
        rememberChecked = rememberMe.isChecked();
        otpCode = otpInput.getText().toString();
        if(keepCaptcha) {
            captchaValue = captchaInput.getText().toString();
        }

        initViews();
    }

    /**
     * Same encoding and failure handling as sendLoginRequest, but asks the server to send an OTP.
     */
    private boolean sendOtpRequest() {
        try {
            Main.syncManager.sendOtp(URLEncoder.encode(username, "utf-8"), URLEncoder.encode(password, "utf-8"));
            return true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            showToast(R.string.otp_unsupported_encoding, Toast.LENGTH_LONG);
            return false;
        }
    }

    final void parseServerAddress(){
        if(serverInput!=null){
            String address = serverInput.getText().toString().replaceAll("\\s","");;
            if(address!=null && address.length() > 0){
                if(address.indexOf("//")>0)
                    ApiConstants.defaultScheme = address.substring(0, address.indexOf("//") + 2);
                int pos = address.indexOf("//");
                ApiConstants.host = address.substring( pos > 0 ? pos + 2 : 0);
                ApiConstants.baseUrl = ApiConstants.defaultScheme + ApiConstants.host;
                ApiConstants.refreshUrls();
                PrefsStore.setProtocol(ApiConstants.defaultScheme);
                PrefsStore.setServerAddress(ApiConstants.host);
            }
        }
    }

    private void showAccountNotActivated() {
        new AlertDialog.Builder(this).setMessage(
                ProductConfig.applyUrlPlaceholders(ProductConfig.applyProductName(getString(R.string.account_not_activated))))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * The dialog can be cancelled with back but not by touching outside; cancelling is handled by
     * LoginProgressCancelListener.
     */
    final void showLoadingDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new LoginProgressCancelListener(this));
        progressDialog.show();
    }

    /**
     * With hostForUser, the chain starts by looking up the user's host; case 1 then sends the
     * session token request. Otherwise the token is requested directly.
     */
    private void requestLogin(){
        if (ProductConfig.hostForUser) {
            serverRequestId = Main.syncManager.requestHostForUser(username, ApiConstants.appName, handler);
        } else {
            loginRequestId = Main.syncManager.requestSessionToken(username,password);
        }
    }

    /**
     * Sends the credentials with this handler as the result target.
     */
    private void requestLoginAsync(){
        Main.syncManager.requestWithHandler(username,password,handler);
    }

    /**
     * PrefsStore must be initialised before any preference read below. Setting the progress
     * handler before the captcha request ensures its result reaches this activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ValueUtils.log.debug(TAG, "Login onCreate");

        PrefsStore.init(this);
        connectivity = new NetworkHelper(this);

        // if remember me is unchecked, clear the saved account info
        if (!PrefsStore.isRememberMe()) {
            // With remember-me off, stored account info is wiped before the username is read, so
            // the field starts empty.
            PrefsStore.clearAccount();
        }

        username = PrefsStore.getAccount();
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        initViews();
        Main.syncManager.setProgressHandler(handler);
        checkPermissions();
        requestCaptcha();
    }

    /**
     * Id 100 builds the forgotten-password dialog, whose link text is formatted with the mapped
     * locale string and accepts link clicks. Id 101 is the notice that updateViewState shows when
     * no network is available. Other ids give null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater factory = getLayoutInflater();
        AlertDialog.Builder builder;

        switch (id) {
            case 100: {
                View forgetPasswordView = factory.inflate(R.layout.forget_password, null);
                TextView tv = (TextView) forgetPasswordView.findViewById(R.id.link);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                String strLanguage = getResources().getConfiguration().locale.toString();
                strLanguage = LocaleMapper.mapLocale(strLanguage);
                tv.setText(Html.fromHtml(String.format(ProductConfig.applyUrlPlaceholders(getString(R.string.forget_password_link)), strLanguage)));
                builder = new AlertDialog.Builder(this)
                        .setView(forgetPasswordView)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, null);
                break;
            }
            case 101: {
                builder = new AlertDialog.Builder(this)
                        .setMessage(ProductConfig.applyProductName(getString(R.string.offline_ask)))
                        .setCancelable(true)
                        .setNeutralButton(R.string.ok, null);
                break;
            }
            default:
                return null;
        }

        return builder.create();
    }

    private CountDownTimer countDownTimer;

    /**
     * Marks the activity destroyed so pending handler messages skip dialogs, and stops any running
     * countdown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.login_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Opens the About, Help or settings screen. Unknown items are consumed without action.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.menu_about:
                intent = new Intent(getApplicationContext(), About.class);
                break;
            case R.id.menu_help:
                intent = new Intent(getApplicationContext(), Help.class);
                break;
            case R.id.menu_setting:
                intent = new Intent(getApplicationContext(), PreferenceSetting.class);
                break;
            default:
                return true;
        }

        startActivity(intent);

        return true;
    }

    /**
     * Back opens the Welcome screen unless it is already running, then the default handling still
     * runs.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!Welcome.running) {
                openWelcome();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    final void openWelcome() {
        Intent intent = new Intent(getApplicationContext(), Welcome.class);
        startActivity(intent);
        finish();
    }

    /**
     * Exactly one of the two containers is visible, chosen by otpSent.
     */
    private void updateOtpVisibility() {
        loginContainer.setVisibility(otpSent ? View.GONE : View.VISIBLE);
        otpContainer.setVisibility(otpSent ? View.VISIBLE : View.GONE);
    }

    private void updateViewState(){
        String iso = Locale.getDefault().getLanguage()+"-"+Locale.getDefault().getCountry();
        // The forgotten-password link shows only when the feature is on, the product name differs
        // from the default title and the locale is not ja-JP.
        if(ProductConfig.showForgetPassword &&
                !ProductConfig.productName.equals(ProductConfig.defaultTitle) &&
                !iso.equalsIgnoreCase("ja-JP"))
            forgetPasswordView.setVisibility(View.VISIBLE);
        else
            forgetPasswordView.setVisibility(View.GONE);

        // With no network and the wifi-only preference set, login is disabled and dialog 101 is
        // shown. This runs from both initViews and onResume.
        if (!connectivity.isNetworkAvailable() && PrefsStore.isWifiOnly()) {
            okButton.setEnabled(false);
            showDialog(101);
        } else {
            okButton.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViewState();
    }

    /**
     * URL-encodes username, password and the typed OTP code; on an encoding failure it shows a
     * toast and returns false.
     */
    final boolean verifyOtp() {
        try {
            Main.syncManager.verifyOtp(URLEncoder.encode(username, "utf-8"), URLEncoder.encode(password, "utf-8"), URLEncoder.encode(otpCode, "utf-8"));
            return true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            showToast(R.string.otp_unsupported_encoding, Toast.LENGTH_LONG);
            return false;
        }
    }

    /**
     * Inflates the layout and rebinds every widget field, so all view references are stale until
     * it runs again. Saved field values are then written back into the widgets.
     */
    private void initViews() {
        setContentView(R.layout.login);

        loginContainer = findViewById(R.id.login_container);
        otpContainer = findViewById(R.id.otp_container);
        usernameInput = (EditText)findViewById(R.id.username);
        passwordInput = (EditText)findViewById(R.id.password);
        otpInput = (EditText)findViewById(R.id.otp_code);
        addressView = (TextView) findViewById(R.id.tv_address);
        loginAddressView = (TextView) findViewById(R.id.tv_loginAddress);
        serverInput = (EditText)findViewById(R.id.server);
        // Shows the current base URL, so the edited address starts from the active server.
        serverInput.setText(getServerUrl());
        ValueUtils.identity(username);
        usernameInput.setText(username);
        passwordInput.setText(password);
        otpInput.setText(otpCode);

        int visibility;
        captchaInput = (EditText)findViewById(R.id.captcha_code);
        captchaInput.setText(captchaValue);
        captchaImage = (ImageView)findViewById(R.id.captcha_image);
        // Reuses a captcha image already downloaded, so re-inflation needs no new request.
        if(captchaBitmap!=null){
            captchaImage.setImageBitmap(captchaBitmap);
        }

        captchaRefresh = (ImageView)findViewById(R.id.captcha_refresh);
        captchaRefresh.setOnClickListener(new LoginRefreshListener(this));

        View logo = findViewById(R.id.logo);
        if(logo!=null){
            if(ProductConfig.productName.equals(ProductConfig.defaultTitle)){
                logo.setVisibility(View.VISIBLE);
            } else {
                logo.setVisibility(View.INVISIBLE);
            }

        }
        // The server address label and field share one visibility, set by canSetServerAddress.
        if(ProductConfig.canSetServerAddress){
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        addressView.setVisibility(visibility);
        serverInput.setVisibility(visibility);

        if(ProductConfig.productName.equals(ProductConfig.defaultTitle)){
            loginAddressView.setText(R.string.label_login_address);
        }

        verifyOtpButton = (Button)findViewById(R.id.verify_otp);
        okButton = (Button)findViewById(R.id.ok);
        cancelButton = (Button)findViewById(R.id.cancel);

        verifyOtpButton.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        rememberMe = (CheckBox)findViewById(R.id.rememberme);
        forgetPasswordView = (TextView)findViewById(R.id.forget_password);

        // Restores remember-me from the field, which defaults to checked.
        rememberMe.setChecked(rememberChecked);

        forgetPasswordView.setOnClickListener(new LoginDialogListener(this));
        // Button state and the OTP container are recomputed for the freshly inflated views.
        updateViewState();
        updateOtpVisibility();
    }

    /**
     * Persists the remember-me choice, account and password, and marks the session logged in both
     * in preferences and in Main.
     */
    private void saveLoginPreferences() {
        PrefsStore.setRememberMe(rememberChecked);
        PrefsStore.setAccount(username);
        PrefsStore.setPassword(password);
        PrefsStore.setLoggedIn(true);
        Main.sessionLoggedIn = true;
    }

    /**
     * Static, holding the activity through a WeakReference, so queued messages do not keep a
     * finished login screen alive. Messages that arrive after the activity is collected are
     * dropped.
     */
    private static class LoginHandler extends Handler {
        WeakReference<Login> loginRef;

        LoginHandler(Login login) {
            this.loginRef = new WeakReference<Login>(login);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Login login = loginRef.get();
            if (login != null) {
                login.handleServerMessage(msg);
            }
        }
    }
}
