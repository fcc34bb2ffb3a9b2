/*
 * Reconciles stored focus enforcement on boot, clock, date, time-zone or unlock broadcasts, then
 * has any running accessibility service refresh; other actions are ignored.
 */
package net.qualatec.mobile.focus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class FocusBroadcastReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context?, intent: Intent?) {
    if (context == null || intent == null) return

    when (intent.action) {
      Intent.ACTION_BOOT_COMPLETED,
      Intent.ACTION_TIME_CHANGED,
      Intent.ACTION_TIMEZONE_CHANGED,
      Intent.ACTION_DATE_CHANGED,
      Intent.ACTION_USER_PRESENT -> {
        // Re-evaluate the persisted enforcement state after boot, clock or unlock events.
        FocusPreferences.reconcileEnforcement(context)
        // Null when the service is not running, so only stored state changes.
        FocusAccessibilityService.instance?.refreshEnforcement()
      }
    }
  }
}
