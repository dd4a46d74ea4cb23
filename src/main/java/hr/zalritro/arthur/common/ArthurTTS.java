/*
 * Keeps one process-wide speech engine and speaks prompts through Android TextToSpeech while
 * holding audio focus. instance() only constructs SystemTtsEngine; its TextToSpeech, progress
 * listener and scheduler appear once initialize() runs and the asynchronous init callback reports
 * success. play() chains steps on a single-thread scheduler: request focus, wait the plugin voice
 * delay, then speak, or synthesize to a file when the car link plays files. Progress callbacks and
 * the focus listener release focus through abandonAudioFocus(), using the prompt counter in
 * utterance ids to ignore stale reports. Voices are picked among offline ones matching a locale by
 * highest quality, and marked text becomes SSML when phonetics are on.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.plugins.Plugins;
import media.AudioFocusHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide holder of the single speech engine. All accessors are synchronized on the class, so
 * creating, replacing and destroying the engine cannot interleave.
 */
public class ArthurTTS {
    /**
     * The single engine; null until instance() or setTtsInstance() stores one, and again after
     * killEngine().
     */
    private static PlaybackHandle mInstance;

    /**
     * The engine built here has no TextToSpeech yet; SystemTtsEngine.initialize() must run before
     * it can speak.
     */
    public synchronized static PlaybackHandle instance(Context context) {
        if (mInstance == null)
            mInstance = new SystemTtsEngine(context);
        return mInstance;
    }

    public synchronized static boolean isInitialized() {
        // status 1 means the engine finished initializing successfully
        return (mInstance != null) && (mInstance.status() == 1);
    }

    /**
     * Destroys and clears the engine, so the next instance() call builds a fresh, uninitialized
     * one.
     */
    public synchronized static void killEngine(Context context) {
        if (mInstance != null) {
            mInstance.destroy();
            mInstance = null;
        }
    }

    /**
     * Any current engine is destroyed before the new one is stored; passing null just destroys the
     * current engine.
     */
    public synchronized static void setTtsInstance(PlaybackHandle instance) {
        if (mInstance != null)
            mInstance.destroy();
        mInstance = instance;
    }

    /**
     * Engine backed by Android TextToSpeech. It is its own utterance progress listener and audio
     * focus listener, so end of the latest prompt's speech, errors and focus loss all end in
     * abandonAudioFocus().
     */
    static class SystemTtsEngine extends UtteranceProgressListener implements PlaybackHandle, AudioManager.OnAudioFocusChangeListener {
        /**
         * Null before initializeEngine(), after a failed init callback and after destroy().
         */
        private TextToSpeech tts;
        private AudioFocusHelper audioFocus;
        private final Context context;
        /**
         * Non-null only while focus obtained by requestAudioFocus() is held; abandonAudioFocus()
         * releases and clears it.
         */
        private AudioFocusHelper.AudioFocusRequest focusRequest;

        /**
         * Clears the current prompt first. In file mode outputFile is set and no focus was
         * requested, so only outputFile is cleared and the plugin and system focus are left
         * untouched.
         */
        private synchronized void abandonAudioFocus() {
            AppLog.debug(this, "TTS: abandonAudioFocus");
            currentPrompt = null;

            if (outputFile != null) {
                outputFile = null;
                return;
            }

            Plugins.getInstance().abandonFocus();

            if (focusRequest != null) {
                audioFocus.abandonFocus(focusRequest);
                focusRequest = null;
            }
        }

        /**
         * Cancels with interruption, so a focus or speak step that is running or waiting sees
         * interrupted() return true; with no prompt pending it does nothing.
         */
        private synchronized void cancelPlay() {
            if (currentPrompt == null)
                return;

            AppLog.debug(this, "TTS: cancelling");

            currentPrompt.cancel(true);
            abandonAudioFocus();
        }

        /**
         * Scale 0 to 1 from setVolume(); read each time a prompt's params are built, so a change
         * applies to the next prompt.
         */
        private float volume = 1.0f;
        // 0 = not initialized, 1 = initialized, -1 = initialization failed
        private volatile int status = 0;
        /**
         * Set by the file-mode step; its presence makes abandonAudioFocus() skip focus release and
         * lets onDone() hand the file to the car link.
         */
        private File outputFile;


