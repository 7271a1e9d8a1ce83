/*
 * Drives the bookmark hub and its category list under Robolectric the way a user would, reading
 * results only from views, started intents, toasts and files. Seed data goes in before the hub is
 * built: GPX files are written into the app's files folder, or files are handed to
 * BookmarkManager.loadBookmarksFile. Each check reads the hub's RecyclerView after MapScreen.idle,
 * because rows exist only once the list has laid them out. The helpers at the end find rows,
 * collect their texts and click by visible text, climbing to the nearest clickable parent.
 */
package app.quadetix.bookmarks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.quadetix.MapScreen;
import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.bookmarks.data.BookmarkManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The bookmarks screens as the app joins them: the hub from the map, its sections, selection, import, a category. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksScreensTest
{
  /**
   * Robolectric's application for the running test; its files, cache and external cache folders
   * hold both the seed files and the copies the screens make.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /** FileProvider keeps its roots in a static map: the folders of an earlier test's app. */
  @Before
  public void forgetEarlierFileProviderRoots() throws ReflectiveOperationException
  {
    // The field is private, so it is opened by reflection; without the clear, share and export
    // URIs could map to folders that no longer belong to the current application.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  @Test
  public void starBarSavesTheLocationAndTheBookmarksButtonListsIt()
  {
    // The hub is built from the intent that the map's bookmarks button starts, so this flow begins
    // on the map; the fix at 45.0, 7.0 gives Save location a place to store.
    MwmActivity map = MapScreen.start();
    MapScreen.fix(45.0, 7.0, 0, 0);
    map.findViewById(R.id.cockpit_btn_hamburger).performClick();
    map.findViewById(R.id.cockpit_btn_star).performClick();
    // The hamburger opens the dock and the star shows its bar; tap then clicks whatever clickable
    // view holds the Save location label.
    tap(map.findViewById(R.id.cockpit_horizontal_items), map.getString(R.string.cockpit_save_location));
    map.findViewById(R.id.btn_bookmarks).performClick();

    Intent intent = shadowOf(map).getNextStartedActivity();
    BookmarkCategoriesActivity hub = Robolectric.buildActivity(BookmarkCategoriesActivity.class, intent).setup().get();
    MapScreen.idle(0);
    // One saved place gives a single My places row whose subtitle counts it, read here as 1
    // places.
    assertEquals("My places", hub.getSupportActionBar().getTitle().toString());
    assertEquals(List.of("My places"), texts(hub, R.id.bookmark_row_title));
    assertEquals(List.of("1 places"), texts(hub, R.id.bookmark_row_subtitle));
  }

  @Test
  public void railSwitchesSectionsListingRoutesAndTracksNewestFirst() throws IOException
  {
    // Modification times of 1,000,000 and 2,000,000 ms fix the order: New is newer, so My routes
    // lists it before Old.
    gpx(new File(app.getFilesDir(), "gpx_routes/Old.gpx"), "trkpt").setLastModified(1_000_000);
    gpx(new File(app.getFilesDir(), "gpx_routes/New.gpx"), "trkpt").setLastModified(2_000_000);
    gpx(new File(app.getFilesDir(), "gpx/Local.gpx"), "trkpt");
    // Unlike the category tests, these loads pass true as the second argument; below, they must
    // turn up under My tracks.
    BookmarkManager.loadBookmarksFile(gpx(new File(app.getCacheDir(), "First.gpx"), "trkpt").getPath(), true);
    BookmarkManager.loadBookmarksFile(gpx(new File(app.getCacheDir(), "Second.gpx"), "rtept").getPath(), true);
    BookmarkCategoriesActivity hub = hub().get();

    hub.findViewById(R.id.rail_my_routes).performClick();
    MapScreen.idle(0);
    assertEquals("My routes", hub.getSupportActionBar().getTitle().toString());
    assertTrue(hub.findViewById(R.id.rail_my_routes).isSelected());
    // Only the gpx_routes files appear under My routes; Local in gpx and the two loaded files stay
    // out.
    assertEquals(List.of("New", "Old"), texts(hub, R.id.bookmark_row_title));

    // a D-pad focus selects like a click
    hub.findViewById(R.id.rail_my_tracks).getOnFocusChangeListener().onFocusChange(hub.findViewById(R.id.rail_my_tracks), true);
    MapScreen.idle(0);
    assertEquals("My tracks", hub.getSupportActionBar().getTitle().toString());
    // Selecting Tracks clears the Routes rail item's selected state.
    assertFalse(hub.findViewById(R.id.rail_my_routes).isSelected());
    // Tracks are listed in reverse of the order their files were created: Second, then First, then
    // Local, which was written before both.
    assertEquals(List.of("Second", "First", "Local"), texts(hub, R.id.bookmark_row_title));
  }

  @Test
  public void exportSelectsItemsSharesThemAndImportCancels() throws IOException
  {
    // Two routes, so that the second export round can pick both.
    gpx(new File(app.getFilesDir(), "gpx_routes/Pass.gpx"), "trkpt");
    gpx(new File(app.getFilesDir(), "gpx_routes/Lake.gpx"), "trkpt");
    BookmarkCategoriesActivity hub = hub().get();
    hub.findViewById(R.id.rail_my_routes).performClick();
    TextView importButton = hub.findViewById(R.id.btn_cockpit_import);
    TextView exportButton = hub.findViewById(R.id.btn_cockpit_export);

    // The first Export tap enters selection mode: Import turns into Cancel, and Export shows the
    // count of picked rows, zero so far.
    exportButton.performClick();
    assertEquals("Cancel", importButton.getText().toString());
    assertEquals("Export (0)", exportButton.getText().toString());
    // Exporting with nothing picked only shows the none-selected toast and stays in selection
    // mode.
    exportButton.performClick();
    assertEquals(hub.getString(R.string.bookmarks_export_select_none), ShadowToast.getTextOfLatestToast());
    row(hub, 0).performClick();
    assertEquals("Export (1)", exportButton.getText().toString());
    // Cancel leaves selection mode, restores Import and starts no activity, so nothing is shared.
    importButton.performClick();
    assertEquals("Import", importButton.getText().toString());
    assertNull(shadowOf(hub).getNextStartedActivity());

    exportButton.performClick();
    MapScreen.idle(0);
    row(hub, 0).performClick();
    row(hub, 1).performClick();
    exportButton.performClick();
    // The started activity is a chooser; the real share intent sits in its EXTRA_INTENT and
    // carries one stream per selected file, two here.
    Intent send = shadowOf(hub).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
    assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    // A finished export leaves selection mode, so the label loses its count.
    assertEquals("Export", exportButton.getText().toString());
  }

  @Test
  public void importLoadsAPlacesFileOrARoute() throws Exception
  {
    BookmarkCategoriesActivity hub = hub().get();
    // On the hub's first section, Import asks for a document with ACTION_OPEN_DOCUMENT and waits
    // for the result.
    hub.findViewById(R.id.btn_cockpit_import).performClick();
    ShadowActivity.IntentForResult picker = shadowOf(hub).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());

    File kml = write(new File(app.getExternalCacheDir(), "Alps.kml"),
                     "<kml><Document><Placemark><name>Stelvio</name><Point><coordinates>10.45,46.53</coordinates></Point></Placemark></Document></kml>");
    // The picker's answer is fed back as a file URI; the KML is copied into files/bookmarks under
    // its own name and listed without its extension, as Alps.
    shadowOf(hub).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(kml)));
    MapScreen.idle(0);
    assertEquals("Imported: Alps.kml", ShadowToast.getTextOfLatestToast());
    assertEquals(List.of("Alps"), texts(hub, R.id.bookmark_row_title));
    assertTrue(new File(app.getFilesDir(), "bookmarks/Alps.kml").isFile());

    // in My routes a GPX file becomes a route
    hub.findViewById(R.id.rail_my_routes).performClick();
    MapScreen.idle(0);
    hub.findViewById(R.id.btn_cockpit_import).performClick();
    picker = shadowOf(hub).getNextStartedActivityForResult();
    // Same picker, but in My routes the GPX is kept under gpx_routes rather than bookmarks.
    File route = gpx(new File(app.getExternalCacheDir(), "Coast.gpx"), "trkpt");
    shadowOf(hub).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(route)));
    // the route is read on GpxRouteController's worker thread
    for (int i = 0; i < 200 && !texts(hub, R.id.bookmark_row_title).equals(List.of("Coast")); i++)
    {
      // Polls up to 200 times with 10 ms sleeps, about two seconds, calling MapScreen.idle each
      // turn so the list can refresh once the worker's result lands.
      Thread.sleep(10);
      MapScreen.idle(0);
    }
    assertEquals(List.of("Coast"), texts(hub, R.id.bookmark_row_title));
    assertTrue(new File(app.getFilesDir(), "gpx_routes/Coast.gpx").isFile());
  }

  @Test
  public void webPlannerOpensInTheBrowser()
  {
    BookmarkCategoriesActivity hub = hub().get();
    // The web planner button hands the browser an ACTION_VIEW intent carrying the planner address.
    hub.findViewById(R.id.btn_cockpit_web_planner).performClick();
    Intent intent = shadowOf(hub).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("https://planner.example", intent.getDataString());
  }

  @Test
  public void aCategoryListsItsBookmarksAndOneShowsOnTheMap() throws IOException
  {
    // With false as the second argument, the file shows on the hub's first section as a category
    // named after the file, Trip.
    BookmarkManager.loadBookmarksFile(write(new File(app.getCacheDir(), "Trip.gpx"),
        "<gpx><wpt lat=\"45.5\" lon=\"7.25\"><name>Camp</name></wpt></gpx>").getPath(), false);
    BookmarkCategoriesActivity hub = hub().get();
    // Tapping a category row starts the list screen for a result; that intent is used to build the
    // list screen directly.
    row(hub, 0).performClick();

    ShadowActivity.IntentForResult open = shadowOf(hub).getNextStartedActivityForResult();
    BookmarkListActivity list = Robolectric.buildActivity(BookmarkListActivity.class, open.intent).setup().get();
    MapScreen.idle(0);
    assertEquals("Trip", list.getSupportActionBar().getTitle().toString());
    assertEquals(List.of("Camp"), texts(list, R.id.bookmark_row_title));

    // Tapping a bookmark centres the map on its point, 45.5, 7.25, and finishes the list with
    // RESULT_OK.
    row(list, 0).performClick();
    assertTrue(list.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    assertArrayEquals(new double[] {45.5, 7.25}, Framework.nativeGetScreenRectCenter(), 1e-9);
    // Handing that OK result back to the hub finishes the hub too, so both screens close over the
    // map.
    shadowOf(hub).receiveResult(open.intent, Activity.RESULT_OK, null);
    assertTrue(hub.isFinishing());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Config(qualifiers = "w360dp-h740dp")
  public void aLongCategoryNameShowsWhole() throws IOException
  {
    // Native graphics on a 360 dp wide screen lay the title out with real text metrics, so its
    // line count is measured.
    BookmarkManager.loadBookmarksFile(write(new File(app.getCacheDir(), "Lago di Garda.kml"), "<kml/>").getPath(), false);
    TextView title = row(hub().get(), 0).findViewById(R.id.bookmark_row_title);
    assertEquals("Lago di Garda", title.getText().toString());
    // The whole name fits within the row's maximum number of lines.
    assertTrue(title.getLayout().getLineCount() <= title.getMaxLines());
  }

  @Test
  public void loadedFilesAreToldOnlyWhileNoBookmarksScreenIsInFront() throws IOException
  {
    ActivityController<BookmarkCategoriesActivity> hub = hub();
    // While the hub is in front, a file loaded in the background brings no toast.
    BookmarkManager.loadBookmarksFile(write(new File(app.getCacheDir(), "A.kml"), "<kml/>").getPath(), false);
    assertNull(ShadowToast.getLatestToast());
    // After the pause no bookmarks screen is in front, so the next load is announced by its name
    // without extension.
    hub.pause();
    BookmarkManager.loadBookmarksFile(write(new File(app.getCacheDir(), "B.kml"), "<kml/>").getPath(), false);
    assertEquals("Imported: B", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void itemMenuSharesSavesAndDeletesACategory() throws IOException
  {
    BookmarkManager.loadBookmarksFile(write(new File(app.getCacheDir(), "Trip.gpx"),
        "<gpx><wpt lat=\"45.5\" lon=\"7.25\"><name>Camp</name></wpt></gpx>").getPath(), false);
    BookmarkCategoriesActivity hub = hub().get();

    // Each menu step opens a new dialog, and dialog() takes the latest one, so the two taps reach
    // the menu and then the format choice.
    row(hub, 0).findViewById(R.id.bookmark_row_more).performClick();
    tap(dialog(), "Share");
    tap(dialog(), "KMZ file");
    // Sharing writes Trip.kmz into the cache's bookmarks_export folder and offers it through a
    // chooser that wraps an ACTION_SEND.
    Intent send = shadowOf(hub).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertTrue(new File(app.getCacheDir(), "bookmarks_export/Trip.kmz").isFile());

    row(hub, 0).findViewById(R.id.bookmark_row_more).performClick();
    tap(dialog(), "Save to device");
    tap(dialog(), "GPX file");
    ShadowActivity.IntentForResult create = shadowOf(hub).getNextStartedActivityForResult();
    // Save to device asks for a target document and suggests the category name with the chosen
    // .gpx extension.
    assertEquals("Trip.gpx", create.intent.getStringExtra(Intent.EXTRA_TITLE));
    File target = new File(app.getExternalCacheDir(), "saved.gpx");
    // The returned URI points to a file the test owns; the saved GPX must hold the Camp waypoint.
    shadowOf(hub).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
    assertTrue(new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8).contains("<name>Camp</name>"));

    row(hub, 0).findViewById(R.id.bookmark_row_more).performClick();
    // The first Delete is the menu item and the second the confirmation button; find picks the
    // last matching view, so it reaches the button rather than an earlier view showing the same
    // word.
    tap(dialog(), "Delete");
    tap(dialog(), "Delete");
    MapScreen.idle(0);
    assertEquals(List.of(), texts(hub, R.id.bookmark_row_title));
    // With the only category gone, the list is empty, the empty-state view shows, and the stored
    // copy under files/bookmarks is removed.
    assertEquals(View.VISIBLE, hub.findViewById(R.id.bookmarks_empty).getVisibility());
    assertFalse(new File(app.getFilesDir(), "bookmarks/Trip.gpx").exists());
  }

  private static ActivityController<BookmarkCategoriesActivity> hub()
  {
    // Builds the hub through setup and idles so its list is filled before rows are read; the
    // controller is returned so a test can pause the hub.
    ActivityController<BookmarkCategoriesActivity> controller = Robolectric.buildActivity(BookmarkCategoriesActivity.class).setup();
    MapScreen.idle(0);
    return controller;
  }

  private static View dialog()
  {
    return ShadowDialog.getLatestDialog().getWindow().getDecorView();
  }

  private static View row(Activity activity, int index)
  {
    // Idles first so the RecyclerView has laid out its rows; the index counts the child views
    // currently laid out.
    MapScreen.idle(0);
    return ((RecyclerView) activity.findViewById(R.id.bookmarks_recycler)).getChildAt(index);
  }

  private static List<String> texts(Activity activity, int id)
  {
    // Collects the text of the given view id from every laid-out row in child order; with no rows
    // the result is an empty list.
    RecyclerView list = activity.findViewById(R.id.bookmarks_recycler);
    List<String> out = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++)
      out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
    return out;
  }

  /** Clicks the clickable view around the text shown under root. */
  private static void tap(View root, String text)
  {
    // The text doubles as the failure message, so a missing label is named in the report.
    View view = find(root, text);
    assertNotNull(text, view);
    // Labels are often not clickable themselves, so the loop climbs to the nearest clickable
    // ancestor, such as a dialog row or a bar item.
    while (!view.isClickable())
      view = (View) view.getParent();
    view.performClick();
  }

  /** The last view showing the text (a dialog's button after its title). */
  private static View find(View view, String text)
  {
    if (view instanceof ViewGroup)
      for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--)
      {
        // Children are searched last to first and depth first, so the match furthest down the tree
        // wins.
        View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null)
          return found;
      }
    // A view counts only if it is a TextView showing exactly this text and is shown on screen;
    // hidden copies are skipped.
    boolean shows = view instanceof TextView && text.equals(((TextView) view).getText().toString());
    return shows && view.isShown() ? view : null;
  }

  /** A GPX file with two points of this kind. */
  static File gpx(File file, String point) throws IOException
  {
    // Both points share longitude 7.0 and differ by 0.01 degrees of latitude, about 1.1 km; the
    // tag name, trkpt or rtept in these tests, goes inside a trkseg as given.
    return write(file, "<gpx><trk><trkseg><" + point + " lat=\"45.0\" lon=\"7.0\"/><" + point
                       + " lat=\"45.01\" lon=\"7.0\"/></trkseg></trk></gpx>");
  }

  static File write(File file, String text) throws IOException
  {
    // Creates any missing parent folders, then writes the text as UTF-8 bytes, replacing any
    // earlier content.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }
}
