/*
 * Sorts hazard candidates by ascending distanceMeters, so the nearest candidate comes first.
 */
package app.quadetix.maplayer

private class HazardDistanceComparator : Comparator<SharpCurveWarningController.HazardCandidate> {
  override fun compare(o1: SharpCurveWarningController.HazardCandidate, o2: SharpCurveWarningController.HazardCandidate): Int =
    compareValues(o1.distanceMeters, o2.distanceMeters)
}