        /**
         * 1 when a phonetic rule set was chosen for the current voice, otherwise 0.
         */
        private int engineFlags;
        private boolean phoneticsEnabled;
        private final ArrayList<PhoneticRule> phoneticRules = new ArrayList<>();

        /**
         * A regex and its replacement; toSSML() applies every rule with replaceAll in list order.
         */
        static class PhoneticRule {
            final String pattern;
            final String replacement;

            PhoneticRule(String pattern, String replacement) {
                this.pattern = pattern;
                this.replacement = replacement;
            }
        }

        /**
         * The voice feature is checked before the default engine; when neither matches, flags stay
         * 0 and phonetics off, so toSSML() returns text unchanged even though older rules may
         * remain in the list.
         */
        private void checkPhonetics(Voice voice) {
            engineFlags = 0;
            phoneticsEnabled = false;

            if (voice.getFeatures().contains("com.parrot.tts:supportsLnhplus"))
            {
                phoneticsEnabled = true;
                fillLHPToSSMLDictionary();
                engineFlags = 1;
                return;
            }

            // Only the three listed engine packages get the SAMPA-based rules.
            switch (tts.getDefaultEngine())
            {
                case "com.svox.classic":
                case "com.svox.pico":
                case "com.ivona.tts":
                    engineFlags = 1;
                    phoneticsEnabled = true;
                    fillSampaToSSMLDictionary();
                    break;
            }
        }

        private ScheduledExecutorService scheduler;
        /**
         * The latest scheduled step of the current prompt; play() replaces it as its steps chain,
         * and it is null when idle.
         */
        private ScheduledFuture currentPrompt;
        // Counts play() calls. Each prompt's utterance id ends in its count, so the engine's late
        // report on an older utterance leaves the current prompt alone.
        private volatile int prompts;

        public int getEngineFlags() {
            return engineFlags;
        }

        /**
         * Rules turn escape-prefixed markers into SSML. For example ESC \tn=spell\ ABC ESC
         * \tn=normal\ becomes <say-as interpret-as="characters">ABC</say-as>, and text between ESC
         * /+ pairs becomes a phoneme. The last rule turns "A & B" into "A &amp; B" but leaves an
         * existing "&amp;" alone.
         */
        private void fillLHPToSSMLDictionary() {

            phoneticRules.clear();
            phoneticRules.add(new PhoneticRule("\\e\\\\tn=spell\\\\(.*?)\\e\\\\tn=normal\\\\",
                    "<say-as interpret-as=\"characters\">$1</say-as>"));
            phoneticRules.add(new PhoneticRule("\\e\\\\tn=address\\\\(.*?)\\e\\\\tn=normal\\\\",
                    "<say-as interpret-as=\"address\">$1</say-as>"));
            phoneticRules.add(new PhoneticRule("\\e/\\+(.*?)\\e/\\+", "<phoneme alphabet=\"lhp\" ph=\"$1\"/>"));
            phoneticRules.add(new PhoneticRule("&(?!amp;)", "&amp;"));
        }

        /**
         * Same markers as the other dictionary, except that phonemes use the xsampa alphabet.
         */
        private void fillSampaToSSMLDictionary() {

            phoneticRules.clear();
            phoneticRules.add(new PhoneticRule("\\e\\\\tn=spell\\\\(.*?)\\e\\\\tn=normal\\\\",
                    "<say-as interpret-as=\"characters\">$1</say-as>"));
            phoneticRules.add(new PhoneticRule("\\e\\\\tn=address\\\\(.*?)\\e\\\\tn=normal\\\\",
                    "<say-as interpret-as=\"address\">$1</say-as>"));
            phoneticRules.add(new PhoneticRule("\\e/\\+(.*?)\\e/\\+", "<phoneme alphabet=\"xsampa\" ph=\"$1\"/>"));
            phoneticRules.add(new PhoneticRule("&(?!amp;)", "&amp;"));
        }

