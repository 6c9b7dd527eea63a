/*
 * Shows a five-second countdown on the skip button, then enables it and restores full opacity.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import android.widget.TextView

import kotlinx.coroutines.delay

internal suspend fun countdownSkipButton(skipButton: TextView) {
    for (i in 5 downTo 1) {
        skipButton.text = "本次不再提示($i)"
        delay(1000L)
    }
    skipButton.text = "本次不再提示"
    skipButton.isEnabled = true
    skipButton.alpha = 1f
}
