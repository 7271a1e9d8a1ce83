package app.quadetix.sdk.sound;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import app.quadetix.sdk.util.Config;

/**
 * Voice output through Android's TextToSpeech in the device language. The app starts it with
 * {@link #init(Context)}; it speaks only while the voice setting (Config.TTS) is on.
 */
public enum TtsPlayer
{
  INSTANCE;

  public enum State
  {
    /** The engine is starting, failed, or has no voice for the language. */
    NOT_READY,
    /** Ready, but the voice setting is off. */
    READY_OFF,
    /** Ready and on: speak() is heard. */
    READY_ON
  }

  /** Volume of speech when no runtime volume is set. */
  private static final float BASE_VOLUME = 1.0f;

  @Nullable
  private TextToSpeech mTts;
  @Nullable
  private Locale mLanguage;
  private boolean mReady;
  /** Set by the speed-adaptive volume while riding; negative when unset. */
  private float mRuntimeVolume = -1f;
  private int mUtteranceId;

  /**
   * Starts (or restarts) the engine; it is ready once the engine reports success and takes the
   * device language.
   */
  public void init(@NonNull Context context)
  {
    if (mTts != null)
      mTts.shutdown();
    mReady = false;
    mLanguage = null;
    mRuntimeVolume = -1f;
    final Locale language = Locale.getDefault();
    mTts = new TextToSpeech(context.getApplicationContext(), status -> {
      if (status == TextToSpeech.SUCCESS && mTts != null
          && mTts.setLanguage(language) >= TextToSpeech.LANG_AVAILABLE)
      {
        mLanguage = language;
        mReady = true;
      }
    });
  }

  @NonNull
  public static State getState()
  {
    if (!INSTANCE.mReady)
      return State.NOT_READY;
    return Config.TTS.isEnabled() ? State.READY_ON : State.READY_OFF;
  }

  /**
   * The context with the voice's language, so that texts to speak match it.
   */
  @NonNull
  public static Context getTtsLocalizedContext(@NonNull Context context)
  {
    final Locale language = INSTANCE.mLanguage;
    if (language == null)
      return context;
    final Configuration config = new Configuration(context.getResources().getConfiguration());
    config.setLocale(language);
    return context.createConfigurationContext(config);
  }

  /**
   * Queues the text after what is being said; nothing happens unless the state is READY_ON.
   */
  public void speak(@NonNull String text)
  {
    if (getState() != State.READY_ON || mTts == null)
      return;
    final Bundle params = new Bundle();
    params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, mRuntimeVolume >= 0f ? mRuntimeVolume : BASE_VOLUME);
    mTts.speak(text, TextToSpeech.QUEUE_ADD, params, "tts" + (++mUtteranceId));
  }

  public boolean isSpeaking()
  {
    return mTts != null && mTts.isSpeaking();
  }

  /**
   * The base speech volume, 0..1.
   */
  public float getVolume()
  {
    return BASE_VOLUME;
  }

  public void setRuntimeVolume(float volume)
  {
    mRuntimeVolume = volume;
  }

  public void clearRuntimeVolume()
  {
    mRuntimeVolume = -1f;
  }
}