        /**
         * "female" must be tested before "male", since "female" contains "male" and would
         * otherwise give M.
         */
        private String genderFromName(String name) {
            if (name.contains("female")) return "F";
            if (name.contains("SMTf")) return "F";
            if (name.contains("male")) return "M";
            if (name.contains("SMTm")) return "M";
            return "U";
        }

        /**
         * Keeps the acceptable voice with the highest getQuality(); on a tie the first one in set
         * iteration order stays. Null when the engine is missing or nothing matches.
         */
        private Voice getBestVoiceForLanguage(String targetLanguage) {
            if (tts == null) {
                AppLog.warn(this, "getBestVoiceForLanguage: TTS is not initialized yet");
                return null;
            }
            Voice selectedVoice = null;

            Set<Voice> voices = tts.getVoices();

            if (voices == null) return null;

            for (Voice voice : voices) {
                if (!voiceAcceptable(voice, targetLanguage))
                    continue;

                AppLog.info(this, "Found TTS voice - name: " + voice.getName() + " quality " + voice.getQuality());
                // the more quality the better
                if ((selectedVoice == null) || (voice.getQuality() > selectedVoice.getQuality()))
                    selectedVoice = voice;
            }
            return selectedVoice;
        }

        /**
         * Exact, case-sensitive name match; null when no voice has that name.
         */
        private Voice getVoiceByName(String name) {
            if (tts == null) {
                AppLog.warn(this, "getVoiceByName: TTS is not initialized yet");
                return null;
            }
            Set<Voice> voices = tts.getVoices();

            if (voices == null) return null;

            for (Voice voice : voices) {
                if (voice.getName().equals(name))
                    return voice;
            }
            return null;
        }

        private HashMap<String, String> countryCodes;
        private HashMap<String, String> languageCodes;

        /**
         * Built once on first use: ISO3 country to 2-letter country, and ISO3 language to 2-letter
         * language.
         */
        private void initCountryCodeMapping() {
            if (countryCodes != null)
                return;
            String[] countries = Locale.getISOCountries();
            countryCodes = new HashMap<>();
            for (String country : countries) {
                Locale locale = new Locale("", country);
                countryCodes.put(locale.getISO3Country().toUpperCase(Locale.US), locale.getCountry());
            }
            String[] languages = Locale.getISOLanguages();
            languageCodes = new HashMap<>();
            for (String language : languages) {
                Locale locale = new Locale(language, "");
                languageCodes.put(locale.getISO3Language(), locale.getLanguage());
            }
        }

        /**
         * Two 2-letter codes go straight through, e.g. en/us gives "en_US" or "en-US". Otherwise
         * ISO3 codes are mapped back, e.g. eng/USA gives "en-US"; when a mapping is missing the
         * ISO3 code itself is used.
         */
        private String iso2language(Locale locale, boolean useUnderscore) {
            String sep = useUnderscore ? "_" : "-";
            if (locale.getCountry().length() == 2 && locale.getLanguage().length() == 2) {
                return locale.getLanguage() + sep + locale.getCountry().toUpperCase(Locale.US);
            }

            initCountryCodeMapping();
            String iso3Language = locale.getISO3Language();
            String iso3Country = locale.getISO3Country();

            String lang = languageCodes.get(iso3Language);
            if (lang == null || lang.isEmpty()) {
                lang = iso3Language;
            }
            String country = countryCodes.get(iso3Country);
            if (country == null || country.isEmpty()) {
                country = iso3Country;
            }
            return lang + sep + country;
        }

        /**
         * The spec is parsed as a language tag and compared in ISO3 form when the voice's language
         * has 3 letters. A spec without a country matches on language alone, so "en" matches en-US
         * and en-GB, while "en-GB" matches only GB voices; eng/GBR matches "en-GB" through the
         * ISO3 values.
         */
        private boolean localesMatch(String spec, Voice voice) {
            Locale value = Locale.forLanguageTag(spec);
            Locale voiceLocale = voice.getLocale();
            String voiceCountry = voiceLocale.getCountry();
            String voiceLanguage = voiceLocale.getLanguage();

            boolean preferIso3Codes = voiceLanguage.length() == 3;
            String countryValue = (preferIso3Codes ? value.getISO3Country() : value.getCountry());
            String languageValue = (preferIso3Codes ? value.getISO3Language() : value.getLanguage());

            if (countryValue.length() == 0) {
                return voiceLanguage.equalsIgnoreCase(languageValue);
            }
            return voiceLanguage.equalsIgnoreCase(languageValue) &&
                    voiceCountry.equalsIgnoreCase(countryValue);
        }

