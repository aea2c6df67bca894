/*
 * Wraps the HTTP calls of a sync and account service in one object. It builds requests as JSON
 * bodies, form posts or GET URLs with encoded query values, runs them through HttpManager, and
 * turns status codes and JSON status/code fields into JobException codes or return values.
 * Cancellation is cooperative and keyed by requestId: each network method checks the static
 * RequestRegistry before and after the blocking call, and the streaming loops poll it while they
 * run. postApi is the common path for text responses, fetchBitmap is its image counterpart, and
 * downloadFile and putFile stream files and report progress through Android Handlers.
 */
package com.evlalix.sync.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evlalix.sync.task.DataManager;
import com.evlalix.sync.task.JobException;
import com.evlalix.sync.task.TaskResult;
import com.evlalix.sync.ui.VersionInfo;
import com.evlalix.sync.util.HttpManager;
import com.evlalix.sync.util.ProductConfig;
import com.evlalix.sync.util.ProgressFileBody;
import com.evlalix.sync.util.ValueUtils;
import com.evlalix.sync.util.ValueUtils.LabelHolder;
import com.evlalix.sync.util.ValueUtils.SafeLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance. The only per-instance state is the Context, which must be
 * set before getToken is called. The registry, tag and handlers are static, so every caller shares
 * them.
 */
public class HumyoApi {

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static HumyoApi instance;
    /**
     * Shared by all callers. isCancelled reports an id that is not in this map as cancelled, so a
     * requestId must be registered with putRequest before any network method here is called.
     * Otherwise the first checkCancelled throws.
     */
    private static RequestRegistry requests = new RequestRegistry();
    private static String TAG = "SafeSync.HumyoApi";
    /**
     * Static, but written through the instance setter setProgressHandler, so the last value set
     * applies to every user of the class.
     */
    public static Handler progressHandler = null;
    public static Handler uiHandler = null;
    /**
     * Null until setContext is called. getToken dereferences it to get the TelephonyManager, so it
     * must be set first.
     */
    private Context context;

    private HumyoApi() {
    }

