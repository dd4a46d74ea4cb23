/*
 * Keeps named files in the Google Drive app data folder in step with local files, using the Drive
 * v3 REST API behind a Google sign-in. create() loads the client id and secret into static fields,
 * then signIn or login gets a server auth code through GoogleSignInClient, either silently or
 * through the showLogin popup, and initDriveClient stores it. load, store and remove do nothing
 * until that code is held; each one queues its network work on one single-thread executor. Each
 * network step first calls requestAccessToken, which trades the auth code or refresh token for a
 * cached bearer token. Outcomes reach native code through Natives.setCloudStatus or only the log,
 * and remove signs out when it finishes.
 */
package hr.zalritro.arthur.services.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.AppLog;
import hr.zalritro.arthur.common.Natives;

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

import media.ConfigStore;

public class GoogleCloudDrive {
    /**
     * Status codes sent to Natives.setCloudStatus; load returns FILE_ASYNC_DOWNLOAD at once, then
     * later sends it again or FILE_DOWNLOAD_FAILED together with the key.
     */
    private static final int ACCOUNT_CONNECTED = 0;
    @SuppressWarnings("unused")
    private static final int UNDEFINED = -1;
    private static final int FILE_CHANGED_REMOTELY = 1;
    private static final int FILE_ASYNC_DOWNLOAD = 5;
    private static final int FILE_DOWNLOAD_FAILED = -5;

    private static final String FILES_REST_URL = "https://www.googleapis.com/drive/v3/files";
    /**
     * Used both as the search space when listing and as the parent of each upload, so the files
     * live in the app's hidden Drive folder.
     */
    private static final String APP_FOLDER_ID = "appDataFolder";

    /**
     * Both scopes are requested at sign-in and so cover the bearer token used for the list,
     * download, upload and delete calls.
     */
    private static final String SCOPE_FILES = "https://www.googleapis.com/auth/drive.file";
    private static final String SCOPE_APPDATA = "https://www.googleapis.com/auth/drive.appdata";

    private static final String AUTH_REST_URL = "https://www.googleapis.com/oauth2/v4/token";
    /**
     * Keeps its trailing space, so the header reads "Bearer <token>".
     */
    private static final String BEARER_VAL = "Bearer ";
    private static final String AUTHORIZATION_PARAM = "Authorization";
    private static final String MIME_TYPE = "application/octet-stream";
    /**
     * Header line written inside the multipart body, not set as a connection property; CRLF ends
     * each line of that body.
     */
    private static final String CONTENT_TYPE_PARAM = "Content-Type: ";
    private static final String CRLF = "\r\n";

    /**
     * The one setting of the REST addresses here: the system property googleapis.url, when set,
     * takes the place of their https://www.googleapis.com part (a run points it at a local server).
     */
    private static final String API_HOST = "https://www.googleapis.com";

    /**
     * Static and set by create(), so every instance shares them; both go into the token request,
     * and the id also goes into requestServerAuthCode.
     */
    private static String mDriveClientId;
    private static String mDriveClientSecret;

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * One thread, so queued downloads, uploads and deletes run one at a time in the order they
     * were queued, and the token fields are not refreshed by two of them at once.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    /**
     * One-time server auth code from the signed-in account; non-null is what connected() treats as
     * connected.
     */
    private String mAuthCode;

    private String mAccessToken;
    /**
     * Comes with the token the auth code is traded for; the code is good only once, so later tokens
     * are traded for this.
     */
    private String mRefreshToken;
    /**
     * Deadline on the SystemClock.elapsedRealtime clock, in milliseconds; 0 together with a null
     * token forces a new token request.
     */
    private long mTokenExpired;

    /**
     * Private, so callers get instances only through create(), which checks services and
     * credentials first.
     */
    private GoogleCloudDrive() {
    }