        /**
         * Must run before any voice or playback call touches tts; status changes from 0 to 1 or -1
         * only when the engine's init callback fires.
         */
        public void initialize() {
            initializeEngine(context);
        }

        /**
         * A refusal from the plugin is returned as is; otherwise transient may-duck focus is
         * requested on the plugin's stream, giving 1 when granted and -1 when not.
         */
        private int requestAudioFocus() {
            AppLog.debug(this, "TTS: requestAudioFocus");

            int res = Plugins.getInstance().requestFocus();
            if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                return res;

            focusRequest = audioFocus.requestFocus(this, Plugins.getInstance().audioStream(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            return (focusRequest.result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? -1 : 1;
        }

        /**
         * True when getBestVoiceForLanguage() finds an acceptable voice for the language.
         */
        public boolean isVoiceSupported(String language, int mediaID) {
            return getBestVoiceForLanguage(language) != null;
        }

        /**
         * Attributes can only be set from API 26; older devices keep the engine's default
         * attributes.
         */
        private void setupAudio() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                return;

            tts.setAudioAttributes(new AudioAttributes.Builder()
                    .setLegacyStreamType(Plugins.getInstance().audioStream())
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .build());
        }

        /**
         * Phonetics are decided from the chosen voice before it is set, so toSSML() uses rules
         * that match it.
         */
        public boolean initializeVoice(String language, int mediaID) {
            Voice bestVoice = getBestVoiceForLanguage(language);
            if (bestVoice != null) {
                AppLog.info(this, "TTS initializeVoice: " + bestVoice.getName() + " quality " + bestVoice.getQuality());
                checkPhonetics(bestVoice);
                setupAudio();
                tts.setVoice(bestVoice);
                return true;
            }
            return false;
        }

        /**
         * Expects the three comma-separated fields of one listVoices() entry, e.g. "name,en_US,F";
         * only the name is used for the lookup.
         */
        public boolean initializeVoiceByName(String voiceSpec) {
            String[] voiceParams = voiceSpec.split(",");
            if (voiceParams.length != 3) {
                AppLog.warn(this, "TTS initializeVoiceByName not found " + voiceSpec);
                return false;
            }
            AppLog.info(this, "TTS initializeVoiceByName: name=" + voiceParams[0] + " lang=" + voiceParams[1] + " gender=" + voiceParams[2]);
            Voice best = getVoiceByName(voiceParams[0]);
            if (best == null) {
                return false;
            }
            AppLog.info(this, "TTS initializeVoiceByName- voice found, quality= " + best.getQuality());
            checkPhonetics(best);
            setupAudio();
            tts.setVoice(best);
            return true;
        }

        private SystemTtsEngine(Context context) {

            this.context = context;

        }

        /**
         * Maps TextToSpeech language result codes to log text; any other code gives "Unknown
         * error".
         */
        private static String describeResult(int res) {
            switch (res) {
                case TextToSpeech.LANG_AVAILABLE:
                    return "Language Available";
                case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                    return "Language Country Available";
                case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                    return "Language Country Variant Available";
                case TextToSpeech.LANG_MISSING_DATA:
                    return "Missing Voice Data";
                case TextToSpeech.LANG_NOT_SUPPORTED:
                    return "Language Not Supported";
                default:
                    return "Unknown error";
            }
        }


        /**
         * Also true while a focus or delay step is still pending, so the gap before speech starts
         * counts as playing.
         */
        public boolean isPlaying() {
            if (tts.isSpeaking())
                return true;
            synchronized (this) {
                return currentPrompt != null && !currentPrompt.isDone() && !currentPrompt.isCancelled();
            }
        }

        /**
         * Acceptable voices are grouped by "en_US,F"-style keys (locale with underscore plus
         * gender), keeping the highest-quality voice per key. Entries are "name,key" joined by
         * ';', in Hashtable order; empty when the engine has no voices.
         */
        public String listVoices(String lang) {
            Set<Voice> voices = tts.getVoices();

            if (voices == null) return "";

            Hashtable<String, Voice> acceptedVoices = new Hashtable<>();
            for (Voice voice : voices) {
                if (!voiceAcceptable(voice, lang))
                    continue;

                AppLog.info(this, "TTS listVoices - name: " + voice.getName() + " quality " + voice.getQuality());
                String key = iso2language(voice.getLocale(), true) + "," + genderFromName(voice.getName());
                // the more quality the better
                if (acceptedVoices.containsKey(key) && voice.getQuality() <= acceptedVoices.get(key).getQuality())
                    continue;
                // Reached for a new key, or for a voice of higher quality that replaces the stored
                // one.
                acceptedVoices.put(key, voice);
            }


            StringBuilder res = new StringBuilder();

            for (Map.Entry<String, Voice> entry : acceptedVoices.entrySet()) {
                if (res.length() > 0) res.append(';');
                res.append(entry.getValue().getName())
                        .append(",")
                        .append(entry.getKey());
            }
            return res.toString();
        }

        @Override
        public int status() {
            return status;
        }

        /**
         * Shutting the scheduler down now interrupts a pending step; nothing happens when tts is
         * already null.
         */
        @Override
        public void destroy() {
            if (tts != null) {
                tts.shutdown();
                tts = null;
                if (scheduler != null)
                    scheduler.shutdownNow();
                scheduler = null;
            }
        }

        /**
         * Offline voices only, of at least low quality, whose locale matches the requested
         * language.
         */
        private boolean voiceAcceptable(Voice voice, String targetLanguage) {
            return !voice.isNetworkConnectionRequired() && (voice.getQuality() >= Voice.QUALITY_LOW) &&
                    localesMatch(targetLanguage, voice);
        }

        /**
         * A new prompt replaces one still playing. The counter rises before the id is built, so
         * callbacks for older ids fail the check in onStop() and onDone().
         */
        public void play(String phrase) {
            if (isPlaying()) {
                stop();
            }
            String id = "Arthur" + ++prompts;

            // File mode synthesizes into tts.wav in the temp dir without requesting focus;
            // onDone() then passes the file to the car link.
            if (CarLinks.getInstance().playToFile()) {
                setCurrentPrompt(scheduler.schedule(() -> {
                    Bundle params = new Bundle();
                    params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);

                    String text = toSSML(tts.getVoice(), phrase);

                    outputFile = new File(AppClass.getInstance().getTempDir(), "tts.wav");
                    tts.synthesizeToFile(text, params, outputFile, id);
                    AppLog.info(this, "TTS: play to file " + text);
                }, 0, TimeUnit.MILLISECONDS));

            } else synchronized (this) {
                // Held until currentPrompt is set, so the focus step's interrupted() check sees it.
                setCurrentPrompt(scheduler.schedule(() -> {
                    // Only -1 aborts; the prompt ends here and focus state is reset.
                    if (requestAudioFocus() == -1) {
                        AppLog.error(this, "TTS: audio focus denied");
                        abandonAudioFocus();
                        return;
                    }

                    // A stop() between scheduling and now cancels this step; the check avoids
                    // speaking after the prompt was dropped.
                    if (interrupted()) {
                        abandonAudioFocus();
                        return;
                    }

                    // The plugin's delay in milliseconds between gaining focus and speaking; the
                    // next step replaces currentPrompt, so a stop during the wait cancels it.
                    int delay = Plugins.getInstance().voiceDelay();
                    setCurrentPrompt(scheduler.schedule(() -> {

                        if (interrupted()) {
                            abandonAudioFocus();
                            return;
                        }

                        Bundle params = new Bundle();
                        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);

                        String text = toSSML(tts.getVoice(), phrase);

                        // QUEUE_ADD appends to the engine queue; stop() cleared it when a previous
                        // prompt was still playing.
                        tts.speak(text, TextToSpeech.QUEUE_ADD, params, id);
                        AppLog.info(this, "TTS: " + text);
                    }, delay, TimeUnit.MILLISECONDS));
                }, 0, TimeUnit.MILLISECONDS));
            }
        }

