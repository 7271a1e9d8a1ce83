/*
 * Immutable GPS sample from a GPX track; altitude defaults to zero when absent.
 */
package app.quadetix.routing

data class GpxPoint(val lat: Double, val lon: Double, val altitude: Double = 0.0)
