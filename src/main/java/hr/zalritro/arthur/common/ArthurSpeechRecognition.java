/*
 * Wraps Android's SpeechRecognizer behind integer status codes that a caller polls. initialize()
 * asks for the record-audio permission and, once it is granted, sends an ordered broadcast to the
 * recognizer's language-details receiver; the reply can replace the built-in locale list and sets
 * the init status to GRANTED. start(language) maps the requested tag onto a known locale, disarms
 * the listener flags and begins listening. The anonymous listener then moves the shared task
 * status through IDLE, RECORDING and PROCESSING to DONE or ERROR, and stores the top partial or
 * final transcript for result() to read.
 */
package hr.zalritro.arthur.common;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import hr.zalritro.arthur.common.utils.PermissionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArthurSpeechRecognition {
    /**
     * Setup outcomes, reported to callers by numeric id through initStatus(): UNDETERMINED while
     * the permission and details requests are pending, LIMITED when no recognizer activity exists,
     * DENIED on a refused permission, and GRANTED once the details reply arrives.
     */
    public enum VoiceRecognitionInitStatus {
        UNAVAILABLE(0),
        DENIED(1),
        UNDETERMINED(2),
        LIMITED(3),
        GRANTED(4);

        public final int id;

        VoiceRecognitionInitStatus(int id) {
            this.id = id;
        }
    }

    /**
     * Session progress, reported to callers by numeric id through status().
     */
    public enum VoiceRecognitionTaskStatus {
        IDLE(0),
        RECORDING(1),
        PROCESSING(2),
        DONE(3),
        ERROR(4);

        public final int id;

        VoiceRecognitionTaskStatus(int id) {
            this.id = id;
        }
    }

    /**
     * Candidate tags for matchLanguage, seeded with a fixed list and replaced wholesale when the
     * details reply carries a supported-languages list.
     */
    private final ArrayList<String> mLocales = new ArrayList<>();
    private final Context mContext;
    private final SpeechRecognizer mSpeechRecognizer;
    private VoiceRecognitionTaskStatus mStatus;
    private VoiceRecognitionInitStatus mInitStatus = VoiceRecognitionInitStatus.UNDETERMINED;
    /**
     * Top hypothesis of the latest partial or final result; it stays null until the first callback
     * writes it.
     */
    private String mResult;

    public ArthurSpeechRecognition(Context c) {
        mContext = c;
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(c);
        this.mStatus = VoiceRecognitionTaskStatus.IDLE;
        // mListener is assigned by a field initializer, and those run before the constructor body,
        // so it is already non-null here despite being declared further down.
        mSpeechRecognizer.setRecognitionListener(mListener);

        this.mLocales.addAll(Arrays.asList("en-GB", "en-US", "de-DE", "fr-FR", "he-IL", "hr-HR",
                "ar", "es-ES", "pt-PT", "ru-RU", "sv-SE", "el-GR", "it-IT", "pl-PL", "nl-NL",
                "uk-UA", "ro-RO", "sl-SI"));
    }

    /**
     * Asks the package manager for activities handling the recognize-speech action and returns
     * false on a null or empty list.
     */
    public static boolean isSpeechAvailable(Context c) {
        List<ResolveInfo> activities = c.getPackageManager().queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

        return (activities != null) && (activities.size() > 0);
    }

    /**
     * When there is no details intent, setup ends at LIMITED and nothing is broadcast; otherwise
     * GRANTED is set later, by LanguageDetailsReceiver.
     */
    private void getLanguageDetails() {
        Intent detailsIntent = getVoiceDetailsIntent();

        if (detailsIntent == null) {
            AppLog.warn(this, "There is no activity to recognize speech!");
            mInitStatus = VoiceRecognitionInitStatus.LIMITED;
            return;
        }

        LanguageDetailsReceiver langDetails = new LanguageDetailsReceiver();
        // LanguageDetailsReceiver runs last in the ordered broadcast, after the recognizer's
        // receiver has filled in the result extras, which is why it reads getResultExtras rather
        // than the intent.
        mContext.sendOrderedBroadcast(detailsIntent, null, langDetails,
                null, Activity.RESULT_OK, null, null);
    }

    private static Intent getRecognizeIntent(String locale) {
        Intent ri = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        ri.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
        ri.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        ri.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, AppClass.getContext().getPackageName());
        // Partial results let onPartialResults keep mResult updated while the user is still
        // speaking.
        ri.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        return ri;
    }

    /**
     * Unlisted codes keep the default message; for example ERROR_NO_MATCH logs "No match", while
     * an unknown code logs the retry text.
     */
    private static String diagnoseErrorCode(int errorCode) {
        String message = "Didn't understand, please try again.";

        switch (errorCode) {

            case SpeechRecognizer.ERROR_AUDIO 				: message = "Audio recording error"; break;
            case SpeechRecognizer.ERROR_CLIENT 				: message = "Client side error"; break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS : message = "Insufficient permissions"; break;
            case SpeechRecognizer.ERROR_NETWORK 			: message = "Network error"; break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT 	: message = "Network timeout"; break;
            case SpeechRecognizer.ERROR_NO_MATCH 			: message = "No match"; break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY 	: message = "RecognitionService busy"; break;
            case SpeechRecognizer.ERROR_SERVER 				: message = "error from server"; break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT 		: message = "No speech input"; break;
        }

        return message;
    }

    /**
     * onReadyForSpeech arms all three flags and reset() disarms them. While armed, the beginning
     * hook fires at most once and the end and error hooks fire on every callback, so events
     * outside a ready session never reach the handle hooks.
     */
    abstract static class FlaggedRecognitionListener implements RecognitionListener {
        protected boolean doError;
        protected boolean doEndOfSpeech;
        protected boolean doBeginningOfSpeech;

        public FlaggedRecognitionListener() {
        }

        public void reset() {
            this.doError = false;
            this.doEndOfSpeech = false;
            this.doBeginningOfSpeech = false;
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            this.doError = true;
            this.doEndOfSpeech = true;
            this.doBeginningOfSpeech = true;
        }

        @Override
        public void onBeginningOfSpeech() {
            AppLog.info(this, "onBeginningOfSpeech: doEndOfSpeech: " + this.doEndOfSpeech);
            AppLog.info(this, "onBeginningOfSpeech: doError: " + this.doError);
            AppLog.info(this, "onBeginningOfSpeech: doBeginningOfSpeech: " + this.doBeginningOfSpeech);

            // Clearing the flag makes repeated beginning callbacks in one session call
            // handleBeginningOfSpeech only once.
            if (this.doBeginningOfSpeech) {
                this.doBeginningOfSpeech = false;
                handleBeginningOfSpeech();
            }

        }

        @Override
        public void onEndOfSpeech() {
            AppLog.info(this, "onEndOfSpeech: doEndOfSpeech: " + this.doEndOfSpeech);
            AppLog.info(this, "onEndOfSpeech: doError: " + this.doError);
            AppLog.info(this, "onEndOfSpeech: doBeginningOfSpeech: " + this.doBeginningOfSpeech);
            
            // doEndOfSpeech is never cleared here, so each end callback while armed calls the hook
            // again.
            if (this.doEndOfSpeech) {
                handleEndOfRecognition();
            }
        }

        @Override
        public void onError(int error) {
            AppLog.debug(this, "onError: doEndOfSpeech: " + this.doEndOfSpeech);
            AppLog.debug(this, "onError: doError: " + this.doError);
            AppLog.debug(this, "onError: doBeginningOfSpeech: " + this.doBeginningOfSpeech);

            if (this.doError) {
                handleRecognitionError(error);
            }
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        public abstract void handleRecognitionError(int error);

        public abstract void handleBeginningOfSpeech();

        public abstract void handleEndOfRecognition();

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }

    private final FlaggedRecognitionListener mListener = new FlaggedRecognitionListener() {
        @Override
        public void handleRecognitionError(int error) {
            AppLog.warn(ArthurSpeechRecognition.this, "onRecognitionError: "
                    + diagnoseErrorCode(error));
            // The in-flight session is cancelled before the status becomes ERROR.
            getSpeechRecognizer().cancel();
            setStatus(VoiceRecognitionTaskStatus.ERROR);
        }

        @Override
        public void onError(int error) {
            // super calls handleRecognitionError only when the flags are armed; the check below
            // also catches an error arriving after start() but before the ready callback armed
            // them. Trace: start sets IDLE and resets, then an error comes, so the status becomes
            // ERROR. After onResults has disarmed doError, the status is DONE, so a trailing error
            // leaves it unchanged.
            super.onError(error);
            AppLog.warn(ArthurSpeechRecognition.this, "onError: "
                    + diagnoseErrorCode(error) + " | mStatus = " + getStatus());
            if (getStatus() == VoiceRecognitionTaskStatus.IDLE) {
                setStatus(VoiceRecognitionTaskStatus.ERROR);
            }
        }

        @Override
        public void handleBeginningOfSpeech() {
            AppLog.info(ArthurSpeechRecognition.this, "onBeginningOfSpeech");
            setStatus(VoiceRecognitionTaskStatus.RECORDING);
            // An empty string marks a new utterance, so text from an earlier session is not read
            // as current.
            setResult("");
        }

        @Override
        public void handleEndOfRecognition() {
            AppLog.info(ArthurSpeechRecognition.this, "onEndOfRecognition");
            setStatus(VoiceRecognitionTaskStatus.PROCESSING);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            AppLog.info(ArthurSpeechRecognition.this, "onPartialResults");
            ArrayList<String> res = partialResults.getStringArrayList(
                    SpeechRecognizer.RESULTS_RECOGNITION);
            // An empty partial bundle keeps the previous text.
            if (res == null || res.size() == 0) {
                return;
            }

            setResult(res.get(0));
            AppLog.info(ArthurSpeechRecognition.this, "partial result: " + getResult());
        }
        
        @Override
        public void onReadyForSpeech(Bundle params) {
            super.onReadyForSpeech(params);
            AppLog.info(ArthurSpeechRecognition.this, "onReadyForSpeech");
            setStatus(VoiceRecognitionTaskStatus.IDLE);
        }

        @Override
        public void onResults(Bundle results) {
            AppLog.info(ArthurSpeechRecognition.this, "onResults");
            ArrayList<String> res = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // With no hypotheses the session still reaches DONE, and mResult keeps whatever the
            // last partial result or beginning-of-speech left.
            if (res == null || res.size() == 0) {
                setStatus(VoiceRecognitionTaskStatus.DONE);
                return;
            }

            setResult(res.get(0));
            // Disarming errors after a final result stops a later error callback from overwriting
            // DONE with ERROR.
            this.doError = false;
            setStatus(VoiceRecognitionTaskStatus.DONE);
        }
    };

    /**
     * Picks the package and details-receiver class that getLanguageDetails broadcasts to. The
     * first matching activity is taken, and the package named in the loop replaces it wherever it
     * appears; the class comes from that activity's DETAILS_META_DATA entry when metadata exists.
     */
    private Intent getVoiceDetailsIntent() {
        List<ResolveInfo> activities = mContext.getPackageManager().queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

        if (activities.size() == 0) {
            return null;
        }

        String pkg = null;
        String cls = null;
        // prefer the Google search app's recognizer, otherwise take the first one
        for (ResolveInfo info : activities) {

            String candidate = info.activityInfo.packageName;
            if ((pkg == null) || candidate.equals("com.google.android.googlequicksearchbox")) {
                pkg = candidate;
                Bundle metadata = info.activityInfo.metaData;
                if (metadata != null) {

                    cls = metadata.getString(RecognizerIntent.DETAILS_META_DATA);

                }
            }
        }

        Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        // With both names known the broadcast targets that exact component; otherwise it is only
        // restricted to the package.
        if ((pkg != null) && (cls != null)) {

            detailsIntent.setComponent(new ComponentName(pkg, cls));
        } else {

            detailsIntent.setPackage(pkg);
        }
        return detailsIntent;
    }

    private String getResult() {
        return this.mResult;
    }

    private void setResult(String res) {
        this.mResult = res;
    }

    private VoiceRecognitionTaskStatus getStatus() {
        return this.mStatus;
    }

    private void setStatus(VoiceRecognitionTaskStatus st) {
        this.mStatus = st;
    }

    private SpeechRecognizer getSpeechRecognizer() {
        return this.mSpeechRecognizer;
    }

    /**
     * Underscores become hyphens. An exact match wins and stops the loop; otherwise a substring
     * match in either direction records a candidate, and later ones overwrite it. With the default
     * list, "ar_EG" becomes "ar-EG", contains "ar" and yields "ar"; "en" is contained in both
     * "en-GB" and "en-US" and yields "en-US"; "en_AU" matches nothing and returns null.
     */
    private String matchLanguage(String language) {
        String locale = null;

        // The language argument must be non-null, since replace is called on it directly.
        language = language.replace('_', '-');

        for (String recLanguage : this.mLocales) {

            if (language.equals(recLanguage)) {
                locale = recLanguage;
                AppLog.info(this, "language supported: " + language);
                break;
            } else if (language.contains(recLanguage) || recLanguage.contains(language)) {
                // language supported with different variation(s)/location(s)
                locale = recLanguage;
                AppLog.info(this, language + " similar to  " + recLanguage);
            }
        }

        return locale;
    }

    public int initStatus() {
        return mInitStatus.id;
    }

    public void initialize() {
        mInitStatus = VoiceRecognitionInitStatus.UNDETERMINED;
        String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};

        PermissionHelper.PermissionCallback callback =
                (grantedPermissions, grantResults) -> {
            // Only one permission is requested, so index 0 is its result; on grant, setup
            // continues asynchronously through the details broadcast.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLanguageDetails();
            } else {
                mInitStatus = VoiceRecognitionInitStatus.DENIED;
            }
        };

        PermissionHelper
                .requestPermissionsAndNotify(mContext, permissions, callback);
    }

    public String locales() {
        // Tags joined by semicolons, e.g. "en-GB;en-US;de-DE;..." before any details reply.
        return TextUtils.join(";", this.mLocales);
    }

    public String result() {
        return this.mResult;
    }

    public void start(String language) {

        // A null match falls back to en-US rather than aborting the start.
        String languageToPass = matchLanguage(language);

        if (languageToPass == null) {
            AppLog.warn(this, "Locale " + language + " not found, falling back to en-US");
            language = "en-US";
        } else {
            language = languageToPass;
        }

        // The status goes back to IDLE so that a poll right after start() does not see the
        // previous session's DONE or ERROR.
        this.mStatus = VoiceRecognitionTaskStatus.IDLE;
        Intent ri = getRecognizeIntent(language);

        // The flags stay disarmed until this session's onReadyForSpeech, so late callbacks from an
        // earlier session are ignored.
        this.mListener.reset();
        this.mSpeechRecognizer.startListening(ri);
    }

    public int status() {
        return this.mStatus.id;
    }

    public void stop() {
        // Ends audio capture; speech recorded so far is still recognized and delivered through the
        // listener.
        this.mSpeechRecognizer.stopListening();
    }

    class LanguageDetailsReceiver extends BroadcastReceiver {
        public LanguageDetailsReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Passing true creates an empty bundle if none exists, so the key checks below always
            // run on a non-null bundle.
            Bundle results = getResultExtras(true);

            if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
                String pref = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
                AppLog.info(ArthurSpeechRecognition.this, "language preference: " + pref);
            }
            if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                // The reply's list replaces the defaults entirely, so matchLanguage then matches
                // against the recognizer's own tags.
                mLocales.clear();
                mLocales.addAll(results.getStringArrayList(
                        RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES));
                AppLog.info(ArthurSpeechRecognition.this,
                        "number of languages: " + (mLocales != null ? mLocales.size() : 0));
            }
            // GRANTED is set whether or not either key was present in the reply.
            mInitStatus = VoiceRecognitionInitStatus.GRANTED;
        }
    }
}
