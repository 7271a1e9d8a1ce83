/*
 * Wraps a hazard action as a Kotlin function value that forwards all captured arguments to
 * LiveCrowdHazardController.onHazardAction.
 */
package app.quadetix.maplayer

import android.app.Activity

import kotlin.jvm.internal.Ref

class LiveCrowdHazardActionCallback(
  val onDone: Runnable,
  val prompt: Ref.ObjectRef<*>,
  val activity: Activity,
  val hazard: LiveCrowdHazardController.LiveHazard,
  val vote: Double
) : () -> Any? {
  override fun invoke(): Any? = LiveCrowdHazardController.onHazardAction(onDone, prompt, activity, hazard, vote)
}
