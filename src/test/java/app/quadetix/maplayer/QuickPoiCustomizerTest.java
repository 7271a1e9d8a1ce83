/*
 * Checks how Quick-POI slots are read back from the quick_poi_slots preferences: a default
 * category when nothing is stored, plus bookmark, GPX route and category targets. It also checks
 * their icons and labels and the fallbacks for missing keys.
 */
package app.quadetix.maplayer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.quadetix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuickPoiCustomizerTest
{
  @Test
  public void slotsResolveToTheirDefaultCategoryOrTheChosenTarget()
  {
    // The index passed to getSlotConfig matches the number in the slot_N keys. Index 0 has no keys
    // stored, so it falls back to its default fuel category.
    Context context = RuntimeEnvironment.getApplication();
    // Slot keys as the customizer dialog writes them.
    context.getSharedPreferences("quick_poi_slots", Context.MODE_PRIVATE).edit()
        .putString("slot_1_type", "BOOKMARK").putString("slot_1_label", "Home")
        .putLong("slot_1_lat", Double.doubleToRawLongBits(45.5)).putLong("slot_1_lon", Double.doubleToRawLongBits(15.5))
        .putString("slot_2_type", "GPX_ROUTE").putString("slot_2_label", "Coast")
        .putString("slot_2_file", "/data/gpx_routes/Coast.gpx")
        .putString("slot_3_type", "CATEGORY").putString("slot_3_category", " Category_ATM")
        .putString("slot_4_type", "GPX_ROUTE")
        .commit();

    // Coordinates are stored as raw long bits of the doubles, so they read back exactly and are
    // compared with a delta of 0.
    QuickPoiCustomizer.SlotConfig fuel = QuickPoiCustomizer.getSlotConfig(context, 0);
    assertEquals(QuickPoiCustomizer.SlotType.CATEGORY, fuel.getType());
    assertEquals("fuel", fuel.getCategoryKey());
    assertEquals(R.drawable.ic_routing_fuel_on, QuickPoiCustomizer.resolveSlotIconRes(context, 0));

    QuickPoiCustomizer.SlotConfig home = QuickPoiCustomizer.getSlotConfig(context, 1);
    assertEquals(QuickPoiCustomizer.SlotType.BOOKMARK, home.getType());
    assertEquals(45.5, home.getLat(), 0);
    assertEquals(15.5, home.getLon(), 0);
    assertEquals("Home", QuickPoiCustomizer.resolveSlotLabel(context, 1).toString());

    QuickPoiCustomizer.SlotConfig coast = QuickPoiCustomizer.getSlotConfig(context, 2);
    assertEquals("/data/gpx_routes/Coast.gpx", coast.getFilePath());
    // No track id is stored, and it reads back as -1.
    assertEquals(-1L, coast.getTrackId());
    assertEquals(R.drawable.ic_file_gpx, QuickPoiCustomizer.resolveSlotIconRes(context, 2));

    // " Category_ATM" resolves to "atm": the stored category is trimmed, lowercased and stripped
    // of its category prefix.
    assertEquals("atm", QuickPoiCustomizer.getSlotConfig(context, 3).getCategoryKey());
    assertEquals(R.drawable.ic_routing_atm_on, QuickPoiCustomizer.resolveSlotIconRes(context, 3));
    // A GPX slot without a stored path or name still hands non-null strings to the route start.
    QuickPoiCustomizer.SlotConfig bare = QuickPoiCustomizer.getSlotConfig(context, 4);
    // Slot 4 has only a type; its path and label come back as empty strings.
    assertEquals("", bare.getFilePath());
    assertEquals("", bare.getLabel());
  }
}
