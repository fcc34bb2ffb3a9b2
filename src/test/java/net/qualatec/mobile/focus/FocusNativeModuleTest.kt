/*
 * Calls each bridge job by its @ReactMethod name through FocusHost.invoke, as the JS layer would.
 * Each test then checks how the promise settled and what changed on the simulated device: started
 * activities, stored preferences, overlays and notifications. Every test builds a fresh FocusHost,
 * whose init clears the restrictions and destroys any service an earlier test left running,
 * because all tests share one process.
 */
package net.qualatec.mobile.focus

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings

import com.facebook.react.bridge.ReadableArray

import net.qualatec.mobile.FocusHost
import net.qualatec.mobile.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test a bridge job, called by name as the JS layer calls FocusNativeModule. */
@RunWith(RobolectricTestRunner::class)
class FocusNativeModuleTest {
  private val host = FocusHost()
  /**
   * Enabled, one app selected and no task done: this reconciles to ACTIVE_LOCKED.
   */
  private val locked = """{"isEnabled":true,"selectedPackages":["com.example.game"]}"""

  @Test
  fun getCapabilities() {
    val caps = host.invoke("getCapabilities").map
    assertEquals("android", caps["platform"])
    // The equality holds only for a boxed Int; a Double 24.0 would not equal 24.
    assertEquals(24, caps["minSdk"])
    assertEquals(true, caps["isSupported"])
  }

  @Test
  fun getAuthorizationStateFollowsTheAccessibilitySetting() {
    // Authorization stays false until enableService writes the enabled-services setting and binds
    // the service.
    assertEquals(false, host.invoke("getAuthorizationState").map["isAuthorized"])
    host.enableService()
    val state = host.invoke("checkPermissions").map
    assertEquals(true, state["isAccessibilityServiceEnabled"])
    assertEquals(true, state["isAuthorized"])
  }

  @Test
  fun requestAuthorizationOpensAccessibilitySettings() {
    // The promise resolves true once the settings screen is started; Android needs NEW_TASK when
    // an application context starts an activity.
    assertEquals(true, host.invoke("requestPermissions").value)
    val started = shadowOf(host.app).nextStartedActivity
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started.action)
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun selectApplicationsListsSelectedFirstThenByNameWithoutExcluded() {
    host.install("com.example.beta", "Beta")
    host.install("com.example.zoom", "Zoom")
    host.install("com.example.atlas", "atlas")
    // Installing atlas twice adds two launcher entries, yet the list must hold it once.
    host.install("com.example.atlas", "atlas")
    // The launcher and Settings packages must be left out of the list.
    host.install("com.example.launcher", "Home")
    host.install("com.android.settings", "Settings")
    host.invoke("updateSelectedApplications", listOf("com.example.zoom"))

    val apps = (host.invoke("getInstalledApplications").value as ReadableArray).toArrayList()
    // The selected Zoom comes first whatever its name, and the rest sort by label without regard
    // to case: a plain String compare would put "Beta" before "atlas", because 'B' sorts before
    // 'a'.
    assertEquals(listOf("Zoom", "atlas", "Beta"), apps.map { (it as Map<*, *>)["appName"] })
    assertEquals(listOf(true, false, false), apps.map { (it as Map<*, *>)["isSelected"] })
  }

  @Test
  fun updateSelectedApplicationsSavesReconcilesAndRefreshesTheService() {
    // Enabled with nothing selected reconciles to SETUP_REQUIRED, so the game in front stays
    // uncovered.
    host.invoke("persistFocusSnapshot", """{"isEnabled":true}""")
    host.enableService()
    host.call("foreground", "com.example.game")
    assertEquals(0, host.overlays().size)

    // The blank entry and the duplicate are dropped, which leaves one package. The refresh then
    // covers the game already in front, with no new foreground event.
    assertEquals(true, host.invoke("updateSelectedApplications", listOf("com.example.game", " ", "com.example.game")).value)
    assertEquals(setOf("com.example.game"), FocusPreferences.getSelectedPackages(host.app))
    assertEquals(1, host.overlays().size)
  }

  @Test
  fun getSelectionSummaryCountsTheSelection() {
    host.invoke("updateSelectedApplications", listOf("com.example.a", "com.example.b"))
    val summary = host.invoke("getSelectionSummary").map
    // The count comes back as an Int, here 2 for the two packages saved.
    assertEquals(2, summary["selectedPackageCount"])
    assertEquals(setOf("com.example.a", "com.example.b"), (summary["selectedPackages"] as List<*>).toSet())
  }

