/*
 * Stand-in for the native engine's list of POI categories it can show (see app/quadetix/sdk/Framework.java): the
 * categories of the POIs in the map-data file.
 */
package app.quadetix.sdk.search;

import app.quadetix.sdk.Framework;

public class DisplayedCategories
{
  public static String[] nativeGetKeys()
  {
    return Framework.nativeGetPoiCategoryKeys();
  }
}
