/*
 * Turns JSON text from the sync service's API into typed response objects and folder trees, using
 * the org.json library. The tolerant getters at the top catch JSONException and fall back to -1, a
 * caller-given default or an empty array. The parse methods mix those getters with strict reads
 * that let JSONException reach the caller. The account, license and token parsers unwrap a named
 * envelope and read the inner Response only when its ReturnCode means success. parseFolderListing
 * builds a HumyoFile with one FileEntry per child node, maps action ids to permission flags
 * through applyActions, and resolves owner and child URLs using PrefsStore and ProductConfig
 * settings.
 */
package com.evlalix.sync.api;

import com.evlalix.sync.util.ValueUtils.SafeLog;
import com.evlalix.sync.util.ProductConfig;
import com.evlalix.sync.util.PrefsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
  private static String TAG = "SafeSync.JsonParser";

  /**
   * Returns the key's value as an int, or -1 when the key is missing or its value cannot be
   * converted. The failure is only logged, so callers cannot tell a stored -1 from an absent key.
   */
  public static int getIntOrDefault(JSONObject obj, String keyString) {
    int data = -1;
    try {
      data = obj.getInt(keyString);
      SafeLog.debug(TAG, "Key: " + keyString + " get int: " + data);
    } catch (JSONException e) {
      SafeLog.debug(TAG, "JSONException" + e.toString());
    }
    return data;
  }

  /**
   * Follows the same rule as getIntOrDefault for longs: a missing or non-numeric key gives -1, so
   * a stored -1 and an absent key look alike.
   */
  public static long getLongOrDefault(JSONObject obj, String keyString) {
    long data = -1;
    try {
      data = obj.getLong(keyString);
      SafeLog.debug(TAG, "Key: " + keyString + " get long: " + data);
    } catch (JSONException e) {
      SafeLog.debug(TAG, "JSONException" + e.toString());
    }
    return data;
  }

  /**
   * Returns defaultValue whenever getString throws, which covers a missing key and a value the
   * library will not read as text. In this file callers pass null or an empty string to mark
   * absence.
   */
  public static String getStringOrDefault(JSONObject obj, String keyString, String defaultValue) {
    String mString = null;
    try {
      mString = obj.getString(keyString);
    } catch (JSONException e) {
      mString = defaultValue;
    }

    return mString;
  }

  /**
   * Never returns null, because a missing or non-array value yields a fresh empty JSONArray, so
   * loops over the result simply run zero times.
   */
  public static JSONArray getArrayOrEmpty(JSONObject object, String keyString) {
    JSONArray data = null;
    try {
      data = object.getJSONArray(keyString);
    } catch (JSONException e) {
      data = new JSONArray();
    }
    return data;
  }

  /**
   * Returns null rather than throwing when index is out of range or the entry is not an object,
   * which lets applyActions skip such entries.
   */
  public static JSONObject getObjectAt(JSONArray array, int index) {
    JSONObject data = null;
    try {
      data = array.getJSONObject(index);
    } catch (JSONException e) {
    }
    return data;
  }

  /**
   * Looks up the id of each object in the node's actions array in ApiConstants.permissionFlags and
   * passes every mapped value to addFlags. Entries that are not objects, lack an id or have an
   * unmapped id add nothing. parseFolderListing uses it for the folder itself and for each child.
   */
  private static void applyActions(JSONObject nodeinfo, FileFlags result) {
    String actionAvailable;
    JSONArray actionsSet = getArrayOrEmpty(nodeinfo, "actions");
    if (null != actionsSet) {
      for (int index = 0; index < actionsSet.length(); index++) {
        JSONObject actionItem = getObjectAt(actionsSet, index);
        if (null != actionItem) {
          actionAvailable = getStringOrDefault(actionItem, "id", null);
          if (null != actionAvailable) {
            Integer mapping = ApiConstants.permissionFlags.get(actionAvailable);
            if (null != mapping) {
              result.addFlags(mapping);
            }
          }
        }
      }
    }
  }

  //Post API relative parser methods
  public static class PostApiResponse {
    /**
     * The fields hold whatever each parser puts there. parseSimpleResponse stores rsp as message
     * and the ok flag as status, and the Code/Status parsers leave message null or empty.
     */
    private String code = null;
    private String message = null;
    private String status = null;

    public PostApiResponse(String httpCode, String body, String apiStatus) {
      this.code = httpCode;
      this.message = body;
      this.status = apiStatus;
    }

    public String getCode() {
      return code;
    }

    public String getMessage() {
      return message;
    }

    public String getStatus() {
      return status;
    }

    @Override
    public String toString() {
      return "PostAPIResponse [code=" + code + ", message=" + message + ", status=" + status + "]";
    }
  }

  /**
   * A missing CreateUserResponse envelope or ReturnCode throws. A non-zero code returns only that
   * code with null email and expireDate, so callers must check returnCode first. A zero code
   * requires Response with Email and ExpireDate.
   */
  public static CreateUserResponse parseCreateUserResponse(String json) throws JSONException {
    JSONObject jsonResponse = new JSONObject(json);
    JSONObject jsonObj = jsonResponse.getJSONObject("CreateUserResponse");
    int returnCode = jsonObj.getInt("ReturnCode");
    if (returnCode != 0) {
      return new CreateUserResponse(null, null, returnCode);
    } else {
      JSONObject response = jsonObj.getJSONObject("Response");
      return new CreateUserResponse(response.getString("Email"), response.getString("ExpireDate"),
          returnCode);
    }
  }

  public static class CreateUserResponse {
    public int returnCode = 0;
    public String email = null;
    public String expireDate = null;

    public CreateUserResponse(String email, String expireDate, int returnCode) {
      this.email = email;
      this.expireDate = expireDate;
      this.returnCode = returnCode;
    }
  }

  /**
   * Follows the same envelope pattern as parseCreateUserResponse. On a zero ReturnCode,
   * LicenseStatus, BizType, ExpireDate and ServiceID must all be present, or JSONException
   * propagates.
   */
  public static RegisterWithExistAccountResponse parseRegisterWithExistAccountResponse(String json)
      throws JSONException {
    JSONObject jsonResponse = new JSONObject(json);
    JSONObject jsonObj = jsonResponse.getJSONObject("RegisterWithExistAccountResponse");

    int returnCode = jsonObj.getInt("ReturnCode");
    if (returnCode != 0) {
      return new RegisterWithExistAccountResponse(null, null, null, null, returnCode);
    } else {
      JSONObject response = jsonObj.getJSONObject("Response");
      return new RegisterWithExistAccountResponse(response.getString("LicenseStatus"),
          response.getString("BizType"), response.getString("ExpireDate"),
          response.getString("ServiceID"), returnCode);
    }
  }

  public static class RegisterWithExistAccountResponse {
    public int returnCode = 0;
    public String licenseStatus = null;
    public String bizType = null;
    public String expireDate = null;
    public String serviceId = null;

    public RegisterWithExistAccountResponse(String licenseStatus, String bizType, String expireDate,
        String serviceId, int returnCode) {
      this.returnCode = returnCode;
      this.licenseStatus = licenseStatus;
      this.bizType = bizType;
      this.expireDate = expireDate;
      this.serviceId = serviceId;
    }
  }

  /**
   * Yields the auth key and account id only for ReturnCode 0. Otherwise both stay null and only
   * returnCode is set.
   */
  public static AuthKeyResponse parseGetAuthKeyResponse(String json) throws JSONException {
    JSONObject jsonResponse = new JSONObject(json);
    JSONObject jsonObj = jsonResponse.getJSONObject("GetAuthKeyResponse");
    int returnCode = jsonObj.getInt("ReturnCode");
    if (returnCode != 0) {
      return new AuthKeyResponse(null, null, returnCode);
    } else {
      JSONObject response = jsonObj.getJSONObject("Response");
      return new AuthKeyResponse(response.getString("AuthKey"), response.getString("AccountID"),
          returnCode);
    }
  }

  public static class AuthKeyResponse {
    public int returnCode = 0;
    public String authKey = null;
    public String accountId = null;

    public AuthKeyResponse(String authKey, String accountId, int returnCode) {
      this.returnCode = returnCode;
      this.authKey = authKey;
      this.accountId = accountId;
    }
  }

  /**
   * Unlike the int-based parsers, this reads ReturnCode as a string, and only the exact text "0"
   * counts as success. Any other text, such as "00", returns nulls with that code kept.
   */
  public static GetLicenseResponse parseGetLicenseResponse(String json) throws JSONException {
    JSONObject jsonResponse = new JSONObject(json);
    JSONObject jsonObj = jsonResponse.getJSONObject("GetLicenseResponse");
    String returnCode = jsonObj.getString("ReturnCode");
    if (!returnCode.equals("0")) {
      return new GetLicenseResponse(null, null, null, null, returnCode);
    } else {
      JSONObject response = jsonObj.getJSONObject("Response");
      return new GetLicenseResponse(response.getString("LicenseStatus"),
          response.getString("BizType"), response.getString("ServiceID"),
          response.getString("ExpireDate"), returnCode);
    }
  }

  public static class GetLicenseResponse {
    public String returnCode = null;
    public String licenseStatus = null;
    public String bizType = null;
    public String serviceId = null;
    public String expireDate = null;

    /**
     * Takes serviceId before expireDate, the reverse of the RegisterWithExistAccountResponse
     * constructor's order, so call sites must match arguments by position with care.
     */
    public GetLicenseResponse(String licenseStatus, String bizType, String serviceId,
        String expireDate, String returnCode) {
      this.returnCode = returnCode;
      this.licenseStatus = licenseStatus;
      this.bizType = bizType;
      this.serviceId = serviceId;
      this.expireDate = expireDate;
    }
  }

  /**
   * Works like parseGetLicenseResponse, with the extra SUB field also required on success.
   */
  public static SetLicenseResponse parseSetLicenseResponse(String json) throws JSONException {
    JSONObject jsonResponse = new JSONObject(json);
    JSONObject jsonObj = jsonResponse.getJSONObject("SetLicenseResponse");
    String returnCode = jsonObj.getString("ReturnCode");
    if (!returnCode.equals("0")) {
      return new SetLicenseResponse(null, null, null, null, null, returnCode);
    } else {
      JSONObject response = jsonObj.getJSONObject("Response");
      return new SetLicenseResponse(response.getString("LicenseStatus"),
          response.getString("BizType"), response.getString("ServiceID"),
          response.getString("ExpireDate"), response.getString("SUB"), returnCode);
    }
  }

  public static class SetLicenseResponse {
    public String returnCode = null;
    public String licenseStatus = null;
    public String bizType = null;
    public String serviceId = null;
    public String expireDate = null;
    public String sub = null;

    public SetLicenseResponse(String licenseStatus, String bizType, String serviceId,
        String expireDate, String sub, String returnCode) {
      this.returnCode = returnCode;
      this.licenseStatus = licenseStatus;
      this.bizType = bizType;
      this.serviceId = serviceId;
      this.expireDate = expireDate;
      this.sub = sub;
    }
  }

  /**
   * Code stays null, message is the rsp string, and status is the ok boolean rendered as "true" or
   * "false". Both keys are required.
   */
  public static PostApiResponse parseSimpleResponse(String json)
      throws JSONException {
    JSONObject jsonResponse = new JSONObject(json);
    return new PostApiResponse(null, jsonResponse.getString("rsp"), String.valueOf(jsonResponse.getBoolean("ok")));
  }

  /**
   * Both Code and Status are required, and message stays null.
   */
  public static PostApiResponse parseCodeStatusResponse(String json)
      throws JSONException {
    JSONObject jsonResponse = new JSONObject(json);
    return new PostApiResponse(jsonResponse.getString("Code"), null,
        jsonResponse.getString("Status"));
  }

  /**
   * A missing Code or Status becomes an empty string instead of throwing, so here only text that
   * is not a JSON object raises.
   */
  public static PostApiResponse parseCodeStatusWithDefaults(String json)
      throws JSONException {
    JSONObject jsonResponse = new JSONObject(json);
    return new PostApiResponse(getStringOrDefault(jsonResponse, "Code", ""), null,
        getStringOrDefault(jsonResponse, "Status", ""));
  }

  /**
   * spaceQuota and spaceUsage keep -1 when parseUserInfo finds no number for them.
   */
  public static class UserInfo {
    private String id = null;
    private String httpHost = null;
    private String uri = null;
    private long spaceQuota = -1;
    private long spaceUsage = -1;

    public UserInfo(String id, String httpHost, String uri, long spaceQuota, long spaceUsage) {
      this.id = id;
      this.httpHost = httpHost;
      this.uri = uri;
      this.spaceQuota = spaceQuota;
      this.spaceUsage = spaceUsage;
    }

    public String getHttpHost() {
      return httpHost;
    }

    public String getUri() {
      return uri;
    }

    public long getSpaceQuota() {
      return spaceQuota;
    }

    public long getSpaceUsage() {
      return spaceUsage;
    }

    @Override
    public String toString() {
      return "UserInfo [id=" + id + ", http_host=" + httpHost + ", uri=" + uri + ", spaceQuota="
          + spaceQuota + ", spaceUsage=" + spaceUsage + "]";
    }
  }

  /**
   * Code and Status are required, while the dc address is optional and becomes null when absent.
   * The constructor sets message to an empty string.
   */
  public static HostForUserResponse parseHostForUser(String json)
      throws JSONException {
    JSONObject jsonResponse = new JSONObject(json);
    return new HostForUserResponse(jsonResponse.getString("Code"),
        getStringOrDefault(jsonResponse, "dc", null), jsonResponse.getString("Status"));
  }

  public static class HostForUserResponse extends PostApiResponse {
    private String address = null;

    public HostForUserResponse(String httpCode, String address, String apiStatus) {
      super(httpCode, "", apiStatus);
      this.address = address;
    }

    public String getAddress() {
      return address;
    }

    @Override
    public String toString() {
      return "HostForUserResponse [address=" + address + "]" + super.toString();
    }
  }

  /**
   * toString reports only the two recycle bin fields and none of the inherited ones. The protected
   * constructor leaves code, message and status null.
   */
  public static class UrlsForUserResponse extends PostApiResponse {
    private String recycleBinV2;
    private String recycleBin;
    @Override
    public String toString() {
      return "[urlsforuser] recyclebin: " + recycleBin + ", recyclebinv2: " + recycleBinV2;
    }
    protected UrlsForUserResponse() {
      super(null, null, null);
    }
    
  }
  
  /**
   * Has the same shape as parseHostForUser, with the optional sessiontoken in place of dc.
   */
  public static LoginResponse parseLoginResponse(String json) throws JSONException {
    JSONObject jsonResponse = new JSONObject(json);
    return new LoginResponse(jsonResponse.getString("Code"),
        getStringOrDefault(jsonResponse, "sessiontoken", null), jsonResponse.getString("Status"));
  }

  public static class LoginResponse extends PostApiResponse {
    private String sessionToken = null;

    public LoginResponse(String httpCode, String sessionToken, String apiStatus) {
      super(httpCode, "", apiStatus);
      this.sessionToken = sessionToken;
    }

    public String getSessionToken() {
      return sessionToken;
    }

    @Override
    public String toString() {
      return "LoginResponse [sessionToken=" + sessionToken + "]" + super.toString();
    }
  }

  /**
   * Takes the uri of the first entry in added, and falls back to the first entry of updated when
   * added is empty or its first entry has no uri. shareLink is null when neither yields a uri.
   * Code and Status are still required, and a first entry that is not an object throws.
   */
  public static ShareUriResponse parseShareUriResponse(String json) throws JSONException {
    JSONObject jsonResponse = new JSONObject(json);
    JSONArray originArray = getArrayOrEmpty(jsonResponse, "added");
    String shareURL = null;
    if (originArray == null || originArray.length() == 0) {
      // try updated.
    } else {
      JSONObject linkObject = originArray.getJSONObject(0);
      shareURL = getStringOrDefault(linkObject, "uri", null);
    }
    if (shareURL == null) {
      originArray = getArrayOrEmpty(jsonResponse, "updated");
      if (originArray == null || originArray.length() == 0) {
        // handle fail cases
      } else {
        JSONObject linkObject = originArray.getJSONObject(0);
        shareURL = getStringOrDefault(linkObject, "uri", null);
      }
    }

    return new ShareUriResponse(jsonResponse.getString("Code"), null,
        jsonResponse.getString("Status"), shareURL);
  }

  public static class ShareUriResponse extends PostApiResponse {
    private String shareLink = null;

    public ShareUriResponse(String httpCode, String body, String apiStatus, String shareLink) {
      super(httpCode, body, apiStatus);
      this.shareLink = shareLink;
    }

    public String getShareLink() {
      return shareLink;
    }

    @Override
    public String toString() {
      return "ShareURIResponse [shareLink=" + shareLink + "]" + super.toString();
    }
  }

  /**
   * id and uri must be present, since their null default would reach replace. Each ":user" in them
   * becomes "/", so "abc:userfiles" turns into "abc/files". A missing quota or usage gives -1.
   */
  public static UserInfo parseUserInfo(String json) throws JSONException {
    JSONObject jsonResponse = new JSONObject(json);
    return new UserInfo(getStringOrDefault(jsonResponse, "id", null).replace(":user", "/"),
        getStringOrDefault(jsonResponse, "http_host", null),
        getStringOrDefault(jsonResponse, "uri", null).replace(":user", "/"),
        getLongOrDefault(jsonResponse, "spaceQuota"), getLongOrDefault(jsonResponse, "spaceUsage"));
  }

  /**
   * Scans node in order and returns the dataURI of the first entry whose format is MP3 or MP4,
   * ignoring case. Whichever appears first wins, so MP3 is not preferred. Returns null when
   * nothing matches, and an entry without format throws.
   */
  public static String getMediaDataUri(String json) throws JSONException {
    String mp3DataURI = null;
    String mp4DataURI = null;

    JSONArray jsonArray = new JSONObject(json).getJSONArray("node");

    for (int i = 0; i < jsonArray.length(); i++) {
      JSONObject jsonObject = jsonArray.getJSONObject(i);
      final String tmp = jsonObject.getString("format");
      if (tmp.equalsIgnoreCase("MP3")) {
        mp3DataURI = jsonObject.getString("dataURI");;
        return mp3DataURI;
      }else if (tmp.equalsIgnoreCase("MP4")) {
        mp4DataURI = jsonObject.getString("dataURI");;
        return mp4DataURI;
      }
    }

    return null;
  }

  /**
   * Returns the first child's dataURI when node has entries. Otherwise it joins
   * ApiConstants.baseUrl with the parent field.
   */
  public static String getFolderUri(String json) throws JSONException {
    SafeLog.debug(TAG, "json string: " + json);
    JSONObject nodeInfo = new JSONObject(json);
    JSONArray jsonArray = getArrayOrEmpty(nodeInfo, "node");
    if (jsonArray.length() > 0) {
      return jsonArray.getJSONObject(0).optString("dataURI");
    } else {
      return ApiConstants.baseUrl + getStringOrDefault(nodeInfo, "parent", null);
    }
  }

  /**
   * Reads the folder's own fields first, then adds one FileEntry per element of node, in array
   * order.
   */
  public static HumyoFile parseFolderListing(String json) throws JSONException {
    HumyoFile result = new HumyoFile();
    JSONObject nodeInfo = new JSONObject(json);
    boolean isPairFolder;
    String ownerToSet = null;

    result.setName(getStringOrDefault(nodeInfo, "name", null));
    result.setPath(getStringOrDefault(nodeInfo, "uri", null));
    // A missing isPairedFolder reads as -1, which is non-zero, so the folder then counts as
    // paired. Only an explicit 0 marks it unpaired.
    isPairFolder = getIntOrDefault(nodeInfo, "isPairedFolder") != 0;
    result.setPairedFolder(isPairFolder);
    ownerToSet = getStringOrDefault(nodeInfo, "parent", null);
    // When the parent matches the home name, ignoring case, and useImagoView is on, the owner
    // becomes the pair-folder or root-folder path depending on the paired-folder flag. Otherwise the
    // parent is kept as given.
    if (ownerToSet != null) {
      if (ownerToSet.equalsIgnoreCase(PrefsStore.getHomeName())) {
        if (result.isPairedFolder()) {
          if (ProductConfig.useImagoView) {
            ownerToSet = "/api/v1/:home:pairfolders";
          }
        } else {
          if (ProductConfig.useImagoView) {
            ownerToSet = "/api/v1/:home:rootfolder";
          }
        }
        result.setOwnerId(ownerToSet);
      } else {
        result.setOwnerId(ownerToSet);
      }
    }
    result.setItemCount(getStringOrDefault(nodeInfo, "items", null));
    result.setIcon(getStringOrDefault(nodeInfo, "icon", null));
    // pages, page, isPasswordProtected and Version fall back to -1 when absent, while items is
    // kept as text.
    result.setPageCount(getIntOrDefault(nodeInfo, "pages"));
    result.setPage(getIntOrDefault(nodeInfo, "page"));
    result.setType(getStringOrDefault(nodeInfo, "id", null));
    result.setSearchId(getStringOrDefault(nodeInfo, "searchId", null));
    result.setPasswordProtected(getIntOrDefault(nodeInfo, "isPasswordProtected"));
    // Read as a long, so a missing key gives -1L.
    result.setExpires(getLongOrDefault(nodeInfo, "expires"));
    result.setVersion(getIntOrDefault(nodeInfo, "Version"));
    applyActions(nodeInfo, result);

    // generate children info
    JSONArray jsonArray = getArrayOrEmpty(nodeInfo, "node");
    if (jsonArray == null) {
      return result;
    }
    for (int i = 0; i < jsonArray.length(); i++) {
      // Unlike in applyActions, a child that is not an object throws here and aborts the whole
      // listing.
      JSONObject jsonObject = jsonArray.getJSONObject(i);
      FileEntry node = new FileEntry();
      String nodeUrl = null;

      node.setDisplayModified(getStringOrDefault(jsonObject, "displayModified", null));
      node.setDisplaySize(getStringOrDefault(jsonObject, "displaySize", null));
      // The child's icon is stored as its MIME type and its id as its role, much as the folder's
      // id becomes its type.
      node.setMimeType(getStringOrDefault(jsonObject, "icon", null));
      node.setEscapedName(getStringOrDefault(jsonObject, "name", null));

      node.setThumb(getStringOrDefault(jsonObject, "thumb", null));
      node.setRole(getStringOrDefault(jsonObject, "id", null));

      // A child without a uri gets no URL. A uri equal to the home name, ignoring case, maps to
      // the pair-folders path when useImagoView is on.
      if ((nodeUrl = getStringOrDefault(jsonObject, "uri", null)) != null) {

        if (nodeUrl.equalsIgnoreCase(PrefsStore.getHomeName())) {
            if (ProductConfig.useImagoView){
              node.setUrl("/api/v1/:home:pairfolders");
            }else{
              node.setUrl(nodeUrl);
            }
        } else {
          // relative child uris are resolved against this folder's uri
          if (!nodeUrl.startsWith("/api/v1/")) {
            // Plain concatenation adds no separator, so path "/api/v1/a/" with uri "b" gives
            // "/api/v1/a/b". The folder path must end with a separator for the join to form.
            nodeUrl = result.getPath() + nodeUrl;
          }
          node.setUrl(nodeUrl);
        }
      }

      node.setFolder(getStringOrDefault(jsonObject, "container", null));
      node.setSharingUri(getStringOrDefault(jsonObject, "sharingURI", null));
      // sharingData holds its own JSON text, which findPublicShareId parses separately to get the
      // public share id stored as the preview.
      String mRole2 = getStringOrDefault(jsonObject, "sharingData", null);
      node.setPreview(findPublicShareId(mRole2));

      node.setFormatsUri(getStringOrDefault(jsonObject, "formatsURI", null));
      applyActions(jsonObject, node);
      
      JSONArray ovds = getArrayOrEmpty(jsonObject, "overlays");
      if (ovds != null) {
        // The overlays array is read back as its text form, so only a single-entry list matches.
        // For example, ["shared"] is 10 characters and trims with substring(2, 8) to shared, while
        // a two-entry list keeps inner quotes and a comma and sets neither flag.
        String sharingString = getStringOrDefault(jsonObject, "overlays", null);
        // strip the surrounding [" and "] of the overlay list
        if (sharingString != null && sharingString.length() >= 4) {
          sharingString = sharingString.substring(2, sharingString.length()-2);

          if (sharingString.equals("shared")) {
            node.setShared(true);
          }

          if (sharingString.equals("recycle")) {
            node.setDeleted(true);
          }
        }
      }

      result.addChild(node);
    }
    return result;
  }

  /**
   * Returns the id of the first node entry whose icon is public, ignoring case. Null input, text
   * that is not JSON, or an entry missing icon (or a matching entry missing id) ends the scan with
   * null, even if a later entry would match.
   */
  private static String findPublicShareId(String shareJson) {
    if (shareJson == null) {
      return null;
    }
    try {
      final String tmp = "icon";
      JSONObject nodeInfo = new JSONObject(shareJson);
      JSONArray jsonArray = nodeInfo.getJSONArray("node");
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        if (jsonObject.getString(tmp).equalsIgnoreCase("public")) {
          return jsonObject.getString("id");
        }
      }
    } catch (JSONException e) {
      return null;
    }
    return null;
  }

  /**
   * Returns null for a non-zero ReturnCode or a missing Token. A missing GetTokenResponse,
   * ReturnCode or Response still throws.
   */
  public static String parseToken(String json)
      throws JSONException {

    JSONObject jsonResponse = new JSONObject(json);
    jsonResponse = jsonResponse.getJSONObject("GetTokenResponse");
    final int retCode = jsonResponse.getInt("ReturnCode");
    if (retCode != 0) {
      return null;
    }
    jsonResponse = jsonResponse.getJSONObject("Response");
    return getStringOrDefault(jsonResponse, "Token", null);
  }
}
