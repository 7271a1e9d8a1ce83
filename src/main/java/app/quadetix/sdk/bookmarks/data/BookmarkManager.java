package app.quadetix.sdk.bookmarks.data;

import android.content.Context;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.R;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.util.StorageUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The saved places: categories of bookmarks, one file each (KML, KMZ or GPX) in the files folder's bookmarks/,
 * read at the engine's start and whenever a file is loaded. A GPX file's track or route joins the engine's saved
 * tracks.
 */
public class BookmarkManager
{
  public static final BookmarkManager INSTANCE = new BookmarkManager();

  private static final String TAG = "BookmarkManager";

  private final List<BookmarkCategory> mCategories = new ArrayList<>();
  // GPX files whose track the engine holds since its start
  private final Set<String> mTrackFiles = new HashSet<>();
  private Context mContext;
  private File mFolder;
  private long mNextId = 1;
  private boolean mNotificationsEnabled = true;

  /** At the engine's start (no bookmarks screen in front yet): a category for each file in the bookmarks folder. */
  public void loadBookmarks(@NonNull Context context)
  {
    mContext = context.getApplicationContext();
    mNotificationsEnabled = true;
    mFolder = new File(StorageUtils.getSettingsPath(context));
    mCategories.clear();
    mTrackFiles.clear();
    final File[] files = mFolder.listFiles();
    if (files == null)
      return;
    Arrays.sort(files);
    for (File file : files)
      load(file);
  }

  public static void loadBookmarksFile(String path, boolean isTemporaryFile)
  {
    INSTANCE.loadBookmarksFile(path, Boolean.valueOf(isTemporaryFile));
  }

