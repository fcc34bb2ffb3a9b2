/*
 * Checks that the boot broadcast reconciles the stored state, recording the result under
 * last_reconciled_state, and that a running service refreshes its overlay on that broadcast.
 */
package net.qualatec.mobile.focus

import android.content.Context
import android.content.Intent

import net.qualatec.mobile.FocusHost

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FocusBroadcastReceiverTest {
  private val host = FocusHost()

  @Test
  fun bootReconcilesThePersistedStateAndRefreshesTheRunningService() {
    val prefs = host.app.getSharedPreferences("qualatec_focus_prefs", Context.MODE_PRIVATE)
    FocusPreferences.saveSnapshot(host.app, """{"isEnabled":true,"selectedPackages":["com.example.game"]}""")
    host.call("broadcast", Intent.ACTION_BOOT_COMPLETED)
    assertEquals("ACTIVE_LOCKED", prefs.getString("last_reconciled_state", null))

    host.enableService()
    host.call("foreground", "com.example.game")
    // An expiry of Long.MAX_VALUE keeps the override active at any clock value, so the second boot
    // gives OVERRIDE_UNLOCKED and removes the overlay the game had.
    FocusPreferences.grantEmergencyOverride(host.app, Long.MAX_VALUE)
    host.call("broadcast", Intent.ACTION_BOOT_COMPLETED)
    assertEquals("OVERRIDE_UNLOCKED", prefs.getString("last_reconciled_state", null))
    assertEquals(0, host.overlays().size)
  }
}
