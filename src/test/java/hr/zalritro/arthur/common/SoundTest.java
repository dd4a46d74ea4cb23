/*
 * Tests the sound paths Callback offers the engine: PCM tracks, tones, volume, text to speech and
 * speech recognition. Written track data is captured by a static ShadowAudioTrack listener that
 * setUp adds and tearDown removes. Audio focus is read from ShadowAudioManager's last request and
 * last abandon. An audio plugin override set through Plugins takes over volume, voice delay and
 * focus in some tests, and tearDown clears it. Work done off the test thread, on the tone looper,
 * the main looper or the speech engine's thread, is waited for by idling or polling.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import hr.zalritro.arthur.common.plugins.IPluginAudio;
import hr.zalritro.arthur.common.plugins.Plugins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import media.ThreadProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Sound, voice and speech as the engine drives them through Callback. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
  /**
   * Synchronized because the listener can be called from threads other than the test's, such as
   * the tone looper's.
   */
  private final List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
  /**
   * The listener list in ShadowAudioTrack is static, so the recorder must be removed after each
   * test or it would keep collecting into another test's list.
   */
  private final ShadowAudioTrack.OnAudioDataWrittenListener recorder = (track, data, format) -> written.add(data);
  private Callback cb;
  private AudioManager am;
  private ShadowAudioManager audio;

  @Before
  public void setUp() {
    ShadowNatives.reset();
    Callback.create();
    cb = Callback.instance();
    am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    audio = shadowOf(am);
    ShadowAudioTrack.addAudioDataListener(recorder);
  }

  @After
  public void tearDown() {
    ShadowAudioTrack.removeAudioDataListener(recorder);
    // Cleared so that an override set by one test does not change volume or focus in the next.
    Plugins.getInstance().setAudioOverride(null);
    Callback.destroy();
  }

  @Test
  public void pcmOfTwoFormatsReachesTheTrackWhileFocusIsHeld() {
    // One 16-bit mono format at 44100 Hz and one 8-bit stereo format at 22050 Hz.
    int[][] formats = {{44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT},
        {22050, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT}};
    for (int[] f : formats) {
      written.clear();
      int size = cb.audioGetBufferSize(f[0], f[1], f[2]);
      Object sink = cb.audioCreate(f[0], f[1], f[2]);
      byte[] pcm = {1, 2, 3, 4, 5, 6, 7, 8};
      // A write before audioPlay is refused with ERROR_BAD_VALUE and nothing reaches the track.
      assertEquals("nothing plays before audioPlay", AudioTrack.ERROR_BAD_VALUE, cb.audioWrite(sink, pcm));
      assertEquals(0, cb.audioPlay(sink));
      // audioPlay takes transient, duckable focus.
      assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.getLastAudioFocusRequest().durationHint);
      assertEquals(pcm.length, cb.audioWrite(sink, pcm));
      cb.audioFlush(sink);
      cb.audioStop(sink);
      cb.audioRelease(sink);

      assertArrayEquals(pcm, written.get(0));
      // Flush pads with size minus 8 bytes so that the last buffer is full.
      assertEquals("the tail is padded to a full buffer", size - pcm.length, written.get(1).length);
      // Stop or release gives focus back.
      assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    }
  }

  @Test
  public void tonesPlayButNotDuringACall() {
    byte[] beep = {10, 20, 30, 40};
    byte[] chime = {50, 60};
    cb.tonePlay("beep", beep);
    cb.tonePlay("chime", chime);
    // Tones are written on the ThreadProvider looper, so it is idled before the writes are
    // counted.
    shadowOf(ThreadProvider.getInstance().getLooper()).idle();
    assertEquals(2, written.size());
    assertArrayEquals(beep, written.get(0));
    assertArrayEquals(chime, written.get(1));

    // During a call the tone is dropped and the count stays at 2.
    am.setMode(AudioManager.MODE_IN_CALL);
    cb.tonePlay("beep", beep);
    shadowOf(ThreadProvider.getInstance().getLooper()).idle();
    assertEquals(2, written.size());
  }

  @Test
  public void volumeAndVoiceDelayFollowTheActiveAudioPlugin() {
    cb.setVolume(60);
    assertEquals(9, am.getStreamVolume(AudioManager.STREAM_MUSIC)); // 60% of 15
    assertEquals(60, cb.getVolume());
    assertEquals(0, cb.voiceCmdDelay());

    int[] carVolume = {0};
    // With the override active, volume goes to the plugin and the stream volume stays at 9; the
    // voice delay comes from the plugin (400) instead of 0.
    Plugins.getInstance().setAudioOverride(new IPluginAudio() {
      @Override public int getVolume() { return carVolume[0]; }
      @Override public void setVolume(int volume) { carVolume[0] = volume; }
      @Override public int voiceDelay() { return 400; }
    });
    cb.setVolume(30);
    assertEquals(30, cb.getVolume());
    assertEquals(9, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertEquals(400, cb.voiceCmdDelay());
  }

  @Test
  public void ttsSpeaksWithTheChosenVoiceAndGivesFocusBack() throws Exception {
    ShadowTextToSpeech.addVoice(new Voice("en-us-x-female-local", Locale.US, Voice.QUALITY_HIGH,
        Voice.LATENCY_NORMAL, false, Collections.emptySet()));
    // the device's speech engine, chosen in its settings
    ComponentName engine = new ComponentName("com.example.tts", "com.example.tts.Engine");
    // The engine is registered as a speech service and named the default synth in settings, so
    // createTTSPlayer has an engine to bind.
    IntentFilter ttsService = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
    ttsService.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(engine);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(engine, ttsService);
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, "com.example.tts");
    ArthurTTS.SystemTtsEngine tts = (ArthurTTS.SystemTtsEngine) cb.createTTSPlayer();
    tts.initialize();
    // Status is 0 until the platform's init callback reports success, then 1.
    assertEquals(0, tts.status());
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals(1, tts.status());

    assertTrue(tts.isVoiceSupported("en-US", 0));
    assertFalse(tts.isVoiceSupported("fr-FR", 0));
    // Each voice is listed as name, locale and a gender letter, separated by commas.
    assertEquals("en-us-x-female-local,en_US,F", tts.listVoices("en"));
    // A voice that was not added is refused.
    assertFalse(tts.initializeVoiceByName("de-de-x-male-local,de_DE,M"));
    assertTrue(tts.initializeVoiceByName("en-us-x-female-local,en_US,F"));

    tts.setVolume(50);
    tts.play("Turn left");
    ShadowTextToSpeech shadow = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    for (int i = 0; i < 1000 && shadow.getLastSpokenText() == null; i++)
      Thread.sleep(10); // spoken from the engine's own thread after the voice delay
    assertEquals("Turn left", shadow.getLastSpokenText());
    // setVolume(50) reaches the engine as the volume parameter 0.5.
    assertEquals(0.5f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0);
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.getLastAudioFocusRequest().durationHint);

    // the next prompt comes before the platform reports the last one ended: that late report
    // leaves the next prompt alone
    CountDownLatch reported = new CountDownLatch(1);
    // The override blocks the next focus request until the latch opens. "Keep right" is therefore
    // held while the main looper delivers the report that "Turn left" ended.
    Plugins.getInstance().setAudioOverride(new IPluginAudio() {
      @Override public int requestFocus() {
        try {
          reported.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
      }
    });
    tts.play("Keep right");
    ShadowLooper.idleMainLooper();
    reported.countDown();
    for (int i = 0; i < 1000 && !"Keep right".equals(shadow.getLastSpokenText()); i++)
      Thread.sleep(10);
    assertEquals("Keep right", shadow.getLastSpokenText());
    // Each round idles the main looper so the platform's done report arrives, after which focus is
    // abandoned.
    for (int i = 0; i < 1000 && audio.getLastAbandonedAudioFocusRequest() == null; i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper(); // the platform reports the utterance done
    }
    assertNotNull("focus given back when the utterance is done", audio.getLastAbandonedAudioFocusRequest());

    Callback.destroy();
    // Destroying the Callback shuts down the speech engine.
    assertTrue(shadow.isShutdown());
  }

  @Test
  public void speechRecognitionDeliversTheRecognisedText() {
    // With no activity for the recognize intent, no recognizer is created.
    assertNull("no recognizer on the device", cb.createSpeechRecognition());
    ResolveInfo recognizer = new ResolveInfo();
    recognizer.activityInfo = new ActivityInfo();
    recognizer.activityInfo.packageName = "com.example.voice";
    recognizer.activityInfo.name = "Recognizer";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

    ArthurSpeechRecognition sr = (ArthurSpeechRecognition) cb.createSpeechRecognition();
    sr.initialize();
    ShadowLooper.idleMainLooper();
    // Init reaches GRANTED only after the RECORD_AUDIO grant and an idle of the main looper.
    assertEquals(ArthurSpeechRecognition.VoiceRecognitionInitStatus.GRANTED.id, sr.initStatus());
    assertTrue(sr.locales().contains("en-US"));

    sr.start("en_US");
    ShadowSpeechRecognizer recognizerShadow = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    // The locale "en_US" is passed to the recognizer as "en-US".
    assertEquals("en-US", recognizerShadow.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    recognizerShadow.triggerOnReadyForSpeech(new Bundle());
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("drive home")));
    recognizerShadow.triggerOnResults(results);
    // The first result string becomes the result and the task is marked DONE.
    assertEquals(ArthurSpeechRecognition.VoiceRecognitionTaskStatus.DONE.id, sr.status());
    assertEquals("drive home", sr.result());
  }
}