        /**
         * Only with phonetics on and text containing the escape character matched by the rules'
         * \e. Text from the first occurrence of char 64978 onward is cut, the rules run, and the
         * result is wrapped in <speak> with the voice locale in hyphen form, e.g.
         * xml:lang="en-US".
         */
        private String toSSML(Voice voice, String text) {
            if (phoneticsEnabled && text.indexOf((char) 27) != -1) {
                int i = text.indexOf((char) 64978);
                if (i != -1) {
                    text = text.substring(0, i);
                }

                for (PhoneticRule r : phoneticRules) {
                    text = text.replaceAll(r.pattern, r.replacement);
                }

                text = String.format(Locale.US, "<speak xml:lang=\"%s\" version=\"1.0\" >%s</speak>", iso2language(voice.getLocale(), false), text);
                AppLog.info(this, text);
            }
            return text;
        }

        /**
         * Synchronized so interrupted() and cancelPlay() read the future stored by play().
         */
        synchronized void setCurrentPrompt(ScheduledFuture<?> prompt) {
            currentPrompt = prompt;
        }

        /**
         * 50 gives 0.5; the value is not clamped.
         */
        public void setVolume(int percentage) {
            volume = percentage / 100.0f;
        }

        /**
         * The engine is stopped first, then the pending step is cancelled and focus released.
         */
        public void stop() {
            tts.stop();
            cancelPlay();
        }

