package app.quadetix.downloader;

public abstract class R {
  /*
   * Two named integer identifiers for downloader strings, kept as non-final static fields.
   */
  public static abstract class string {

    public static int common_check_internet_connection_dialog=2132017436;

    public static int downloader_no_space_title=2132017528;
  }
}
