/*
 * Drives the hazard pin scale slider, where progress 0 means 100%.
 */
package app.quadetix.maplayer

import android.app.Activity
import android.widget.SeekBar
import android.widget.TextView

class PinScaleSeekBarListener(
  private val pinScaleLabel: TextView,
  private val pinScaleLabelPrefix: String,
  private val activity: Activity,
  private val onChanged: Runnable?,
) : SeekBar.OnSeekBarChangeListener {

  /**
   * The label updates live while dragging, but the scale is stored only on release.
   */
  override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
    pinScaleLabel.text = pinScaleLabelPrefix + ": " + (progress + 100) + "%"
  }

  override fun onStartTrackingTouch(seekBar: SeekBar?) { /* no-op */ }

  override fun onStopTrackingTouch(seekBar: SeekBar?) {
    // Progress 50 stores 150%; a null seek bar stores 100%.
    LiveCrowdHazardController.setHazardPinScalePct(activity, (seekBar?.progress ?: 0) + 100)
    onChanged?.run()
  }
}