        /**
         * True when this thread was interrupted or the prompt is gone or cancelled. The lock also
         * waits for play()'s synchronized block, so the check never runs before the first future
         * is stored.
         */
        private synchronized boolean interrupted() {
            if (Thread.currentThread().isInterrupted()) {
                AppLog.error("TTS: interrupted - thread interrupted");
                return true;
            }
            ScheduledFuture localPrompt = currentPrompt;
            if (localPrompt == null || localPrompt.isCancelled()) {
                AppLog.error("TTS: interrupted - prompt = " + currentPrompt);
                return true;
            }
            return false;
        }

        /**
         * The callback runs later; on ERROR tts is dropped and status becomes -1, on success the
         * listener and the single-thread scheduler are set and status becomes 1.
         */
        private void initializeEngine(Context context) {
            tts = new TextToSpeech(context, status -> {

                AppLog.info("TTS onInit " + status);
                if (status == TextToSpeech.ERROR) {
                    tts = null;
                    this.status = -1;
                } else {
                    if (tts != null) {
                        tts.setOnUtteranceProgressListener(this);
                        scheduler = Executors.newSingleThreadScheduledExecutor();
                    }
                    this.status = 1;
                }
            });

            audioFocus = AudioFocusHelper.create((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));

        }

        /**
         * Both transient and permanent loss stop speech; duck requests are ignored because
         * may-duck focus was asked for.
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    this.stop();
                    break;
            }
        }


        /**
         * Only the latest prompt's id releases focus; a stop of an older utterance is ignored.
         */
        @Override
        public void onStop(String utteranceId, boolean interrupted) {
            AppLog.debug(this, "stop: interrupted = " + interrupted);
            if (utteranceId.equals("Arthur" + prompts))
                abandonAudioFocus();
        }

        @Override
        public void onStart(String utteranceId) {
            AppLog.debug(this, "started");
        }

        /**
         * In file mode the finished file goes to the car link and outputFile stays set; otherwise
         * focus is released.
         */
        @Override
        public void onDone(String utteranceId) {
            AppLog.debug(this, "done");
            if (!utteranceId.equals("Arthur" + prompts))
                return;
            if (CarLinks.getInstance().playToFile() && (outputFile != null)) {
                CarLinks.getInstance().playFile(outputFile.getPath());
            } else {
                abandonAudioFocus();
            }
        }

        /**
         * Any utterance error releases focus, without checking the id.
         */
        @Override
        public void onError(String utteranceId) {
            AppLog.debug(this, "error");
            abandonAudioFocus();
        }
    }
}
