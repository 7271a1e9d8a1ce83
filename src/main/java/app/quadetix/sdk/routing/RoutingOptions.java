/*
 * Keeps, for each router, the set of road types to avoid as a string set of enum names under
 * "routing_avoid_" plus the router name, and one shared flag for reordering route points. init
 * must run before any other call, because every method reads the static preferences it stores.
 * Changes are read-modify-write: the stored set is loaded into a fresh EnumSet, edited, and
 * written back whole.
 */
package app.quadetix.sdk.routing;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.quadetix.sdk.Router;
import app.quadetix.sdk.settings.RoadType;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * The road types each router avoids, and whether route points are reordered for the shortest way; kept in the
 * app's preferences.
 */
public class RoutingOptions
{
  private static SharedPreferences sPrefs;

  static void init(@NonNull SharedPreferences prefs)
  {
    sPrefs = prefs;
  }

  private static String key(Router router)
  {
    return "routing_avoid_" + router.name();
  }

  @NonNull
  public static Set<RoadType> getActiveRoadTypes(@NonNull Router router)
  {
    Set<RoadType> types = EnumSet.noneOf(RoadType.class);
    // Stored names go back through RoadType.valueOf, which throws for a name that matches no
    // constant. A missing key yields an empty set.
    for (String name : sPrefs.getStringSet(key(router), new HashSet<>()))
      types.add(RoadType.valueOf(name));
    return types;
  }

  private static void save(Router router, Set<RoadType> types)
  {
    Set<String> names = new HashSet<>();
    for (RoadType type : types)
      names.add(type.name());
    sPrefs.edit().putStringSet(key(router), names).apply();
  }

  public static void addOption(@NonNull Router router, @NonNull RoadType type)
  {
    // The returned set is a new copy, so editing it changes nothing until save writes it back.
    // Adding a type already present, or removing one that is absent, still rewrites the key.
    Set<RoadType> types = getActiveRoadTypes(router);
    types.add(type);
    save(router, types);
  }

  public static void removeOption(@NonNull Router router, @NonNull RoadType type)
  {
    Set<RoadType> types = getActiveRoadTypes(router);
    types.remove(type);
    save(router, types);
  }

  public static boolean hasOption(@NonNull Router router, @NonNull RoadType type)
  {
    return getActiveRoadTypes(router).contains(type);
  }

  /** Whether this router's avoid options were ever set. */
  public static boolean hasSettings(@NonNull Router router)
  {
    // Checks for the key, not its content. After the last option is removed, an empty set stays
    // stored, so this still returns true.
    return sPrefs.contains(key(router));
  }

  /** Motor vehicles avoid tolls, motorways, ferries and dirt roads; bikes and walkers ferries, dirt, steps and trails. */
  public static boolean supportsOption(@NonNull Router router, @NonNull RoadType type)
  {
    switch (router)
    {
    case Vehicle:
    case Motorcycle:
      return type == RoadType.Toll || type == RoadType.Motorway || type == RoadType.Ferry || type == RoadType.Dirty;
    case Bicycle:
    case Pedestrian:
      return type == RoadType.Ferry || type == RoadType.Dirty || type == RoadType.Steps || type == RoadType.DifficultTrail;
    default:
      return false;
    }
  }

  public static boolean isRouteOptimizationEnabled()
  {
    return sPrefs.getBoolean("routing_optimize_points", false);
  }

  public static void setRouteOptimizationEnabled(boolean enabled)
  {
    sPrefs.edit().putBoolean("routing_optimize_points", enabled).apply();
  }
}
