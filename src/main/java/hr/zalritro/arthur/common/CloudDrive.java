/*
 * Keeps app files in the Google Drive app-data space of the signed-in Google account, using Play
 * Services sign-in to obtain a one-time server auth code and plain HTTP calls to the OAuth token
 * and Drive files endpoints for everything else. Sign-in stores the auth code, which is all
 * connected() checks. store, load and remove then queue work on one background thread; each job
 * trades the code or a refresh token for a cached access token and then uploads, finds, downloads
 * or deletes files by name. Sign-in and download outcomes go to Natives.setCloudStatus, while
 * uploads are only logged. create() loads the client credentials into static fields and returns
 * null when either is empty.
 */
package hr.zalritro.arthur.common;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import hr.zalritro.arthur.common.utils.ConfigReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudDrive {

    /**
     * Instances come only from create(), which first loads the static client credentials.
     */
    private CloudDrive() {}

    /**
     * Static, so the values read by the latest create() call are shared by every instance.
     */
    private static String mDriveClientId;
    private static String mDriveClientSecret;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * One-time code from sign-in. Non-null means connected, and it is sent only while no refresh
     * token is held.
     */
    private String mAuthCode;
    private String mAccessToken;
    // Comes with the token the one-time auth code is traded for; later tokens are traded for it.
    private String mRefreshToken;
    /**
     * Elapsed-realtime deadline in milliseconds for mAccessToken; 0 means no usable token.
     */
    private long mTokenExpired;
    /**
     * A single thread, so queued uploads, downloads and removals run one at a time in submission
     * order and never overlap on the token fields.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    private static final String SCOPE_FILES = "https://www.googleapis.com/auth/drive.file";
    private static final String SCOPE_APPDATA = "https://www.googleapis.com/auth/drive.appdata";
    private static final String AUTH_REST_URL = "https://www.googleapis.com/oauth2/v4/token";
    private static final String FILES_REST_URL = "https://www.googleapis.com/drive/v3/files";
    private static final String MIME_TYPE = "application/octet-stream";

    private static final String CONTENT_TYPE_PARAM = "Content-Type: ";
    private static final String AUTHORIZATION_PARAM = "Authorization";
    private static final String BEARER_VAL = "Bearer ";
    private static final String CRLF = "\r\n";
    private static final String APP_FOLDER_ID = "appDataFolder";

    private static final int UNDEFINED = -1;
    private static final int ACCOUNT_CONNECTED = 0;
    private static final int FILE_CHANGED_REMOTELY = 1;
    private static final int FILE_ASYNC_DOWNLOAD = 5;
    private static final int FILE_DOWNLOAD_FAILED = -5;

    private GoogleSignInClient buildGoogleSignInClient(Context context) {
        // Requests the Drive file and app-data scopes plus a server auth code for the Drive client
        // id; requestAccessToken later exchanges that code for tokens.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(SCOPE_FILES), new Scope(SCOPE_APPDATA))
                .requestServerAuthCode(mDriveClientId)
                .requestEmail()
                .build();
        return GoogleSignIn.getClient(context, gso);
    }

    private boolean connected() {
        return mAuthCode != null;
    }

    public static CloudDrive create() {
        ConfigReader cr = new ConfigReader();
        mDriveClientId = cr.getString("drive_client_id");
        // An empty drive_client_id falls back to the default web client id. Unless both an id and
        // a secret are present, no instance is built and callers get null.
        if (mDriveClientId.length() == 0) {
            mDriveClientId = cr.getString("default_web_client_id");
        }
        mDriveClientSecret = cr.getString("drive_client_secret");
        CloudDrive cd;
        if (!mDriveClientId.isEmpty() && !mDriveClientSecret.isEmpty()) {
            cd = new CloudDrive();
        }
        else {
            cd = null;
        }
        return cd;
    }

    private String getLatestFileId(String fName) throws IOException, JSONException {
        String file_id;
        // check if drive file already exists; quotes and backslashes in the name are escaped for the query
        String queryString = "name = '" + fName.replace("\\", "\\\\").replace("'", "\\'") + "'";
        // Only the app-data space is searched. At most two matches are fetched, newest first, and
        // the first one returned is used.
        String url = FILES_REST_URL + "?q=" + URLEncoder.encode(queryString, "UTF-8") + "&spaces=" + APP_FOLDER_ID + "&pageSize=2" + "&orderBy=modifiedTime+desc";
        // Reads the mAccessToken field directly, so callers must run requestAccessToken first. A
        // status outside 2xx throws IOException.
        HttpURLConnection conn = prepareConnection("GET", new URL(url), mAccessToken);
        int responseCode = conn.getResponseCode();
        if (200 <= responseCode && responseCode <= 299) {
            // compose JSON from response
            StringBuilder fileInfo = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    fileInfo.append(line);
                }
            }
            conn.disconnect();
            JSONObject obj = new JSONObject(fileInfo.toString());
            JSONArray arr = obj.getJSONArray("files");
            // Null when no file of that name exists; otherwise the id of the first, most recently
            // modified match.
            if (arr.length() == 0) {
                file_id = null;
            }
            else {
                obj = arr.getJSONObject(0);
                file_id = obj.getString("id");
            }
        }
        else {
            throw new IOException("getLatestFileId HTTP error: " + responseCode);
        }
        return file_id;
    }

    private String requestAccessToken() throws IOException, JSONException {
        // Reuses the cached token until its deadline passes. Otherwise both fields are cleared
        // first, so a failed request leaves no stale token behind.
        if (mAccessToken != null && SystemClock.elapsedRealtime() < mTokenExpired) {
            return mAccessToken;
        }

        mTokenExpired = 0;
        mAccessToken = null;
        URL url = new URL(AUTH_REST_URL);

        HttpURLConnection conn = prepareConnection("POST", url, null);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // With a refresh token the body is a refresh_token grant; on first use it is an
        // authorization_code grant carrying the sign-in code and an empty redirect_uri.
        String paramstr = (mRefreshToken != null ? "refresh_token=" + mRefreshToken : "code=" + mAuthCode) + "&client_id=" + mDriveClientId + "&client_secret=" + mDriveClientSecret
                + (mRefreshToken != null ? "&grant_type=refresh_token" : "&redirect_uri=&grant_type=authorization_code");
        byte[] bodyBytes = paramstr.getBytes("UTF-8");

        try (OutputStream output = conn.getOutputStream()) {
            output.write(bodyBytes);
        }
        int responseCode = conn.getResponseCode();
        if (200 <= responseCode && responseCode <= 299) {
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                for (String line; (line = br.readLine()) != null;) {
                    sb.append(line);
                }
            }
            JSONObject obj = new JSONObject(sb.toString());
            mAccessToken = obj.getString("access_token");
            // A refresh response may omit refresh_token; the one already held is then kept.
            mRefreshToken = obj.optString("refresh_token", mRefreshToken);
            // expires_in is in seconds: 3600 gives a deadline 3,600,000 ms past the current
            // elapsed realtime, a clock that keeps counting through device sleep.
            long elapsed = obj.getLong("expires_in") * 1000;
            mTokenExpired = SystemClock.elapsedRealtime() + elapsed;
        }
        else {
            conn.disconnect();
            throw new IOException("requestAccessToken HTTP error:" + responseCode);
        }
        return mAccessToken;
    }

    private HttpURLConnection prepareConnection(String method, URL url, String accessToken) throws IOException {
        HttpURLConnection response = (HttpURLConnection) url.openConnection();
        response.setRequestMethod(method);
        response.setUseCaches(false);
        // Only POST requests write a body, so doOutput is enabled just for them. Only the connect
        // timeout is set, at 5 seconds.
        if (method.equals("POST")) {
            response.setDoOutput(true);
        }
        response.setDoInput(true);
        response.setConnectTimeout(5000);
        // The token endpoint call passes null here, so it carries no Authorization header.
        if (accessToken != null) {
            response.setRequestProperty(AUTHORIZATION_PARAM, BEARER_VAL + accessToken);
        }
        return response;
    }

    private void initDriveClient(GoogleSignInAccount googleSignInAccount) {
        AppLog.debug(this, "initDriveClient");
        // Stores the code without exchanging it; the token request waits until the first store,
        // load or remove. A null code reports UNDEFINED instead of ACCOUNT_CONNECTED.
        mAuthCode = googleSignInAccount.getServerAuthCode();
        int result = mAuthCode != null ? ACCOUNT_CONNECTED : UNDEFINED;
        Natives.setCloudStatus(result, "");
    }

    @Nullable
    private App getMainActivity() {
        Activity activity = AppClass.getInstance().getCurrentActivity();
        // Null when there is no current activity; otherwise the activity is cast to App.
        return (activity == null ? null : (App) activity);
    }

    private void readFileFromDrive(String fName, String fPath) throws IOException, JSONException {
        // The token comes first because getLatestFileId reads mAccessToken rather than taking it
        // as a parameter.
        String accessToken = requestAccessToken();
        String fileId = getLatestFileId(fName); // returns latest file_id
        // alt=media asks Drive for the file bytes instead of its metadata. They are copied to
        // fPath in 4 KB chunks, overwriting any existing local file.
        String url = FILES_REST_URL + "/" + fileId + "?alt=media";
        HttpURLConnection conn = prepareConnection("GET", new URL(url), accessToken);
        try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(new File(fPath))) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
        }
        conn.disconnect();
    }

    private void removeFile(String fName) throws IOException, JSONException {
        String accessToken = requestAccessToken();
        // Only the newest file with this name is deleted; older copies from earlier uploads
        // remain.
        String fileId = getLatestFileId(fName); // returns latest file_id
        String url = FILES_REST_URL + "/" + fileId;
        HttpURLConnection conn = prepareConnection("DELETE", new URL(url), accessToken);
        String responseMsg = conn.getResponseMessage();
        int responseCode = conn.getResponseCode();
        conn.disconnect();

        // Any status outside 200..299 becomes an IOException, which remove() routes to its failure
        // listener.
        if (200 > responseCode || responseCode > 299) {
            throw new IOException("updateFile: unable to remove file: " + responseCode + " msg " + responseMsg);
        }
    }

    private void reportAndSignOut(Exception e) {
        if (e == null) {
            AppLog.debug(this, "remove: file removed");
        }
        else {
            AppLog.debug(this, "remove: file not removed", e);
        }
        // Sign-out follows every removal attempt, whether it succeeded or failed.
        signOut();
    }

    private void showLogin(App app) {
        AppLog.debug(this, "signIn: couldn't silently sign in -> showing login popup");
        // Kept in the field so that signOut later acts on the same client that produced the
        // sign-in intent.
        mGoogleSignInClient = buildGoogleSignInClient(app);
        // The callback ignores the result code and reads the account from the returned intent. A
        // cancelled or failed sign-in reaches the failure listener and reports UNDEFINED.
        app.startForResult(mGoogleSignInClient.getSignInIntent(), (code, result, intent) -> GoogleSignIn.getSignedInAccountFromIntent(intent)
                .addOnSuccessListener(googleSignInAccount -> {
                    initDriveClient(googleSignInAccount);
                    AppLog.debug(this, "showLogin: succeeded");
                })
                .addOnFailureListener(e -> {
                    AppLog.debug(this, "showLogin: failed", e);
                    Natives.setCloudStatus(UNDEFINED, "");
                })
        );
    }

    private void signOut() {
        AppLog.debug(this, "signOut");
        // Acts only when both an auth code and a client exist; it then clears the client together
        // with every token field.
        if (connected() && mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut();
            mGoogleSignInClient = null;
            mAuthCode = null;
            mAccessToken = null;
            mRefreshToken = null;
            mTokenExpired = 0;
        }
    }

    private void uploadFile(String fName, String fPath) throws IOException, JSONException {
        File fileContent = new File(fPath);
        String accessToken = requestAccessToken();
        // The boundary is pb followed by the current time in milliseconds, so it differs between
        // uploads.
        String multipartBoundary = "pb" + System.currentTimeMillis();
        // Sends one multipart/related request to the upload variant of the files endpoint: JSON
        // metadata first, then the raw file bytes. Each call creates a new Drive file, and
        // getLatestFileId later picks the newest one by modified time.
        HttpURLConnection conn = prepareConnection("POST", new URL(FILES_REST_URL.replace("/drive/v3/", "/upload/drive/v3/") + "?uploadType=multipart"), accessToken);
        conn.setRequestProperty("Content-Type", "multipart/related; boundary=" + multipartBoundary);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US);
        format.format(new Date());
        // The escaped slash is still valid JSON and reads back as the same MIME type.
        String mimeType = MIME_TYPE.replace("/", "\\/");
        // The parents entry places the file in the app-data folder, the space that getLatestFileId
        // searches.
        String metaData = "{\"name\":" + JSONObject.quote(fName) + ",\"mimeType\":\"" + mimeType + "\",\"parents\":[\"" + APP_FOLDER_ID + "\"]}";
        String boundary = "--" + multipartBoundary + CRLF;
        boundary += CONTENT_TYPE_PARAM + "application/json; charset=UTF-8" + CRLF;
        boundary += CRLF;
        boundary += metaData + CRLF;
        boundary += CRLF;
        boundary += "--" + multipartBoundary + CRLF;
        boundary += CONTENT_TYPE_PARAM + MIME_TYPE + CRLF;
        boundary += CRLF;
        byte[] preamble = boundary.getBytes("UTF-8");
        String epilogue = CRLF + "--" + multipartBoundary + "--";
        byte[] limiter = epilogue.getBytes("UTF-8");
        // Declared up front as preamble bytes plus file length plus closing delimiter. With a
        // 13-digit time the delimiter is 2 + 2 + 15 + 2 = 21 bytes.
        conn.setRequestProperty("Content-Length", String.valueOf(preamble.length + fileContent.length() + limiter.length));
        try (OutputStream output = conn.getOutputStream()) {
            try (FileInputStream inputStream = new FileInputStream(fileContent)) {
                output.write(preamble);
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
                output.write(limiter);
                output.flush();
            }
        }
        String responseMsg = conn.getResponseMessage();
        int responseCode = conn.getResponseCode();
        conn.disconnect();

        // Only exactly 200 counts as success here, not the whole 2xx range that the other calls
        // accept.
        if (200 != responseCode) {
            throw new IOException("updateFile: unable to update file: " + responseCode + " msg " + responseMsg);
        }
    }

    /**
     * Disconnect from the drive.
     */
    public final void disconnect() {
        // Clears the credentials so connected() turns false. It keeps the sign-in client and does
        // not sign out of the Google account.
        mAuthCode = null;
        mAccessToken = null;
        mRefreshToken = null;
        mTokenExpired = 0;
    }

    /**
     * Called to load the latest drive file with given key.
     */
    public int load(String fName, String fPath) {
        AppLog.debug(this, String.format("load (key = %s, localName = %s)", fName, fPath));
        // Returns 0 when not connected. Otherwise it returns FILE_ASYNC_DOWNLOAD at once, and the
        // real outcome arrives later through setCloudStatus.
        if (!connected()) {
            AppLog.warn(this, "load: not connected");
            return 0;
        }
        Tasks.call(mExecutor, () -> {
            readFileFromDrive(fName, fPath);
            return true;
        }).addOnSuccessListener(bool -> {
            AppLog.debug(this, "downloadFile: file downloaded");
            Natives.setCloudStatus(FILE_ASYNC_DOWNLOAD, fName);
        }).addOnFailureListener(e -> {
            AppLog.debug(this, "downloadFile: unable to download file", e);
            Natives.setCloudStatus(FILE_DOWNLOAD_FAILED, fName);
        });
        return FILE_ASYNC_DOWNLOAD;
    }

    /**
     * Called when initiating login procedure.
     */
    public void login(boolean gui) {
        AppLog.debug(this, String.format("login (showUI = %s)", gui));
        signIn(gui);
    }

    /**
     * Remove file from the drive.
     */
    public void remove(String fName) {
        AppLog.debug(this, String.format("remove (key = %s)", fName));
        if (!connected()) {
            AppLog.warn(this, "remove: not connected");
            return;
        }
        Tasks.call(mExecutor, () -> {
            removeFile(fName);
            return null;
        }).addOnSuccessListener(o -> reportAndSignOut(null)).addOnFailureListener(this::reportAndSignOut);
    }

    /**
     * Attempt to login silently, falling back to the login UI when allowed.
     */
    public void signIn(boolean gui) {
        App app = getMainActivity();
        if (app == null) {
            AppLog.error(this, "signIn: silent sign in failed -> no activity");
            Natives.setCloudStatus(UNDEFINED, "");
            return;
        }
        // With no earlier signed-in account only the interactive flow can help, so gui chooses
        // between the login popup and reporting UNDEFINED.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(AppClass.getInstance());
        if (account == null) {
            if (gui) {
                // we were not signed in at all, try gui sign in
                showLogin(app);
            }
            else {
                AppLog.error(this, "signIn: silent sign in failed -> not logged in");
                Natives.setCloudStatus(UNDEFINED, "");
            }
            return;
        }
        AppLog.debug(this, "signIn: found last signed in account");
        mGoogleSignInClient = buildGoogleSignInClient(app);
        // Silent sign-in returns a fresh account and server auth code. If it fails, gui again
        // chooses between the popup and UNDEFINED.
        mGoogleSignInClient.silentSignIn()
                .addOnSuccessListener(googleSignInAccount -> {
                    AppLog.debug(this, "signIn: silently signed in");
                    initDriveClient(googleSignInAccount);
                })
                .addOnFailureListener(e -> {
                    if (gui) {
                        showLogin(app);
                    }
                    else {
                        AppLog.debug(this, "signIn: silent sign in failed -> not logged in", e);
                        Natives.setCloudStatus(UNDEFINED, "");
                    }
                });
    }

    /**
     * Upload file to the drive.
     */
    public void store(String fName, String fPath) {
        AppLog.debug(this, String.format("store (key = %s, fName = %s)", fName, fPath));
        if (!connected()) {
            AppLog.warn(this, "store: not connected");
            return;
        }
        // Upload outcomes are only logged; unlike load, no status is reported.
        Tasks.call(mExecutor, () -> {
            uploadFile(fName, fPath);
            return true;
        }).addOnSuccessListener(bool -> AppLog.debug(this, "updateFile: file updated"))
                .addOnFailureListener(e -> AppLog.debug(this, "updateFile: unable to update file", e));
    }

}
