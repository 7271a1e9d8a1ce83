/*
 * Walks the nested string, plurals, drawable, color and dimen classes of both R classes and
 * compares each field with the id the resources resolve for the same name. A second test scans the
 * values folder for a kind and name defined twice.
 */
package app.quadetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/**
 * The hand-kept R classes and the linked res/ agree: every resource that res/ defines under an R field's name
 * sits at that field's value, and resources the code sets resolve.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
  @Test
  public void eachDefinedResourceSitsAtItsRValue() throws Exception
  {
    Resources res = RuntimeEnvironment.getApplication().getResources();
    List<String> kinds = Arrays.asList("string", "plurals", "drawable", "color", "dimen");
    // Nested classes of any other kind get an empty field array, so their fields are skipped.
    for (Class<?> r : new Class<?>[] {R.class, app.quadetix.branding.R.class})
      for (Class<?> kind : r.getDeclaredClasses())
        for (Field field : kinds.contains(kind.getSimpleName()) ? kind.getDeclaredFields() : new Field[0])
        {
          // getIdentifier returns 0 when no resource of that name and type exists. Such fields are
          // skipped rather than failed. Both R classes are looked up under the app package.
          int id = res.getIdentifier(field.getName(), kind.getSimpleName(), "app.quadetix");
          if (id != 0)
            assertEquals(kind.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
        }

    assertEquals("Cancel", res.getString(R.string.cancel));
    // The format arguments fill in as 250, the fallback string, then 40.
    assertEquals("Range 250 km: refuel at the next fuel station in 40 km", res.getString(
        R.string.fuel_range_recommended_stop, 250, res.getString(R.string.fuel_range_station_fallback), 40));
    assertEquals("ic_hazard_toll_booth", res.getResourceEntryName(R.drawable.ic_hazard_toll_booth));
    assertNotNull(res.getDrawable(R.drawable.bg_cockpit_item_focus, null));
    assertNotNull(res.getDrawable(app.quadetix.branding.R.drawable.logo, null));
    assertEquals("nav_frame_padding", res.getResourceEntryName(R.dimen.nav_frame_padding));
  }

  @Test
  public void eachValueIsDefinedOnce() throws Exception
  {
    Set<String> defined = new HashSet<>();
    // The key is kind/name, so a string and a dimen may share a name. Set.add returns false on a
    // repeat, which fails the test with the file and the tag. The folder path is relative to the
    // working directory.
    Pattern value = Pattern.compile("<(string|plurals|color|dimen|style) name=\"([^\"]+)\"");
    for (File file : new File("src/main/res/values").listFiles())
      for (Matcher m = value.matcher(Files.readString(file.toPath())); m.find(); )
        assertTrue(file + ": " + m.group(), defined.add(m.group(1) + "/" + m.group(2)));
  }
}