    /**
     * requestServerAuthCode makes the signed-in account carry the one-time code that
     * requestAccessToken later trades for tokens, so mDriveClientId must already be set by
     * create().
     */
    private GoogleSignInClient buildGoogleSignInClient(Context context) {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope(SCOPE_FILES), new Scope(SCOPE_APPDATA))
                        .requestServerAuthCode(mDriveClientId)
                        .requestEmail()
                        .build();
        return GoogleSignIn.getClient(context, signInOptions);
    }

    private boolean connected() {
        return mAuthCode != null;
    }

    /**
     * Swaps the default host for the googleapis.url system property; with the property unset the
     * URL comes back unchanged.
     */
    private static String endpoint(String url) {
        return url.replace(API_HOST, System.getProperty("googleapis.url", API_HOST));
    }

    /**
     * Returns null when Google services are missing, or when the client id or the secret is still
     * empty. An empty drive_client_id falls back to default_web_client_id, so only an empty
     * secret, or empty values for both ids, ends with null.
     */
    public static Object create() {
        if (!Helpers.hasGoogleServices(AppClass.getAppContext())) return null;

        ConfigStore conf = new ConfigStore();
        mDriveClientId = conf.get("drive_client_id");
        if (mDriveClientId.length() == 0) {
            mDriveClientId = conf.get("default_web_client_id");
        }
        mDriveClientSecret = conf.get("drive_client_secret");

        if (mDriveClientId.isEmpty() || mDriveClientSecret.isEmpty()) return null;

        return new GoogleCloudDrive();
    }

    /**
     * Looks the name up in appDataFolder and returns the id of the newest match, or null when there
     * is none; a non-2xx status throws. It sends mAccessToken, so requestAccessToken must run
     * first. Example: o'k becomes the query name = 'o\'k'.
     */
    private String getLatestFileId(String fname) throws IOException, JSONException {
        // escape backslashes and quotes so the name stays a single query literal
        String safeName = String.valueOf(fname).replace("\\", "\\\\").replace("'", "\\'");
        String query = "name = '" + safeName + "'";
        String encodedQ = URLEncoder.encode(query, "UTF-8");
        // Ordered newest modification first, so entry 0 of the result is the latest upload of that
        // name; pageSize=2 only bounds the reply.
        String urlStr = endpoint(FILES_REST_URL) + "?q=" + encodedQ + "&spaces=" + APP_FOLDER_ID + "&pageSize=2"
                + "&orderBy=modifiedTime+desc";
        URL url = new URL(urlStr);

        HttpURLConnection conn = prepareConnection("GET", url, mAccessToken);
        int resp = conn.getResponseCode();
        if (resp < 200 || resp > 299) {
            throw new IOException("getLatestFileId HTTP error: " + resp);
        }

        StringBuilder content = new StringBuilder();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(conn.getInputStream()))) {
            String line;
            while ((line = in.readLine()) != null) {
                content.append(line);
            }
        }
        conn.disconnect();

        JSONObject resObj = new JSONObject(content.toString());
        JSONArray files = resObj.getJSONArray("files");

        if (files.length() == 0) return null;
        JSONObject fileObj = files.getJSONObject(0);
        return fileObj.getString("id");
    }

    /**
     * Null when no activity is current; otherwise the current activity is cast to App, which
     * signIn needs for its result callback.
     */
    @Nullable
    private App getMainActivity() {
        Activity act = App.getCurrentActivity();
        if (act == null) return null;
        return (App)act;
    }

    /**
     * Reports ACCOUNT_CONNECTED only when the account carries an auth code; otherwise mAuthCode
     * becomes null, connected() turns false and UNDEFINED is reported.
     */
    private void initDriveClient(GoogleSignInAccount acc) {
        AppLog.info(this, "initDriveClient");

        mAuthCode = acc.getServerAuthCode();
        if (mAuthCode != null) {
            Natives.setCloudStatus(ACCOUNT_CONNECTED, "");
        } else {
            Natives.setCloudStatus(UNDEFINED, "");
        }
    }

    /**
     * Only POST enables output, so GET and DELETE send no body. Connects time out after 5 s. A
     * null token sends no Authorization header, which the token request relies on.
     */
    private HttpURLConnection prepareConnection(String method, URL url, String token) throws IOException {
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        con.setRequestMethod(method);
        con.setUseCaches(false);
        if (method.equals("POST")) con.setDoOutput(true);
        con.setDoInput(true);
        con.setConnectTimeout(5 * 1000);
        if (token != null) con.setRequestProperty(AUTHORIZATION_PARAM, BEARER_VAL + token);
        return con;
    }

    /**
     * alt=media returns the file bytes rather than its metadata; they overwrite localName once all
     * have come, so a broken download leaves it as it was.
     */
    private void readFileFromDrive(String fName, String localName) throws IOException, JSONException {
        // Called first so the mAccessToken that getLatestFileId sends is current.
        String token = requestAccessToken();

        String fileId = getLatestFileId(fName);
        String urlStr = endpoint(FILES_REST_URL) + "/" + fileId + "?alt=media";
        URL url = new URL(urlStr);
        HttpURLConnection con = prepareConnection("GET", url, token);

        // Bytes go to a ".part" sibling file first; only the rename below replaces localName.
        File part = new File(localName + ".part");
        try (InputStream in = con.getInputStream()) {
            try (FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[4096];
                for (;;) {
                    int nread = in.read(buffer);
                    if (nread == -1) break;
                    out.write(buffer, 0, nread);
                }
                out.flush();
            }
        }
        if (!part.renameTo(new File(localName))) throw new IOException("unable to write " + localName);

        con.disconnect();
    }

    /**
     * Deletes only the newest file with that name; older uploads of the same name stay in the
     * folder.
     */
    private void removeFile(String fName) throws IOException, JSONException {
        String token = requestAccessToken();

        String fileId = getLatestFileId(fName);
        String urlStr = endpoint(FILES_REST_URL) + "/" + fileId;
        URL url = new URL(urlStr);
        HttpURLConnection conn = prepareConnection("DELETE", url, token);

        String msg = conn.getResponseMessage();
        int resp = conn.getResponseCode();

        conn.disconnect();

        if (resp < 200 || resp > 299) {
            throw new IOException("updateFile: unable to remove file: " + resp + " msg " + msg);
        }
    }

    /**
     * A null exception means the delete succeeded. Sign-out runs either way, so after remove the
     * user must sign in again before load or store work.
     */
    private void reportAndSignOut(Exception e) {
        if (e == null) {
            AppLog.info(this, "remove: file removed");
        } else {
            AppLog.error(this, "remove: file not removed", e);
        }

        signOut();
    }

    /**
     * Returns the cached token until its deadline passes. After that it POSTs a form: with a
     * refresh token it uses grant_type=refresh_token, otherwise it sends the auth code with
     * grant_type=authorization_code and an empty redirect_uri. Example: expires_in 3600 read at
     * elapsed time 10,000 ms sets the deadline to 3,610,000 ms.
     */
    private String requestAccessToken() throws IOException, JSONException {
        if (mAccessToken != null) {
            if (SystemClock.elapsedRealtime() < mTokenExpired) return mAccessToken;
        }

        // Cleared before the request, so a failed exchange leaves no stale token and the next call
        // tries again.
        mTokenExpired = 0;
        mAccessToken = null;
        URL url = new URL(endpoint(AUTH_REST_URL));

        HttpURLConnection con = prepareConnection("POST", url, null);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        String param = (mRefreshToken != null ? "refresh_token=" + mRefreshToken : "code=" + mAuthCode)
                + "&client_id=" + mDriveClientId
                + "&client_secret=" + mDriveClientSecret
                + (mRefreshToken != null ? "&grant_type=refresh_token" : "&redirect_uri=&grant_type=authorization_code");
        byte[] postData = param.getBytes("UTF-8");
        try (OutputStream os = con.getOutputStream()) {
            os.write(postData);
        }

        final int responseCode = con.getResponseCode();
        if (HttpURLConnection.HTTP_OK <= responseCode && responseCode <= 299) {
            StringBuilder json = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    json.append(line);
                }
            }

            JSONObject jsonObj = new JSONObject(json.toString());
            mAccessToken = jsonObj.getString("access_token");
            // A reply without refresh_token keeps the one already held, so a refresh does not lose
            // it.
            mRefreshToken = jsonObj.optString("refresh_token", mRefreshToken);
            long expiresInSec = jsonObj.getLong("expires_in");
            // Seconds become milliseconds on the same clock that the check at the top reads.
            mTokenExpired = SystemClock.elapsedRealtime() + expiresInSec * 1000;

            return mAccessToken;
        } else {
            con.disconnect();
            throw new IOException("requestAccessToken HTTP error:" + responseCode);
        }
    }

    /**
     * Builds a fresh client and shows the account picker; the result intent is turned back into an
     * account, and success goes to initDriveClient while failure reports UNDEFINED.
     */
    private void showLogin(App act) {
        AppLog.info(this, "signIn: couldn't silently sign in -> showing login popup");

        mGoogleSignInClient = buildGoogleSignInClient(act);
        Intent intentPopup = mGoogleSignInClient.getSignInIntent();

        act.startActivityForResultWithCallback(intentPopup, (requestCode, resultCode, data) -> {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            task
                .addOnSuccessListener(acc -> {
                    initDriveClient(acc);
                    AppLog.info(this, "showLogin: succeeded");
                })
                .addOnFailureListener(e -> {
                    AppLog.error(this, "showLogin: failed", e);
                    Natives.setCloudStatus(UNDEFINED, "");
                });
        });
    }

    /**
     * Does nothing when not connected. The codes and tokens are cleared only when a sign-in client
     * is also held.
     */
    private void signOut() {
        AppLog.info(this, "signOut");

        if (!connected()) return;

        if (mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut();
            mGoogleSignInClient = null;
            mAuthCode = null;
            mAccessToken = null;
            mRefreshToken = null;
            mTokenExpired = 0;
        }
    }

    /**
     * POSTs a new file rather than updating one, so each store adds another file of that name;
     * getLatestFileId's newest-first order is what makes later reads and deletes see the latest
     * copy. The body is multipart/related: a JSON metadata part, then the raw file bytes, then the
     * closing boundary.
     */
    private void uploadFile(String fname, String localName) throws IOException, JSONException {
        final File localFile = new File(localName);

        final String token = requestAccessToken();
        // Made from the current time in milliseconds; multipart needs a boundary that does not
        // occur inside the parts.
        final String boundary = "pb" + System.currentTimeMillis();
        final String urlStr = endpoint(API_HOST + "/upload/drive/v3/files?uploadType=multipart");
        final URL url = new URL(urlStr);
        HttpURLConnection con = prepareConnection("POST", url, token);
        con.setRequestProperty("Content-Type", "multipart/related; boundary=" + boundary);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US);
        String date = sdf.format(new Date());

        String metadata = "{"
                + "\"name\":" + JSONObject.quote(String.valueOf(fname))

                + ",\"mimeType\":\"" + MIME_TYPE.replaceAll("/", "\\\\/") + "\""
                + ",\"parents\":[\"" + APP_FOLDER_ID + "\"]"

                + "}";

        String postData = "--" + boundary + CRLF
                + CONTENT_TYPE_PARAM + "application/json; charset=UTF-8" + CRLF + CRLF
                + metadata + CRLF + CRLF
                + "--" + boundary + CRLF
                + CONTENT_TYPE_PARAM + MIME_TYPE + CRLF + CRLF
                ;

        byte[] postDataBytes = postData.getBytes("UTF-8");
        byte[] finalPart = (CRLF + "--" + boundary + "--").getBytes("UTF-8");

        // Sent up front, so it must equal the bytes written below: header bytes, plus the file
        // length read here, plus the closing bytes. The file must not change size between this
        // line and the copy.
        long bodyLen = postDataBytes.length + localFile.length() + finalPart.length;
        con.setRequestProperty("Content-Length", String.valueOf(bodyLen));

        try (OutputStream os = con.getOutputStream()) {
            try (FileInputStream fis = new FileInputStream(localFile)) {
                os.write(postDataBytes);

                byte[] buffer = new byte[4096];
                for (;;) {
                    int nread = fis.read(buffer);
                    if (nread == -1) break;
                    os.write(buffer, 0, nread);
                }

                os.write(finalPart);

                os.flush();
            }
        }

        final String msg = con.getResponseMessage();
        final int resp = con.getResponseCode();
        con.disconnect();
        // Only 200 counts as success here, while the list and delete calls accept any 2xx.
        if (resp != HttpURLConnection.HTTP_OK) {
            throw new IOException("updateFile: unable to update file: " + resp + " msg " + msg);
        }
    }

    /**
     * Drops the auth code and tokens only; the sign-in client and the Google session stay as they
     * are.
     */
    public final void disconnect() {
        mAuthCode = null;
        mAccessToken = null;
        mRefreshToken = null;
        mTokenExpired = 0;
    }

    /**
     * Returns 0 when not connected; otherwise it queues the download and returns
     * FILE_ASYNC_DOWNLOAD straight away, and the real outcome arrives later through setCloudStatus
     * with the key.
     */
    public int load(String key, String localName) {
        AppLog.info(this, String.format("load (key = %s, localName = %s)", key, localName));

        if (!connected()){
            AppLog.warn(this, "load: not connected");
            return 0;
        }

        Tasks.call(mExecutor, () -> {
            readFileFromDrive(key, localName);
            return true;
        })
        .addOnSuccessListener(v -> {
            AppLog.info(this, "downloadFile: file downloaded");
            Natives.setCloudStatus(FILE_ASYNC_DOWNLOAD, key);
        })
        .addOnFailureListener(e -> {
            AppLog.error(this, "downloadFile: unable to download file", e);
            Natives.setCloudStatus(FILE_DOWNLOAD_FAILED, key);
        });

        return FILE_ASYNC_DOWNLOAD;
    }

    @SuppressWarnings("unused")
    public void login(boolean withUI) {
        AppLog.info(this, String.format("login (showUI = %s)", withUI));
        signIn(withUI);
    }

    /**
     * Queues the delete of the newest file named key; the outcome is only logged, and sign-out
     * follows (see reportAndSignOut).
     */
    public void remove(String key) {
        AppLog.info(this, String.format("remove (key = %s)", key));

        if (!connected()){
            AppLog.warn(this, "remove: not connected");
            return;
        }

        Tasks.call(mExecutor, () -> {
            removeFile(key);
            return null;
        })
        .addOnSuccessListener(v -> reportAndSignOut(null))
        .addOnFailureListener(this::reportAndSignOut);
    }

    /**
     * With no current activity, status is UNDEFINED. With no remembered account, the popup opens
     * when withUI is true, otherwise UNDEFINED. With a remembered account it tries a silent
     * sign-in first, then falls back to the popup or UNDEFINED when that fails.
     */
    public void signIn(boolean withUI) {
        final App act = getMainActivity();
        if (act == null) {
            AppLog.error(this, "signIn: silent sign in failed -> no activity");
            Natives.setCloudStatus(UNDEFINED, "");
            return;
        }

        final Context ctx = AppClass.getAppContext();
        final GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(ctx);
        if (acc == null) {
            if (!withUI) {
                AppLog.error(this, "signIn: silent sign in failed -> not logged in");
                Natives.setCloudStatus(UNDEFINED, "");
                return;
            }
            showLogin(act);
            return;
        }
        AppLog.info(this, "signIn: found last signed in account");

        mGoogleSignInClient = buildGoogleSignInClient(act);
        mGoogleSignInClient.silentSignIn()
                .addOnSuccessListener(account -> {
                    AppLog.info(this, "signIn: silently signed in");
                    initDriveClient(account);
                })

                .addOnFailureListener(e -> {
                    if (withUI) {
                        showLogin(act);
                        return;
                    }

                    AppLog.error(this, "signIn: silent sign in failed -> not logged in", e);
                    Natives.setCloudStatus(UNDEFINED, "");
                });
    }

    /**
     * key is the Drive file name and fname the local path to upload; success and failure are only
     * logged, and no status goes to native code.
     */
    public void store(String key, String fname) {
        AppLog.info(this, String.format("store (key = %s, fName = %s)", key, fname));

        if (!connected()) {
            AppLog.warn(this, "store: not connected");
            return;
        }

        Tasks.call(mExecutor, () -> {
            uploadFile(key, fname);
            return true;
        })
        .addOnSuccessListener(v -> AppLog.info(this, "updateFile: file updated"))
        .addOnFailureListener(e -> AppLog.error(this, "updateFile: unable to update file", e));
    }
}
