package app.quadetix.sdk.sound;

// SKELETON
public enum TtsPlayer {
  INSTANCE;
  public void clearRuntimeVolume() { }
  public static app.quadetix.sdk.sound.TtsPlayer.State getState() { return null; }
  public static android.content.Context getTtsLocalizedContext(android.content.Context p0) { return null; }
  public float getVolume() { return 0; }
  public boolean isSpeaking() { return false; }
  public void setRuntimeVolume(float p0) { }
  public void speak(String p0) { }
  public static enum State {
    READY_ON;
  }
}