    /**
     * Decodes the stream as text with the platform default charset, because InputStreamReader is
     * built without one. It reads in 8192-char chunks and checks for cancellation between chunks.
     * The stream is always closed. The method returns null instead of text whenever the request is
     * cancelled, including when the cancel arrives after the last chunk. postApi relies on that
     * null to detect cancellation.
     */
    private String readStream(InputStream inputStream, String requestId)
            throws IOException {
        StringBuilder stringBuilder = new StringBuilder(40960);
        char[] charBuf = new char[8192];
        BufferedReader br;
        try {
            br = new BufferedReader(new InputStreamReader(inputStream));
            for (int n; (n = br.read(charBuf)) != -1; ) {
                // Breaking here leaves partial text in the builder. The check after the loop makes
                // sure that partial text is never returned.
                if (requests.isCancelled(requestId))
                    break;
                stringBuilder.append(charBuf, 0, n);
            }
        } catch (IOException e) {
            // Rethrown unchanged, so the caller sees the original read failure while the finally
            // block still closes the stream.
            throw e;
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
                ignored.printStackTrace();
            }
        }
        // Checked again after the loop, so a cancel that lands after the final read still yields
        // null rather than a complete-looking body.
        if (requests.isCancelled(requestId))
            return null;
        return stringBuilder.toString();
    }

    /**
     * Maps 401 and 403 to 51 and 402 to 10018. Every other code passes through untouched, and the
     * caller decides whether it counts as success.
     */
    public static void checkStatusCode(int statusCode) throws JobException {
        if ((HttpStatus.SC_UNAUTHORIZED == statusCode)
                || (HttpStatus.SC_FORBIDDEN == statusCode)) {
            throw new JobException(51);
        }
        if (statusCode == HttpStatus.SC_PAYMENT_REQUIRED) {
            throw new JobException(10018);
        }
    }

    /**
     * The caller picks errType so that cancellation surfaces with a code that fits the context: 52
     * for general API calls, 14 for uploads and 8 for downloads.
     */
    public static void checkCancelled(String requestId, int errType)
            throws JobException {
        if (requests.isCancelled(requestId))
            throw new JobException(errType);
    }

    /**
     * A null response from HttpManager becomes 53, so the code after this check can read the
     * status line without its own null check.
     */
    private static void checkResponse(String requestId, HttpResponse response)
            throws JobException {
        if (response == null) {
            SafeLog.error(TAG, requestId + " response is null!!!!!!");
            throw new JobException(53);
        }
    }

    /**
     * Synchronized so that two threads making the first call at the same time still end up with a
     * single instance.
     */
    public static synchronized HumyoApi getInstance() {
        if (null == instance) {
            instance = new HumyoApi();
        }
        return instance;
    }

    //throw specific exception of LoginError by the error code String from the response
    private void throwMappedError(String code, int commonErrorCode) throws JobException {
        // Matches the server code against the LoginError names, ignoring case. A matching entry
        // whose code is 75 is replaced by the caller's commonErrorCode. For example, with
        // commonErrorCode 90 such an entry throws 90 along with the text. A code that matches no
        // entry, including null, also throws commonErrorCode. The method never returns normally.
        for (ApiConstants.LoginError entry : ApiConstants.LoginError.values()) {
            if (entry.toString().equalsIgnoreCase(code)) {
                int errorCode = entry.code != 75 ? entry.code
                        : commonErrorCode;
                throw new JobException(errorCode, code);
            }
        }
        throw new JobException(commonErrorCode, code);
    }

    /**
     * Runs an authenticated call, so 401, 402 and 403 still throw from checkStatusCode inside
     * postApi. Any other non-200 status returns 93 instead of throwing. After parsing, an empty
     * code throws 90, and a non-OK status throws through throwMappedError with a default of 90.
     * With status OK, a code of exactly "1" returns 91 and any other code returns 92.
     */
    public int checkOtpStatus(HttpUriRequest httpUriRequest, String requestId)
            throws JobException, IOException {
        ApiResponse response = postApi(httpUriRequest, requestId, true);
        int statusCode = response.statusCode;
        if (statusCode != HttpStatus.SC_OK) {
            SafeLog.error(TAG, "hasOTP otp error! " + statusCode);
            return 93;
        }
        JsonParser.PostApiResponse jsonResponse;
        try {
            jsonResponse = JsonParser.parseCodeStatusResponse(response.content);
        } catch (JSONException e) {
            SafeLog.error(TAG, "JSONException while retrieving content from " + response.content, e);
            throw new JobException(74);
        }
        String status = jsonResponse.getStatus();
        String code = jsonResponse.getCode();
        SafeLog.debug(TAG, "hasOTP status " + status + " code " + code);
        if (TextUtils.isEmpty(code)) {
            throw new JobException(90, code);
        }
        if (!"OK".equalsIgnoreCase(status)) {
            // throwMappedError always throws, so the code below runs only when status is OK.
            throwMappedError(code, 90);
        }
        if ("1".equals(code)) {
            return 91;
        } else {
            return 92;
        }
    }

    /**
     * Sends an authenticated HEAD request, made conditional by If-None-Match when an etag is
     * given. Any status other than 401, 402 or 403, such as a 304 for an unchanged etag, is
     * returned in FileHeaders instead of being treated as an error. Header names are matched
     * ignoring case. Headers that are missing leave the matching FileHeaders field unset.
     */
    public FileHeaders headFile(String etag, HttpHead httpget, String requestId) throws JobException, IOException {
        SafeLog.debug(TAG, "headFile for " + httpget.getURI() + " " + requestId);
        checkCancelled(requestId, 52);
        if (etag != null)
            httpget.addHeader("If-None-Match", etag);
        HttpResponse response = HttpManager.executeWithAuth(httpget, requestId);
        checkCancelled(requestId, 52);
        checkResponse(requestId, response);
        int statusCode = response.getStatusLine().getStatusCode();
        SafeLog.debug(TAG, statusCode + " head file ");
        checkStatusCode(statusCode);
        FileHeaders fileheaders = new FileHeaders();
        fileheaders.setStatusCode(statusCode);
        Header[] headers = response.getAllHeaders();
        for (Header header : headers) {
            String name = header.getName();
            if (name.equalsIgnoreCase("ETag")) {
                fileheaders.setEtag(header.getValue());
            } else if (name.equalsIgnoreCase("Last-Modified")) {
                fileheaders.setLastModified(header.getValue());
            } else if (name.equalsIgnoreCase("Content-Length")) {
                fileheaders.setFileLength(header.getValue());
            }
        }
        return fileheaders;
    }

    /**
     * Starts out with empty content and a status of 200 until postApi or fetchBitmap overwrites
     * them. Only fetchBitmap fills in bitmap.
     */
    public static class ApiResponse {
        public String content = "";
        public int statusCode = HttpStatus.SC_OK;
        public Bitmap bitmap;
    }

    /**
     * addHeader chooses between executeWithAuth and plain execute, and also decides whether
     * checkStatusCode runs. Unauthenticated calls therefore get 401 and 403 back as an ordinary
     * statusCode. Statuses other than 200 and 500 return at once with empty content. Bodies are
     * read for 200 and 500, so callers can parse the server's JSON error body on a 500. A missing
     * entity throws 54, and a cancel during the read throws 52.
     */
    public ApiResponse postApi(HttpUriRequest httpUriRequest, String requestId, boolean addHeader)
            throws JobException, IOException {
        SafeLog.debug(TAG, "postAPI for " + requestId);
        checkCancelled(requestId, 52);
        HttpResponse response;
        if (addHeader == true) {
            response = HttpManager.executeWithAuth(httpUriRequest, requestId);
        } else {
            response = HttpManager.execute(httpUriRequest);
        }
        checkCancelled(requestId, 52);
        checkResponse(requestId, response);
        ApiResponse apiResponse = new ApiResponse();
        int statusCode = response.getStatusLine().getStatusCode();
        if (addHeader == true) {
            checkStatusCode(statusCode);
        }
        apiResponse.statusCode = statusCode;
        // Only the status is reported here. For example, a 404 comes back with statusCode 404 and
        // content still "", and each caller turns that into its own error code.
        if ((statusCode != HttpStatus.SC_OK) && (statusCode != HttpStatus.SC_INTERNAL_SERVER_ERROR)) {
            // the query may carry credentials, so only the path is logged
            URI uri = httpUriRequest.getURI();
            SafeLog.error(TAG, "Post API error on " + statusCode + ": " + (uri == null ? null : uri.getPath()));
            return apiResponse;
        }
        HttpEntity entity = response.getEntity();
        String result = null;
        if (entity == null) {
            SafeLog.error(TAG, "2post API get empty eintity!!");
            throw new JobException(54);
        }
        result = readStream(entity.getContent(), requestId);
        SafeLog.debug(TAG, "post dir fetch end");
        if (result == null) {
            // readStream returns null only when the request is cancelled, so this normally throws
            // 52. The 54 below is reached only if the registry has stopped reporting the cancel in
            // the meantime.
            checkCancelled(requestId, 52);
            SafeLog.error(TAG, "1post API get empty eintity!!");
            throw new JobException(54);
        }
        apiResponse.content = result;
        return apiResponse;
    }

    /**
     * Posts {"GetAuthKeyRequest": {"Account": ..., <secondary label>: encryptPsw}} without the
     * auth header. Any non-200 status, including 500, becomes 63. Errors while parsing the JSON
     * propagate as JSONException.
     */
    public JsonParser.AuthKeyResponse getAuthKey(HttpPost httpPost, String account, String encryptPsw, String requestId)
            throws JSONException, IOException, JobException {
        final String MODULE = "GetAuthKeyRequest";
        JSONObject jsonRequest = new JSONObject();
        JSONObject authKeyRequest = new JSONObject();
        authKeyRequest.put("Account", account);
        // The key name comes from LabelHolder and is used as it is returned.
        authKeyRequest.put(LabelHolder.getSecondaryLabel(), encryptPsw);
        jsonRequest.put(MODULE, authKeyRequest);
        StringEntity entity = null;
        // The body is encoded explicitly as UTF-8, so non-ASCII account values are sent with a
        // known encoding.
        entity = new StringEntity(jsonRequest.toString(), "utf-8");
        httpPost.setEntity(entity);
        // With false here, checkStatusCode is skipped, so a 401 or 403 reaches the check below as
        // a plain non-200 and becomes 63.
        ApiResponse apiResponse = postApi(httpPost, requestId, false);
        if (HttpStatus.SC_OK != apiResponse.statusCode) {
            throw new JobException(63);
        }
        return JsonParser.parseGetAuthKeyResponse(apiResponse.content);
    }

    /**
     * Follows the same pattern as getAuthKey. The body is wrapped in GetLicenseRequest, and any
     * non-200 status becomes 67.
     */
    public JsonParser.GetLicenseResponse getLicense(HttpPost httpPost, String accountId, String authkey, String uniqueID, String requestId)
            throws JSONException, IOException, JobException {
        final String MODULE = "GetLicenseRequest";
        JSONObject jsonRequest = new JSONObject();
        JSONObject getLicenseRequest = new JSONObject();
        getLicenseRequest.put("AccountID", accountId);
        getLicenseRequest.put("AuthKey", authkey);
        // These fixed PID, VID and ServiceID values also appear in setLicense and
        // registerWithAccount, so any change must be made in all three places.
        getLicenseRequest.put("PID", "OB30");
        getLicenseRequest.put("VID", "USZ1024001");
        getLicenseRequest.put("ServiceID", "7079");
        getLicenseRequest.put("UniqueID", uniqueID);
        getLicenseRequest.put("APPVER", VersionInfo.getVersion());
        jsonRequest.put(MODULE, getLicenseRequest);
        StringEntity entity = null;
        entity = new StringEntity(jsonRequest.toString(), "utf-8");
        httpPost.setEntity(entity);
        ApiResponse apiResponse = postApi(httpPost, requestId, false);
        if (HttpStatus.SC_OK != apiResponse.statusCode) {
            throw new JobException(67);
        }
        return JsonParser.parseGetLicenseResponse(apiResponse.content);
    }

    /**
     * Same pattern, wrapped in RegisterWithExistAccountRequest. SN and SubscribeFlag are fixed
     * here rather than taken from the caller, and any non-200 status becomes 65.
     */
    public JsonParser.RegisterWithExistAccountResponse registerWithAccount(HttpPost httpPost, String account, String authKey, String uniqueId, String locale, String model, String requestId)
            throws JSONException, IOException, JobException {
        final String MODULE = "RegisterWithExistAccountRequest";
        JSONObject jsonRequest = new JSONObject();
        JSONObject registerRequest = new JSONObject();
        registerRequest.put("AccountID", account);
        registerRequest.put("AuthKey", authKey);
        registerRequest.put("SN", "ZZVJ-0000-0000-7079-0000");
        registerRequest.put("PID", "OB30");
        registerRequest.put("VID", "USZ1024001");
        registerRequest.put("UniqueID", uniqueId);
        registerRequest.put("Locale", locale);
        registerRequest.put("Model", model);
        registerRequest.put("APPVER", VersionInfo.getVersion());
        registerRequest.put("SubscribeFlag", "Y");
        jsonRequest.put(MODULE, registerRequest);
        StringEntity entity = null;
        entity = new StringEntity(jsonRequest.toString(), "utf-8");
        httpPost.setEntity(entity);
        ApiResponse apiResponse = postApi(httpPost, requestId, false);
        if (HttpStatus.SC_OK != apiResponse.statusCode) {
            throw new JobException(65);
        }
        return JsonParser.parseRegisterWithExistAccountResponse(apiResponse.content);
    }

    /**
     * Same pattern, wrapped in SetLicenseRequest. Unlike registerWithAccount, the subscribe flag
     * comes from the caller as SUB. Any non-200 status becomes 61.
     */
    public JsonParser.SetLicenseResponse setLicense(HttpPost httpPost, String account, String authKey, String subcribeFlag, String uniqueId, String requestId)
            throws JSONException, IOException, JobException {
        final String MODULE = "SetLicenseRequest";
        JSONObject jsonRequest = new JSONObject();
        JSONObject setLicenseRequest = new JSONObject();
        setLicenseRequest.put("AccountID", account);
        setLicenseRequest.put("AuthKey", authKey);
        setLicenseRequest.put("PID", "OB30");
        setLicenseRequest.put("VID", "USZ1024001");
        setLicenseRequest.put("SUB", subcribeFlag);
        setLicenseRequest.put("ServiceID", "7079");
        setLicenseRequest.put("UniqueID", uniqueId);
        setLicenseRequest.put("APPVER", VersionInfo.getVersion());
        jsonRequest.put(MODULE, setLicenseRequest);
        StringEntity entity = null;
        entity = new StringEntity(jsonRequest.toString(), "utf-8");
        httpPost.setEntity(entity);
        ApiResponse apiResponse = postApi(httpPost, requestId, false);
        if (HttpStatus.SC_OK != apiResponse.statusCode) {
            throw new JobException(61);
        }
        return JsonParser.parseSetLicenseResponse(apiResponse.content);
    }

    /**
     * Makes an unauthenticated call and accepts both 200 and 500, because the server reports
     * errors through a JSON status field. Other statuses become 203 and unparsable JSON becomes
     * 40. A status of "Error" (ignoring case) maps ACCOUNT_NOT_YET_ACTIVATED to 201, NOT_FOUND to
     * 46, SERVICE_UNAVAILABLE to 203, ACCOUNT_EXPIRED to 10018 and anything else to 10032. Any
     * other status returns the host address.
     */
    public String getHostForUser(HttpGet httpget, String requestId)
            throws JobException, IOException {
        ApiResponse apiResponse = postApi(httpget, requestId, false);
        int statusCode = apiResponse.statusCode;
        if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            SafeLog.error(TAG, "host error! " + statusCode);
            throw new JobException(203);
        }
        JsonParser.HostForUserResponse hostForUserResponse = null;
        try {
            hostForUserResponse = JsonParser.parseHostForUser(apiResponse.content);
        } catch (JSONException e) {
            SafeLog.debug(TAG, "JSONException while retrieving content from " + apiResponse.content, e);
            throw new JobException(40);
        }
        if (hostForUserResponse.getStatus().equalsIgnoreCase("Error")) {
            String code = hostForUserResponse.getCode();
            SafeLog.error(TAG, "hostforuser error code is: " + code);
            if (code.equalsIgnoreCase("ACCOUNT_NOT_YET_ACTIVATED")) {
                throw new JobException(201);
            } else if (code.equalsIgnoreCase("NOT_FOUND")) {
                throw new JobException(46);
            } else if (code.equalsIgnoreCase("SERVICE_UNAVAILABLE")) {
                throw new JobException(203);
            } else if (code.equalsIgnoreCase("ACCOUNT_EXPIRED")) {
                throw new JobException(10018);
            } else
                throw new JobException(10032);
        } else {
            return hostForUserResponse.getAddress();
        }

    }

    /**
     * Fetches a token first, using the caller's httpPost, whose entity getToken overwrites. It
     * then sends the user data on a fresh post to createUserUrl. A returnCode of 0 returns the
     * expire date, 96000004 becomes 45, and anything else, like a non-200 status, becomes 49.
     */
    public String createUser(HttpPost httpPost, UserRequest user, String requestId)
            throws JSONException, IOException, JobException {
        String token = getToken(httpPost, requestId);
        final String MODULE = "CreateUserRequest";
        JSONObject jsonRequest = new JSONObject();
        JSONObject createUserRequest = new JSONObject();
        createUserRequest.put("Token", token);
        createUserRequest.put("Email", user.getEmail());
        createUserRequest.put("Password", user.getPassword());
        createUserRequest.put("FirstName", user.getFirstName());
        createUserRequest.put("LastName", user.getLastName());
        createUserRequest.put("Country", user.getCountry());
        createUserRequest.put("Locale", user.getLocale());
        createUserRequest.put("VID", ApiConstants.productCode);
        createUserRequest.put("PID", "OB30");
        createUserRequest.put("SN", "ZZMJ-0000-0000-0000-0000");
        createUserRequest.put("SubscribeFlag", user.getSubscribeFlag());
        jsonRequest.put(MODULE, createUserRequest);
        StringEntity entity = null;
        entity = new StringEntity(jsonRequest.toString(), "utf-8");
        // a new request object is created for cancel operation
        HttpPost post = new HttpPost(ApiConstants.createUserUrl);
        post.setEntity(entity);
        // updateRequest aborts the request still stored for this id, the one getToken used, unless
        // it was already aborted, and then stores this post so a later cancel aborts it. If the id
        // is no longer registered, nothing is stored, and postApi then throws 52 because unknown
        // ids count as cancelled.
        requests.updateRequest(requestId, post);
        ApiResponse apiResponse = postApi(post, requestId, false);
        if (HttpStatus.SC_OK != apiResponse.statusCode) {
            throw new JobException(49);
        }
        JsonParser.CreateUserResponse createUserResponse = JsonParser.parseCreateUserResponse(apiResponse.content);
        if (createUserResponse.returnCode == 0) {
            String expireDate = createUserResponse.expireDate;
            return expireDate;
        } else if (createUserResponse.returnCode == 96000004) {
            throw new JobException(45);
        } else {
            SafeLog.error(TAG, "create user error " + apiResponse.content);
            throw new JobException(49);
        }
    }

    /**
     * Needs setContext to have been called, because the device id is read through the context's
     * TelephonyManager. The body is sent without the auth header. A non-200 status and a missing
     * token in the response both become 49.
     */
    public String getToken(HttpPost httpPost, String requestId)
            throws JSONException, IOException, JobException {
        final String MODULE = "GetTokenRequest";
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String IMEI = null;
        if (tManager != null) {
            IMEI = tManager.getDeviceId();
        }
        // Both null and the empty string are replaced, so SourceID is never empty when it is sent.
        if ((IMEI == null) || (IMEI != null && IMEI.equalsIgnoreCase(""))) {
            IMEI = "000000000000000";
        }
        JSONObject jsonRequest = new JSONObject();
        JSONObject getTokenRequest = new JSONObject();
        getTokenRequest.put("APIKey", "YOUR_API_KEY");
        getTokenRequest.put("Secret", "YOUR_API_SECRET");
        ValueUtils.identity((Object) IMEI);
        getTokenRequest.put("SourceID", IMEI);
        jsonRequest.put(MODULE, getTokenRequest);
        StringEntity entity = null;
        // Unlike the other JSON bodies here, this entity is built without an explicit charset, so
        // StringEntity's default applies.
        entity = new StringEntity(jsonRequest.toString());
        httpPost.setEntity(entity);
        ApiResponse apiResponse = postApi(httpPost, requestId, false);
        if (HttpStatus.SC_OK != apiResponse.statusCode) {
            throw new JobException(49);
        }
        String token = JsonParser.parseToken(apiResponse.content);
        if (token == null) {
            SafeLog.error(TAG, "wrong getToken " + apiResponse.content);
            throw new JobException(49);
        }
        return token;
    }

    /**
     * params is a flat key/value array, for example {"a","1","b",null}. With fewer than two
     * elements, no body is set. An odd length throws IllegalArgumentException. Pairs whose value
     * is null are dropped, so that example posts only a=1. An encoding failure is only logged, and
     * the post is returned without a body.
     */
    public HttpPost buildPost(String url, String[] params) {
        HttpPost httpPost = new HttpPost(url);
        if (params != null && params.length >= 2) {
            if (params.length % 2 != 0) {
                throw new IllegalArgumentException("Params must have an even number of elements.");
            }
            final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            for (int i = 0; i < params.length; i += 2) {
                if (params[i + 1] != null) {
                    nameValuePairs.add(new BasicNameValuePair(params[i], params[i + 1]));
                }
            }
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                SafeLog.error(TAG, e.getMessage());
            }
        }
        return httpPost;
    }

    /**
     * Appends its own "?", so url must not already carry a query string. The same holds for the
     * other build*Url methods.
     */
    public HttpUriRequest buildCaptchaIdUrl(String url) {
        String getCaptchaIdUrl = url + "?" + "action=getId";
        return new HttpGet(getCaptchaIdUrl);
    }

    public HttpUriRequest buildCaptchaImageUrl(String url, String captchaId) {
        // The id is URL-encoded, so characters such as & or = in it cannot add extra query
        // parameters.
        String requestCaptchaUrl = url + "?" + "action=getImg&id=" + encodeQueryValue(captchaId);
        return new HttpGet(requestCaptchaUrl);
    }

    public HttpUriRequest buildCheckCaptchaUrl(String url, String captchaId, String inputNum) {
        String verifyCaptchaUrl = url + "?" + "action=checkImg&id=" + encodeQueryValue(captchaId)
                + "&inputNum=" + encodeQueryValue(inputNum);
        return new HttpGet(verifyCaptchaUrl);
    }

    /**
     * Puts every value in the query string, encoded with encodeQueryValue. buildAccountCheckUrl
     * builds a URL of the same shape.
     */
    public HttpUriRequest buildSignInUrl(String url, String email, String password, String productName) {
        String captchaResultUrl = url + "?" + "email=" + encodeQueryValue(email) + "&"
                + "password=" + encodeQueryValue(password) + "&service=" + encodeQueryValue(productName);
        return new HttpGet(captchaResultUrl);
    }

    /**
     * Identical to buildSignInUrl apart from the extra encoded otp parameter.
     */
    public HttpUriRequest buildOtpLoginUrl(String url, String email, String password, String productName, String otp) {
        String captchaResultUrl = url + "?" + "email=" + encodeQueryValue(email) + "&"
                + "password=" + encodeQueryValue(password) + "&service=" + encodeQueryValue(productName)
                + "&" + "otp=" + encodeQueryValue(otp);
        return new HttpGet(captchaResultUrl);
    }

    /**
     * Uses form encoding, so "a b&c" becomes "a+b%26c". A null value returns null, and string
     * concatenation then puts the text "null" into the URL. UTF-8 is always available in Java, so
     * the wrapped exception is not expected in practice.
     */
    private static String encodeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Must be called before getToken, which dereferences this field.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Writes the static uiHandler, so the new handler replaces the old one for every user of the
     * class.
     */
    public void setUiHandler(Handler handler) {
        this.uiHandler = handler;
    }

    /**
     * Drops the message silently when either DataManager.resultHandler or the given handler is
     * null. Otherwise it posts msgID as what and the TaskResult as obj to the handler's thread.
     */
    public void sendMessage(Handler handler, int msgID, TaskResult msg) {
        if (DataManager.resultHandler == null || handler == null) {
            return;
        }
        handler.obtainMessage(msgID, msg).sendToTarget();
    }

    /**
     * Sends an authenticated move request. Only 201 counts as success. After checkStatusCode has
     * handled 401, 402 and 403, a 404 becomes 10012, a 412 becomes 10011 and every other status
     * becomes 21.
     */
    public void moveNode(HttpManager.MoveRequest moveRequest, String requestId) throws JobException, IOException {
        checkCancelled(requestId, 52);

        HttpResponse response = HttpManager.executeWithAuth(moveRequest, requestId);
        checkCancelled(requestId, 52);
        checkResponse(requestId, response);

        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        checkStatusCode(statusCode);
        if (statusCode == HttpStatus.SC_CREATED) {
            return;
        }
        SafeLog.debug(TAG, "moveNode response: " + statusCode);
        if (statusCode == HttpStatus.SC_NOT_FOUND) {
            throw new JobException(10012);
        } else if (statusCode == HttpStatus.SC_PRECONDITION_FAILED) {
            throw new JobException(10011);
        } else {
            throw new JobException(21);
        }

    }

    /**
     * Uploads the bytes from offset from up to the last byte of the file. A missing file becomes
     * 10016. from greater than length-1 becomes 13, which includes an empty file even when from is
     * 0, because to is then -1. Message 10 is sent before the request. 200 and 201 count as
     * success, 507 becomes 50, 409 becomes 10015 and any other status becomes 13.
     */
    public void putFile(String filepath, HttpPut httpput, long from, Handler handler, String requestId)
            throws JobException, IOException {
        SafeLog.debug(TAG, "Sam putFile:" + httpput.getURI() + " from: " + from + " for file: " + filepath);
        checkCancelled(requestId, 14);
        HttpResponse response;
        File file = new File(filepath);
        if (!file.exists()) {
            SafeLog.error(TAG, "put file not exist");
            throw new JobException(10016);
        }
        long contentLength = file.length();
        long to = contentLength - 1;
        if (from > to) {
            SafeLog.error(TAG, "from > to");
            throw new JobException(13);
        }
        String range = "bytes " + from + "-" + to + "/*";
        try {
            ProgressFileBody fileBody = new ProgressFileBody(file, "application/octet-stream", this, handler, from, to, requestId);
            // A full upload starting at offset 0 sends no Content-Range header. Only a resumed
            // upload declares its starting offset.
            if (from > 0L) {
                httpput.setHeader("Content-Range", range);
            }
            httpput.setEntity(fileBody);
            TaskResult msgPre = new TaskResult();
            msgPre.setName(requestId);
            sendMessage(handler, 10, msgPre);
            response = HttpManager.executeWithAuth(httpput, requestId);
        } catch (FileNotFoundException e) {
            //file maybe deleted or moved when we try to create stream for it
            SafeLog.error(TAG, "build upload stream error");
            e.printStackTrace();
            throw new JobException(10016);
        } catch (IOException e) {
            // Any other IOException, such as a network failure, reaches the caller unchanged.
            throw e;
        }
        checkResponse(requestId, response);
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        SafeLog.debug(TAG, "putFile: " + statusCode);
        checkStatusCode(statusCode);
        if (statusCode != HttpStatus.SC_CREATED && statusCode != HttpStatus.SC_OK) {
            if (statusCode == HttpStatus.SC_INSUFFICIENT_STORAGE) {
                throw new JobException(50);
            }
            if (statusCode == HttpStatus.SC_CONFLICT) {
                throw new JobException(10015);
            }
            throw new JobException(13);
        }
    }

    /**
     * Cancellation is checked only before the request is sent, so a cancel during the call does
     * not stop this method from reading the result. Only 204 counts as success. A 404 becomes
     * 10010 and any other status becomes 23.
     */
    public void deleteFile(HttpDelete httpdelete, String requestId) throws JobException, IOException {
        SafeLog.debug(TAG, "deleteFile:" + httpdelete.getURI());
        checkCancelled(requestId, 52);
        HttpResponse response = HttpManager.executeWithAuth(httpdelete, requestId);
        checkResponse(requestId, response);
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        SafeLog.debug(TAG, "deletefile response code " + statusCode);
        checkStatusCode(statusCode);
        if (statusCode != HttpStatus.SC_NO_CONTENT) {
            SafeLog.error(TAG, "Delete file error: " + statusCode);

            if (statusCode == HttpStatus.SC_NOT_FOUND) {
                throw new JobException(10010);
            } else {
                throw new JobException(23);
            }

        }
    }

    /**
     * With a null handler, no progress messages are sent. Message 1005 is sent before the request.
     * A 404 becomes 10007. Bodies with status 200 or 202 are streamed into localfile, overwriting
     * it, and any other status becomes 7. The output file is opened before the body is read, and a
     * failure to open it becomes 10034.
     */
    public void downloadFile(HttpGet httpget, File localfile, Handler handler, String requestId)
            throws JobException, IOException {
        int sendmsg = 1;
        if (handler == null) {
            sendmsg = 0;
        }
        DataManager.CachedFile cachedfile = new DataManager.CachedFile();
        cachedfile.setKeepOnDisk(true);
        checkCancelled(requestId, 8);
        if (sendmsg != 0) {
            TaskResult msg = new TaskResult();
            msg.setName(requestId);
            sendMessage(handler, 1005, msg);
        }
        HttpResponse response = HttpManager.executeWithAuth(httpget, requestId);
        checkCancelled(requestId, 8);
        checkResponse(requestId, response);
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        SafeLog.debug(TAG, "Download file response code " + statusCode);
        checkStatusCode(statusCode);
        if (statusCode == HttpStatus.SC_NOT_FOUND) {
            throw new JobException(10007);
        }
        if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_ACCEPTED) {
            InputStream in = null;
            FileOutputStream fos = null;

            try {
                try {
                    SafeLog.debug(TAG, "FileOutputStream" + localfile.getParent() + "   " + localfile.getName());
                    fos = new FileOutputStream(localfile);
                } catch (Exception e) {
                    throw new JobException(10034);
                }
                HttpEntity entity = response.getEntity();
                try {
                    in = entity.getContent();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    throw new JobException(10001);
                }
                long length = entity.getContentLength();
                byte[] buff = new byte[2048];
                long dloadedSize = 0;
                int count = 0;
                // Reads in 2048-byte chunks. Every third chunk polls for cancellation and throws 8
                // if cancelled. Every seventh chunk marks the handle as running. At 18 chunks a
                // progress message is sent and count resets to 0, so the polling cycle restarts
                // after each message.
                for (int n; (n = in.read(buff)) != -1; ) {
                    count++;
                    if (count % 3 == 0) {
                        checkCancelled(requestId, 8);
                    }

                    //notifyCancelRequest
                    if ((count % 7) == 0) {
                        requests.setRunning(requestId, true);
                    }
                    if ((sendmsg != 0) && (count >= 18)) {
                        TaskResult msgdown = new TaskResult();
                        msgdown.setName(requestId);
                        // Uses the bytes written before the current chunk, in long arithmetic so
                        // that 100 times the size cannot overflow. For example, at count 18 with a
                        // length of 100000, 17 chunks make 34816 bytes, which gives 34. When the
                        // length is unknown (-1) or 0, the percentage is 0.
                        int percentage = length > 0 ? (int) ((100 * dloadedSize) / length) : 0;
                        Integer integer = new Integer(percentage);
                        msgdown.setResultObject(integer);
                        sendMessage(handler, 5, msgdown);
                        count = 0;
                    }
                    fos.write(buff, 0, n);
                    dloadedSize += n;
                }
            } finally {
                // Runs even when a cancel or read error is thrown mid-stream. Both streams are
                // closed, and any bytes already written stay in localfile.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
            return;
        } else {
            throw new JobException(7);
        }
    }

    /**
     * Makes an unauthenticated call, and every non-200 status, including 500, becomes 203.
     * Unparsable JSON becomes 40. A status of "Error" maps ACCOUNT_NOT_YET_ACTIVATED to 201,
     * LOGIN_INVALID and NO_ACCOUNT to 44, SERVICE_UNAVAILABLE to 203, ACCOUNT_EXPIRED to 10018 and
     * anything else to 10032. Otherwise it returns the session token.
     */
    public String signIn(HttpUriRequest httpUriRequest, String requestId)
            throws JobException, IOException {
        ApiResponse apiResponse = postApi(httpUriRequest, requestId, false);
        int statusCode = apiResponse.statusCode;
        if (statusCode != HttpStatus.SC_OK) {
            SafeLog.error(TAG, "sign in error! " + statusCode);
            throw new JobException(203);
        }
        JsonParser.LoginResponse loginResponse = null;
        try {
            loginResponse = JsonParser.parseLoginResponse(apiResponse.content);
        } catch (JSONException e) {
            SafeLog.error(TAG, "JSONException while retrieving content from " + apiResponse.content, e);
            throw new JobException(40);
        }
        if (loginResponse.getStatus().equalsIgnoreCase("Error")) {
            String code = loginResponse.getCode();
            SafeLog.debug("SafeSync_test", "Login error code is: " + code);

            if (code.equalsIgnoreCase("ACCOUNT_NOT_YET_ACTIVATED")) {
                throw new JobException(201);
            } else if (code.equalsIgnoreCase("LOGIN_INVALID") || code.equalsIgnoreCase("NO_ACCOUNT")) {
                throw new JobException(44);
            } else if (code.equalsIgnoreCase("SERVICE_UNAVAILABLE")) {
                throw new JobException(203);
            } else if (code.equalsIgnoreCase("ACCOUNT_EXPIRED")) {
                throw new JobException(10018);
            } else
                throw new JobException(10032);
        } else {
            return loginResponse.getSessionToken();
        }
    }

    /**
     * Unlike buildSignInUrl, this sends the credentials in a form body. The password's key name
     * comes from LabelHolder. The User-Agent has the form "<product> Android/<app version>
     * Android/<OS release> 0/0", and the local named username actually holds the app version.
     */
    public HttpUriRequest buildAuthPost(String url, String email, String password, String productName) {
        HttpPost httpPost = buildPost(url, new String[]{
                "email", email,
                LabelHolder.getPrimaryLabel(), password,
                "service", productName
        });
        String username = VersionInfo.getVersion();
        httpPost.addHeader("User-Agent", ProductConfig.productName + " Android/" + username
                + " Android/" + Build.VERSION.RELEASE + " 0/0");
        return httpPost;
    }

    public void setProgressHandler(Handler handler) {
        this.progressHandler = handler;
    }

    /**
     * Works like postApi, but always authenticates, never runs checkStatusCode, and decodes the
     * body with BitmapFactory instead of reading text. Cancellation is not polled during the
     * decode. A null bitmap becomes 52 if the request was cancelled and 54 otherwise.
     */
    public ApiResponse fetchBitmap(HttpUriRequest httpUriRequest, String requestId)
            throws JobException, IOException {
        SafeLog.debug(TAG, "postAPI for " + requestId);
        checkCancelled(requestId, 52);
        HttpResponse response = null;
        response = HttpManager.executeWithAuth(httpUriRequest, requestId);
        checkCancelled(requestId, 52);
        checkResponse(requestId, response);
        ApiResponse apiResponse = new ApiResponse();
        int statusCode = response.getStatusLine().getStatusCode();
        apiResponse.statusCode = statusCode;
        if ((statusCode != HttpStatus.SC_OK) && (statusCode != HttpStatus.SC_INTERNAL_SERVER_ERROR)) {
            SafeLog.error(TAG, "Post API error on " + statusCode + ": " + httpUriRequest.getURI());
            return apiResponse;
        }
        HttpEntity entity = response.getEntity();
        Bitmap bitmap = null;
        if (entity == null) {
            SafeLog.error(TAG, "2post API get empty eintity!!");
            throw new JobException(54);
        }
        InputStream inputStream = entity.getContent();
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        bitmap = BitmapFactory.decodeStream(bufferedInputStream);
        if (null != inputStream) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        SafeLog.debug(TAG, "post dir fetch end");
        if (bitmap == null) {
            checkCancelled(requestId, 52);
            SafeLog.error(TAG, "1post API get empty eintity!!");
            throw new JobException(54);
        }
        apiResponse.bitmap = bitmap;
        return apiResponse;
    }

    /**
     * Hands out the shared static registry, which callers use to register, cancel and remove
     * request ids.
     */
    public RequestRegistry getRequestRegistry() {
        return requests;
    }

    public HttpUriRequest buildAccountCheckUrl(String url, String email, String password, String productName) {
        String captchaResultUrl = url + "?" + "email=" + encodeQueryValue(email) + "&"
                + "password=" + encodeQueryValue(password) + "&service=" + encodeQueryValue(productName);
        return new HttpGet(captchaResultUrl);
    }

    /**
     * Returns the raw response body as the captcha id, without parsing it. Any non-200 status
     * becomes 88001.
     */
    public String requestCaptchaId(HttpUriRequest httpUriRequest, String requestId)
            throws JobException, IOException {
        ApiResponse apiResponse = postApi(httpUriRequest, requestId, true);
        int statusCode = apiResponse.statusCode;
        if (statusCode != HttpStatus.SC_OK) {
            SafeLog.error(TAG, "request captcha id error! " + statusCode);
            throw new JobException(88001);
        }
        return apiResponse.content;
    }

    /**
     * A 500 response with a body that does not decode as an image already throws 54 inside
     * fetchBitmap. Other non-200 statuses reach the check here and become 88001.
     */
    public Bitmap requestCaptchaImage(HttpUriRequest httpUriRequest, String requestId)
            throws JobException, IOException {
        ApiResponse apiResponse = fetchBitmap(httpUriRequest, requestId);
        int statusCode = apiResponse.statusCode;
        if (statusCode != HttpStatus.SC_OK) {
            SafeLog.error(TAG, "request captcha image error! " + statusCode);
            throw new JobException(88001);
        }
        return apiResponse.bitmap;
    }

    /**
     * Makes an authenticated call, and a non-200 status becomes 78. Unparsable JSON becomes 74. An
     * empty code becomes 76, and a non-OK status throws through throwMappedError with 76 as the
     * default. Even with status OK, the code must contain "send success", or 76 is thrown.
     */
    public void sendOtp(HttpUriRequest httpUriRequest, String requestId)
            throws JobException, IOException {
        ApiResponse apiResponse = postApi(httpUriRequest, requestId, true);
        int statusCode = apiResponse.statusCode;
        if (statusCode != HttpStatus.SC_OK) {
            SafeLog.error(TAG, "send otp error! " + statusCode);
            throw new JobException(78);
        }
        JsonParser.PostApiResponse jsonResponse;
        try {
            jsonResponse = JsonParser.parseCodeStatusResponse(apiResponse.content);
        } catch (JSONException e) {
            SafeLog.error(TAG, "JSONException while retrieving content from " + apiResponse.content, e);
            throw new JobException(74);
        }
        String status = jsonResponse.getStatus();
        String code = jsonResponse.getCode();
        SafeLog.debug(TAG, "status " + status + " code " + code);
        if (TextUtils.isEmpty(code)) {
            throw new JobException(76, code);
        }
        if (!"OK".equalsIgnoreCase(status)) {
            throwMappedError(code, 76);
        }
        if (!code.contains("send success")) {
            throw new JobException(76, code);
        }
    }

    /**
     * Success requires the status to equal "true", ignoring case. Any other status throws 88003
     * carrying the server message. A non-200 status becomes 88001 and unparsable JSON becomes
     * 88002.
     */
    public void verifyCaptcha(HttpUriRequest httpUriRequest, String requestId)
            throws JobException, IOException {
        ApiResponse apiResponse = postApi(httpUriRequest, requestId, true);
        int statusCode = apiResponse.statusCode;
        if (statusCode != HttpStatus.SC_OK) {
            SafeLog.error(TAG, "verify captcha error! " + statusCode);
            throw new JobException(88001);
        }
        JsonParser.PostApiResponse jsonResponse;
        try {
            jsonResponse = JsonParser.parseSimpleResponse(apiResponse.content);
        } catch (JSONException e) {
            SafeLog.error(TAG, "JSONException while retrieving content from " + apiResponse.content, e);
            throw new JobException(88002);
        }
        String status = jsonResponse.getStatus();
        String msg = jsonResponse.getMessage();
        SafeLog.debug(TAG, "status " + status + " msg " + msg);
        if (!String.valueOf(true).equalsIgnoreCase(status)) {
            throw new JobException(88003, msg);
        }
    }

    /**
     * Unlike sendOtp, this has no check for an empty code. A null or unknown code with a non-OK
     * status falls through throwMappedError to 77. A status of OK is the only success.
     */
    public void sendOtpCheck(HttpUriRequest httpUriRequest, String requestId)
            throws JobException, IOException {
        ApiResponse apiResponse = postApi(httpUriRequest, requestId, true);
        int statusCode = apiResponse.statusCode;
        if (statusCode != HttpStatus.SC_OK) {
            SafeLog.error(TAG, "send otp error! " + statusCode);
            throw new JobException(78);
        }
        JsonParser.PostApiResponse jsonResponse;
        try {
            jsonResponse = JsonParser.parseCodeStatusResponse(apiResponse.content);
        } catch (JSONException e) {
            SafeLog.error(TAG, "JSONException while retrieving content from " + apiResponse.content, e);
            throw new JobException(74);
        }
        String status = jsonResponse.getStatus();
        String code = jsonResponse.getCode();
        SafeLog.debug(TAG, "status " + status + " code " + code);
        if (!"OK".equalsIgnoreCase(status)) {
            throwMappedError(code, 77);
        } else { // 'status':'OK'
            return;
        }
    }

    /**
     * Maps request ids to RequestHandles. Every method synchronizes on the registry, so the map is
     * only ever touched under that lock. The expected lifecycle is putRequest, then the network
     * calls, then removeRequest. After removal, or before registration, an id reads as cancelled
     * and aborted.
     */
    public static class RequestRegistry {

        private Map<String, RequestHandle> requests = new HashMap<String, RequestHandle>();

        /**
         * Replaces any handle already stored under the id and returns the previous one, or null if
         * there was none.
         */
        synchronized public RequestHandle putRequest(String requestId,
                RequestHandle requestHandle) {
            SafeLog.debug(TAG, "reqMap.put:" + requestId);
            return requests.put(requestId, requestHandle);
        }

        /**
         * If the stored request was already aborted, the new request is aborted at once, so a
         * cancel that came earlier still applies. Otherwise the stored request is aborted. In both
         * cases the new request then becomes the stored one.
         */
        synchronized public void updateRequest(String requestId, HttpRequestBase request) {
            SafeLog.debug(TAG, requestId + " has been updated!");
            if (requests.containsKey(requestId)) {
                if (isSendAborted(requestId)) {
                    SafeLog.debug(TAG, requestId + " send key to already aborted!");
                    request.abort();
                } else {
                    abortRequest(requestId);
                }
                requests.get(requestId).setRequest(request);
            } else {
                SafeLog.debug(TAG, requestId + " already be cancelled");
            }
        }

        synchronized public void setRunning(String requestId, boolean running) {
            if (requests.containsKey(requestId)) {
                requests.get(requestId).setRunning(running);
            } else {
                SafeLog.debug(TAG, requestId + " already be cancelled");
            }
        }

        /**
         * Returns the result of RequestHandle.abort, or false when the id is not registered.
         */
        synchronized public boolean abortRequest(String requestId) {
            boolean cancelled = false;
            if (requests.containsKey(requestId)) {
                SafeLog.debug(TAG, requestId + " has been aborted!");
                cancelled = requests.get(requestId).abort();
            }
            return cancelled;
        }

        /**
         * Only sets the flag and does not abort the connection. Network methods notice it at their
         * next checkCancelled or readStream poll.
         */
        synchronized public void cancelRequest(String requestId) {
            if (requests.containsKey(requestId)) {
                requests.get(requestId).markCancelled();
            } else {
                SafeLog.debug(TAG, requestId + " already be cancelled");
            }
        }

        /**
         * Sets pending before cancelled. That combination is the one isCompleteOk treats as true
         * for a registered id.
         */
        synchronized public void forceCancel(String requestId) {
            if (requests.containsKey(requestId)) {
                requests.get(requestId).setPending(true);
                requests.get(requestId).markCancelled();
            } else {
                SafeLog.debug(TAG, requestId + " already be cancelled");
            }
        }

        /**
         * An unknown id reports true, which is what makes updateRequest abort new requests for ids
         * that were removed.
         */
        synchronized public boolean isSendAborted(String requestId) {
            if (requests.containsKey(requestId)) {
                return requests.get(requestId).isRequestAborted();
            }
            return true;
        }

        synchronized public boolean isRunning(String requestId) {
            if (requests.containsKey(requestId)) {
                return requests.get(requestId).isRunning();
            } else {
                SafeLog.debug(TAG, requestId + " already be cancelled");
            }
            return false;
        }

        /**
         * For a registered id, returns true only when the handle is both pending and cancelled, as
         * forceCancel leaves it. An unknown id returns true. The nested isCancelled call works
         * because Java monitors are reentrant.
         */
        synchronized public boolean isCompleteOk(String requestId) {
            boolean result = true;
            if (requests.containsKey(requestId)) {
                if (!requests.get(requestId).getPending() || !isCancelled(requestId)) {
                    result = false;
                }
            }
            return result;
        }

        /**
         * An unknown id returns true, which is why every network method throws on a requestId that
         * was never registered or has been removed.
         */
        synchronized public boolean isCancelled(String requestId) {
            if (requests.containsKey(requestId)) {
                return requests.get(requestId).getCancelled();
            }
            SafeLog.debug(TAG, requestId + " already be cancelled");
            return true;
        }

        /**
         * Returns the removed handle, or null if the id was not registered. From then on, every
         * check treats the id as cancelled.
         */
        synchronized public RequestHandle removeRequest(String requestId) {
            SafeLog.debug(TAG, "reqMap.remove:" + requestId);
            return requests.remove(requestId);
        }
    }

}
