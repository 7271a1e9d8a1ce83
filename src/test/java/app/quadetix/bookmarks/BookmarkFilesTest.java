/*
 * Loads KML, KMZ and GPX files into the shared BookmarkManager.INSTANCE and checks the result in
 * two ways. describe flattens the categories into "name: title lat lon" strings, and
 * Framework.nativeGetAllSavedTracksInfo lists the saved tracks. Each test writes its files with
 * helpers from BookmarksScreensTest. It covers what becomes a category or a track, how reloading
 * one file replaces its category rather than adding one, how unreadable files load nothing, and
 * how places round-trip through a reload and through KMZ and GPX export.
 */
package app.quadetix.bookmarks;

import static app.quadetix.bookmarks.BookmarksScreensTest.gpx;
import static app.quadetix.bookmarks.BookmarksScreensTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.quadetix.sdk.Framework;
import app.quadetix.sdk.bookmarks.data.BookmarkCategory;
import app.quadetix.sdk.bookmarks.data.BookmarkManager;
import app.quadetix.sdk.bookmarks.data.FileType;
import app.quadetix.sdk.bookmarks.data.MapObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bookmark files: what becomes a category, a saved track, and what stays after a restart. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkFilesTest
{
  private final Application app = RuntimeEnvironment.getApplication();
  private final BookmarkManager manager = BookmarkManager.INSTANCE;

  @Test
  public void kmlPointPlacemarksAndGpxWaypointsBecomeBookmarksAndGpxTracksSavedTracks() throws IOException
  {
    File kml = write(new File(app.getCacheDir(), "Alps.kml"), "<kml><Document><name>Doc</name>"
        + "<Placemark><name>Stelvio</name><Point><coordinates>10.45,46.53,2757</coordinates></Point></Placemark>"
        + "<Placemark><name>Road</name><LineString><coordinates>10,46 11,47</coordinates></LineString></Placemark>"
        + "</Document></kml>");
    // With TRUE the source file is gone after loading. With FALSE at the next load it stays.
    assertTrue(manager.loadBookmarksFile(kml.getPath(), Boolean.TRUE));
    assertFalse(kml.exists());
    // The metadata name Meta and the track name Day do not name the category. The file name Trip
    // does, as does Alps over the KML's Doc.
    File trip = write(new File(app.getCacheDir(), "Trip.gpx"), "<gpx><metadata><name>Meta</name></metadata>"
        + "<wpt lat=\"45.5\" lon=\"7.25\"><name>Camp</name></wpt>"
        + "<trk><name>Day</name><trkseg><trkpt lat=\"45\" lon=\"7\"/><trkpt lat=\"45.1\" lon=\"7\"/></trkseg></trk></gpx>");
    assertTrue(manager.loadBookmarksFile(trip.getPath(), Boolean.FALSE));
    assertTrue(trip.exists());
    // a track alone makes no category
    assertTrue(manager.loadBookmarksFile(gpx(new File(app.getCacheDir(), "Ride.gpx"), "trkpt").getPath(), Boolean.FALSE));

    // Only point placemarks and waypoints become bookmarks, so the LineString Road is not listed.
    assertEquals(List.of("Alps: Stelvio 46.53 10.45", "Trip: Camp 45.5 7.25"), describe(manager.getCategories()));
    String[] tracks = Framework.nativeGetAllSavedTracksInfo();
    assertEquals(2, tracks.length);
    // The expected prefixes number the tracks 1 and 2 in load order and carry the file name.
    assertTrue(tracks[0].startsWith("1|2|Trip|"));
    assertTrue(tracks[1].startsWith("2|2|Ride|"));
  }

  @Test
  public void loadingAFileAgainReplacesItsCategoryAndKeepsOneTrack() throws IOException
  {
    File trip = new File(app.getCacheDir(), "Trip.gpx");
    write(trip, "<gpx><wpt lat=\"1\" lon=\"2\"/><trk><trkseg><trkpt lat=\"45\" lon=\"7\"/><trkpt lat=\"45.1\" lon=\"7\"/></trkseg></trk></gpx>");
    manager.loadBookmarksFile(trip.getPath(), false);
    write(trip, "<gpx><wpt lat=\"3\" lon=\"4\"/><wpt lat=\"5\" lon=\"6\"/><trk><trkseg><trkpt lat=\"45\" lon=\"7\"/><trkpt lat=\"45.1\" lon=\"7\"/></trkseg></trk></gpx>");
    manager.loadBookmarksFile(trip.getPath(), false);
    // as the backup restores it: the file already lies in the bookmarks folder
    BookmarkManager.loadBookmarksFile(new File(app.getFilesDir(), "bookmarks/Trip.gpx").getPath(), false);

    // Unnamed waypoints give empty titles, which produces the double spaces. The first load's
    // waypoint at 1, 2 is gone, and three loads leave one track.
    assertEquals(List.of("Trip:  3.0 4.0  5.0 6.0"), describe(manager.getCategories()));
    assertEquals(1, Framework.nativeGetAllSavedTracksInfo().length);
  }

  @Test
  public void anUnreadableFileLoadsNothing() throws IOException
  {
    // Malformed KML, a .kmz that is not a zip, and an unknown extension each return false. The
    // bookmarks folder stays empty.
    assertFalse(manager.loadBookmarksFile(write(new File(app.getCacheDir(), "Bad.kml"), "<kml><Placemark></kml>").getPath(), Boolean.FALSE));
    assertFalse(manager.loadBookmarksFile(write(new File(app.getCacheDir(), "Bad.kmz"), "not a zip").getPath(), Boolean.FALSE));
    assertFalse(manager.loadBookmarksFile(write(new File(app.getCacheDir(), "notes.txt"), "x").getPath(), Boolean.FALSE));
    assertEquals(List.of(), manager.getCategories());
    assertEquals(0, new File(app.getFilesDir(), "bookmarks").list().length);
  }

  @Test
  public void savedPlacesAndExportsReadBackTheSame() throws IOException
  {
    // The title comes from the coordinates with five decimals, so 45.123456 is titled "45.12346,
    // 7.50000". The coordinates themselves keep full precision.
    manager.addNewBookmark(45.123456, 7.5);
    manager.addNewBookmark(46.0, 8.0);
    // the next start reads the bookmarks folder again
    manager.loadBookmarks(app);
    List<BookmarkCategory> categories = manager.getCategories();
    assertEquals(List.of("My places: 45.12346, 7.50000 45.123456 7.5 46.00000, 8.00000 46.0 8.0"), describe(categories));

    for (FileType type : new FileType[] {FileType.KMZ, FileType.GPX})
    {
      // The exported copy is reloaded after the category is deleted. It must describe the same as
      // the list captured before the loop, for KMZ and for GPX alike.
      File exported = manager.exportCategory(categories.get(0), type, new File(app.getCacheDir(), type.name()));
      manager.deleteCategory(manager.getCategories().get(0));
      manager.loadBookmarksFile(exported.getPath(), false);
      assertEquals(describe(categories), describe(manager.getCategories()));
    }
  }

  /** "name: title lat lon ..." for each category. */
  private static List<String> describe(List<BookmarkCategory> categories)
  {
    List<String> out = new ArrayList<>();
    for (BookmarkCategory c : categories)
    {
      StringBuilder s = new StringBuilder(c.getName() + ":");
      for (MapObject b : c.getBookmarks())
        s.append(' ').append(b.getTitle()).append(' ').append(b.getLat()).append(' ').append(b.getLon());
      out.add(s.toString());
    }
    return out;
  }
}
