/*
 * Wraps a hazard action as a Kotlin function value that forwards all captured arguments to
 * LiveCrowdHazardController.onHazardAction.
 */
package app.quadetix.maplayer

import android.app.Activity

import kotlin.jvm.internal.Ref

class LiveCrowdHazardActionCallback(
  val runnable: Runnable,
  val ref: Ref.ObjectRef<*>,
  val activity: Activity,
  val hazard: LiveCrowdHazardController.LiveHazard,
  val value: Double
) : () -> Any? {
  override fun invoke(): Any? = LiveCrowdHazardController.onHazardAction(runnable, ref, activity, hazard, value)
}
