/*
 * Takes the accessibility service through a whole lock cycle on the simulated device. The test
 * saves a locked snapshot, binds the service and brings apps to the front, then presses Continue
 * and finally unlocks by completing the day.
 */
package net.qualatec.mobile.focus

import android.widget.Button
import android.widget.LinearLayout

import net.qualatec.mobile.FocusHost
import net.qualatec.mobile.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FocusAccessibilityServiceTest {
  private val host = FocusHost()

  @Test
  fun coversASelectedAppInFrontWhileLockedAndContinueOpensTheApp() {
    // Enabled with one selected app and no task done, this snapshot reconciles to ACTIVE_LOCKED.
    FocusPreferences.saveSnapshot(host.app, """{"isEnabled":true,"selectedPackages":["com.example.game"]}""")
    val service = host.enableService()
    assertSame(service, FocusAccessibilityService.instance)

    host.call("foreground", "com.example.other")
    assertEquals(0, host.overlays().size)
    host.call("foreground", "com.example.game")
    // A second refresh while it is shown adds no second view.
    service.refreshEnforcement()
    // The service posts overlay changes to the main looper, so the looper must run before the
    // views are counted.
    host.idle()
    assertEquals(1, host.overlays().size)
    // A keyboard or the system UI over the app leaves the overlay where it is.
    host.call("foreground", "com.android.systemui")
    assertEquals(1, host.overlays().size)

    (host.overlays().single() as LinearLayout).getChildAt(1).let { (it as Button).performClick() }
    host.idle()
    assertEquals(0, host.overlays().size)
    // Continue stores the pending flag before it removes the overlay and starts MainActivity, so
    // the flag is already set when the JS layer reads it.
    assertEquals(true, FocusPreferences.consumePendingContinueAction(host.app))
    assertEquals(MainActivity::class.java.name, shadowOf(host.app).nextStartedActivity.component?.className)

    // A completed day moves the state off ACTIVE_LOCKED, so the game comes to the front uncovered.
    FocusPreferences.saveSnapshot(host.app, """{"isEnabled":true,"isCompleted":true}""")
    host.call("foreground", "com.example.game")
    assertEquals(0, host.overlays().size)

    // onDestroy clears instance only while it still points at this service.
    service.onDestroy()
    assertNull(FocusAccessibilityService.instance)
  }
}
