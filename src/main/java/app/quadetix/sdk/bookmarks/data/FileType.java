package app.quadetix.sdk.bookmarks.data;

import androidx.annotation.Nullable;

import java.util.Locale;

/** The bookmark file formats that are loaded and written: by file extension, with their MIME type. */
public enum FileType
{
  KML(".kml", "application/vnd.google-earth.kml+xml"),
  KMZ(".kmz", "application/vnd.google-earth.kmz"),
  GPX(".gpx", "application/gpx+xml");

  public final String extension;
  public final String mimeType;

  FileType(String extension, String mimeType)
  {
    this.extension = extension;
    this.mimeType = mimeType;
  }

  /** The type of a file by its name, or null for another kind of file. */
  @Nullable
  public static FileType of(String fileName)
  {
    final String lower = fileName.toLowerCase(Locale.US);
    for (FileType type : values())
      if (lower.endsWith(type.extension))
        return type;
    return null;
  }
}
