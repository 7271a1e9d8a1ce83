/*
 * Checks that TtsPlayer speaks through Robolectric's shadow TextToSpeech only after the engine
 * reports a successful init, and only while voice is enabled in Config. It also checks that the
 * player's runtime volume is passed as the speech volume parameter. setUp makes the default locale
 * available before init and keeps the shadow of the engine that init created.
 */
package app.quadetix.sdk.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

import app.quadetix.sdk.util.Config;

@RunWith(RobolectricTestRunner.class)
public class TtsPlayerTest
{
  private ShadowTextToSpeech mEngine;

  @Before
  public void setUp()
  {
    final Context context = RuntimeEnvironment.getApplication();
    Config.init(context);
    // The default locale is marked available before init so that the player's language can be
    // found.
    ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
    TtsPlayer.INSTANCE.init(context);
    mEngine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
  }

  @Test
  public void speaksOnlyOnceTheEngineIsReadyAndWhileVoiceIsOn()
  {
    // Text given before onInit is not spoken.
    TtsPlayer.INSTANCE.speak("Too early");
    assertEquals(TtsPlayer.State.NOT_READY, TtsPlayer.getState());
    assertNull(mEngine.getLastSpokenText());

    // The init callback is fired by hand, in place of the engine reporting readiness.
    mEngine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals(TtsPlayer.State.READY_ON, TtsPlayer.getState());
    TtsPlayer.INSTANCE.setRuntimeVolume(0.4f);
    TtsPlayer.INSTANCE.speak("Sharp curve left");
    assertEquals("Sharp curve left", mEngine.getLastSpokenText());
    assertEquals(0.4f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);

    // Turning voice off in Config changes the state at once, and later text is not spoken.
    Config.TTS.setEnabled(false);
    assertEquals(TtsPlayer.State.READY_OFF, TtsPlayer.getState());
    TtsPlayer.INSTANCE.speak("Roundabout ahead");
    assertEquals("Sharp curve left", mEngine.getLastSpokenText());
  }
}