  /**
   * Loads a KML, KMZ or GPX file: its copy in the bookmarks folder (the file itself when it lies there) becomes a
   * category, in place of one from the same file; a temporary file is deleted once copied, a copy that can't be read
   * is not kept. A toast tells of it unless notifications are off. Whether the file could be read.
   */
  public boolean loadBookmarksFile(String path, Boolean isTemporaryFile)
  {
    final File source = new File(path);
    final File file = new File(mFolder, source.getName());
    if (FileType.of(source.getName()) == null)
      return false;
    try
    {
      if (!file.getCanonicalPath().equals(source.getCanonicalPath()))
      {
        mFolder.mkdirs();
        Files.copy(source.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (isTemporaryFile)
          source.delete();
      }
    }
    catch (IOException e)
    {
      Log.e(TAG, "Cannot copy " + path, e);
      return false;
    }
    if (!load(file))
    {
      file.delete();
      return false;
    }
    if (mNotificationsEnabled)
      Toast.makeText(mContext, mContext.getString(R.string.bookmarks_imported_toast, stem(file)), Toast.LENGTH_SHORT)
           .show();
    return true;
  }

  /** Adds a place at these coordinates, named by them, to the "My places" category (made when missing). */
  public void addNewBookmark(double lat, double lon)
  {
    final String name = mContext.getString(R.string.bookmarks_section_title_my_places);
    final File file = new File(mFolder, name + FileType.KML.extension);
    final List<MapObject> bookmarks = new ArrayList<>();
    final BookmarkCategory category = find(file);
    if (category != null)
      bookmarks.addAll(category.getBookmarks());
    bookmarks.add(MapObject.createMapObject(MapObject.BOOKMARK, String.format(Locale.US, "%.5f, %.5f", lat, lon), "",
                                            lat, lon));
    try
    {
      mFolder.mkdirs();
      write(bookmarks, name, FileType.KML, file);
    }
    catch (IOException e)
    {
      Log.e(TAG, "Cannot save " + file, e);
      return;
    }
    load(file);
  }

  /** Bookmark notifications (the toast of a loaded file) are off while a bookmarks screen is in front. */
  public void setNotificationsEnabled(boolean enabled)
  {
    mNotificationsEnabled = enabled;
  }

  @NonNull
  public List<BookmarkCategory> getCategories()
  {
    return new ArrayList<>(mCategories);
  }

  @Nullable
  public BookmarkCategory getCategoryById(long id)
  {
    for (BookmarkCategory category : mCategories)
      if (category.getId() == id)
        return category;
    return null;
  }

  /** Removes the category and its file. */
  public void deleteCategory(@NonNull BookmarkCategory category)
  {
    mCategories.remove(find(category.getFile()));
    category.getFile().delete();
  }

  /** Writes the category's bookmarks as a file of this type, named after it, into the folder. */
  @NonNull
  public File exportCategory(@NonNull BookmarkCategory category, @NonNull FileType type, @NonNull File folder)
      throws IOException
  {
    folder.mkdirs();
    final File file = new File(folder, category.getName() + type.extension);
    write(category.getBookmarks(), category.getName(), type, file);
    return file;
  }

  @Nullable
  private BookmarkCategory find(File file)
  {
    for (BookmarkCategory category : mCategories)
      if (category.getFile().equals(file))
        return category;
    return null;
  }

  /**
   * Reads a file of the bookmarks folder into a category, in place of an earlier one from it; a GPX file without
   * waypoints makes none. Its track goes to the engine once. Whether the file could be read.
   */
  private boolean load(File file)
  {
    final FileType type = FileType.of(file.getName());
    if (type == null)
      return false;
    final BookmarkCategory category = new BookmarkCategory(mNextId++, stem(file), file.getAbsolutePath());
    final boolean hasTrack;
    try (InputStream in = open(file, type))
    {
      hasTrack = parse(in, category.getBookmarks());
    }
    catch (IOException | XmlPullParserException e)
    {
      Log.w(TAG, "Cannot read " + file, e);
      return false;
    }
    final int index = mCategories.indexOf(find(file));
    if (index >= 0)
      mCategories.remove(index);
    if (type != FileType.GPX || !category.getBookmarks().isEmpty())
      mCategories.add(index >= 0 ? index : mCategories.size(), category);
    if (hasTrack && mTrackFiles.add(file.getAbsolutePath()))
      Framework.nativeLoadTrackFile(file.getAbsolutePath());
    return true;
  }

  /** The file's KML text: a KMZ's first .kml entry. */
  private static InputStream open(File file, FileType type) throws IOException
  {
    final InputStream in = new BufferedInputStream(new FileInputStream(file));
    if (type != FileType.KMZ)
      return in;
    final ZipInputStream zip = new ZipInputStream(in);
    for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
      if (entry.getName().toLowerCase(Locale.US).endsWith(".kml"))
        return zip;
    zip.close();
    throw new IOException("No KML in " + file);
  }

  /**
   * Adds the point placemarks (KML) or waypoints (GPX) to bookmarks, each named by its first name; whether there
   * are track or route points.
   */
  private static boolean parse(InputStream in, List<MapObject> bookmarks) throws IOException, XmlPullParserException
  {
    final XmlPullParser parser = Xml.newPullParser();
    parser.setInput(in, null);
    boolean hasTrack = false;
    boolean inPlace = false;
    boolean inPoint = false;
    String name = "";
    double lat = Double.NaN;
    double lon = Double.NaN;
    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
    {
      final String tag = parser.getName();
      if (event == XmlPullParser.START_TAG)
      {
        switch (tag)
        {
        case "trkpt", "rtept" -> hasTrack = true;
        case "wpt", "Placemark" ->
        {
          inPlace = true;
          name = "";
          lat = number(parser.getAttributeValue(null, "lat"));
          lon = number(parser.getAttributeValue(null, "lon"));
        }
        case "Point" -> inPoint = inPlace;
        case "name" ->
        {
          if (inPlace && name.isEmpty())
            name = parser.nextText().trim();
        }
        case "coordinates" ->
        {
          if (inPoint)
          {
            // KML: lon,lat[,alt]
            final String[] c = parser.nextText().trim().split(",");
            lon = number(c[0]);
            lat = c.length > 1 ? number(c[1]) : Double.NaN;
          }
        }
        default -> { }
        }
      }
      else if (event == XmlPullParser.END_TAG && (tag.equals("wpt") || tag.equals("Placemark")))
      {
        if (!Double.isNaN(lat) && !Double.isNaN(lon))
          bookmarks.add(MapObject.createMapObject(MapObject.BOOKMARK, name, "", lat, lon));
        inPlace = inPoint = false;
      }
    }
    return hasTrack;
  }

  private static double number(@Nullable String text)
  {
    try
    {
      return text == null ? Double.NaN : Double.parseDouble(text.trim());
    }
    catch (NumberFormatException e)
    {
      return Double.NaN;
    }
  }

  /** GPX waypoints, or a KML document (zipped as doc.kml for KMZ) of point placemarks. */
  private static void write(List<MapObject> bookmarks, String name, FileType type, File file) throws IOException
  {
    final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    if (type == FileType.GPX)
    {
      xml.append("<gpx version=\"1.1\" creator=\"QuadeTix\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
      for (MapObject b : bookmarks)
        xml.append(String.format(Locale.US, "  <wpt lat=\"%.6f\" lon=\"%.6f\"><name>%s</name></wpt>\n", b.getLat(),
                                 b.getLon(), escape(b.getTitle())));
      xml.append("</gpx>\n");
    }
    else
    {
      xml.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>").append(escape(name))
         .append("</name>\n");
      for (MapObject b : bookmarks)
        xml.append(String.format(Locale.US,
                                 "  <Placemark><name>%s</name><Point><coordinates>%.6f,%.6f</coordinates></Point></Placemark>\n",
                                 escape(b.getTitle()), b.getLon(), b.getLat()));
      xml.append("</Document></kml>\n");
    }
    final byte[] bytes = xml.toString().getBytes(StandardCharsets.UTF_8);
    try (OutputStream out = new FileOutputStream(file))
    {
      if (type == FileType.KMZ)
      {
        final ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("doc.kml"));
        zip.write(bytes);
        zip.finish();
      }
      else
        out.write(bytes);
    }
  }

  private static String escape(String text)
  {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static String stem(File file)
  {
    final String name = file.getName();
    return name.substring(0, name.lastIndexOf('.'));
  }
}