  @Test
  fun persistFocusSnapshotStoresItsAppsAndRejectsMalformedJson() {
    // updateSnapshot resolves with the effective state after saving, and it copies
    // selectedPackages into the stored selection.
    val saved = host.invoke("updateSnapshot", locked).map
    assertEquals("ACTIVE_LOCKED", saved["effectiveState"])
    assertEquals(setOf("com.example.game"), FocusPreferences.getSelectedPackages(host.app))

    // An empty list keeps the selection.
    host.invoke("persistFocusSnapshot", """{"isEnabled":true,"selectedPackages":[]}""")
    assertEquals(setOf("com.example.game"), FocusPreferences.getSelectedPackages(host.app))

    // Malformed JSON rejects with SNAPSHOT_ERROR. Afterwards no snapshot is stored, not even the
    // last good one.
    val bad = host.invoke("persistFocusSnapshot", "{not json")
    assertEquals("SNAPSHOT_ERROR", bad.code)
    assertNull(FocusPreferences.getSnapshot(host.app))
  }

  @Test
  fun getPersistedFocusStateReturnsSnapshotSelectionAndState() {
    host.invoke("persistFocusSnapshot", locked)
    val state = host.invoke("getPersistedFocusState").map
    // snapshotJson is the exact string that was saved.
    assertEquals(locked, state["snapshotJson"])
    assertEquals(listOf("com.example.game"), state["selectedPackages"])
    assertEquals(1, state["selectedPackageCount"])
    assertEquals("ACTIVE_LOCKED", state["effectiveState"])
  }

  @Test
  fun reconcileEnforcementReturnsTheEffectiveState() {
    // With no snapshot stored the state is DISABLED.
    assertEquals("DISABLED", host.invoke("reconcileEnforcement").map["effectiveState"])
    host.invoke("persistFocusSnapshot", """{"isEnabled":true,"selectedPackages":["com.example.game"],"isCompleted":true}""")
    // A completed task with a selection unlocks without an override.
    assertEquals("ACTIVE_UNLOCKED", host.invoke("reconcileEnforcement").map["effectiveState"])
  }

  @Test
  fun grantEmergencyAccessUnlocksUntilTheDayEndsAndHidesTheOverlay() {
    // Day end is one hour ahead; the override granted for the day must expire at exactly this
    // value.
    val dayEnd = System.currentTimeMillis() + 3_600_000L
    host.invoke("persistFocusSnapshot", """{"isEnabled":true,"selectedPackages":["com.example.game"],"dayEndMs":$dayEnd}""")
    host.enableService()
    host.call("foreground", "com.example.game")
    assertEquals(1, host.overlays().size)

    val granted = host.invoke("grantEmergencyAccessForCurrentDay").map
    // The expiry comes back as a Double; a millisecond count far below 2^53 converts exactly, so
    // the two compare equal.
    assertEquals(dayEnd.toDouble(), granted["overrideExpiresAtMs"])
    assertEquals(0, host.overlays().size)
    assertEquals("OVERRIDE_UNLOCKED", FocusPreferences.reconcileEnforcement(host.app))
    // One millisecond before day end the override is still active.
    assertTrue(FocusPreferences.isEmergencyOverrideActive(host.app, dayEnd - 1))
  }

  @Test
  fun disableAndClearRestrictionsWipesEverythingAndHidesTheOverlay() {
    host.invoke("persistFocusSnapshot", locked)
    host.enableService()
    host.call("foreground", "com.example.game")
    // The override is set so that the clear must remove it as well.
    FocusPreferences.grantEmergencyOverride(host.app, Long.MAX_VALUE)

    // A single clear resolves DISABLED and removes the overlay, the snapshot, the selection and
    // the override.
    assertEquals("DISABLED", host.invoke("clearEnforcement").map["effectiveState"])
    assertEquals(0, host.overlays().size)
    val state = host.invoke("getPersistedFocusState").map
    assertNull(state["snapshotJson"])
    assertEquals(0, state["selectedPackageCount"])
    assertFalse(FocusPreferences.isEmergencyOverrideActive(host.app))
  }

  @Test
  fun consumePendingContinueActionClearsTheFlag() {
    FocusPreferences.setPendingContinueAction(host.app, true)
    assertEquals(true, host.invoke("consumePendingContinueAction").value)
    // The flag is read once: true, then false on the next call.
    assertEquals(false, host.invoke("consumePendingContinueAction").value)
  }

  @Test
  fun postLocalNotificationNeedsThePermissionAndOpensMainActivityWithTheRoute() {
    // Without POST_NOTIFICATIONS the promise resolves false.
    assertEquals(false, host.invoke("postLocalNotification", "Hi", "Body", "quiz").value)
    host.call("grant", "android.permission.POST_NOTIFICATIONS")
    assertEquals(true, host.invoke("postLocalNotification", "Hi", "Body", "quiz").value)

    val nm = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val opens = shadowOf(shadowOf(nm).allNotifications.single().contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, opens.component?.className)
    assertEquals("quiz", opens.getStringExtra("targetRoute"))
    // The route reaches MainActivity under both the targetRoute and route extras.
    assertEquals("quiz", opens.getStringExtra("route"))
  }
}
