/*
 * Tests FocusPreferences directly, without the bridge. The tests cover the order in which
 * reconcileEnforcement picks a state, how task flags combine, the three places the selection is
 * read from, and which packages are never blocked. The reconcile helper saves a snapshot and then
 * reconciles at a fixed clock, so the day-window and override checks give the same result on every
 * run.
 */
package net.qualatec.mobile.focus

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo

import net.qualatec.mobile.FocusHost

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on: the reconcile order, the stored selection and the exclusions. */
@RunWith(RobolectricTestRunner::class)
class FocusPreferencesTest {
  private val host = FocusHost()
  private val context = host.app
  private val game = "com.example.game"

  /**
   * The default now of 5000 lies before the override expiry of 6000 used below.
   */
  private fun reconcile(snapshot: String, nowMs: Long = 5_000L): String {
    FocusPreferences.saveSnapshot(context, snapshot)
    return FocusPreferences.reconcileEnforcement(context, nowMs)
  }

  @Test
  fun reconcileTakesTheFirstMatchingStateInOrder() {
    // With no snapshot stored the state is DISABLED.
    assertEquals("DISABLED", FocusPreferences.reconcileEnforcement(context))
    // Enabled with no selection gives SETUP_REQUIRED.
    assertEquals("SETUP_REQUIRED", reconcile("""{"isEnabled":true}"""))
    // isEnabled false wins over a selection. The game saved here stays selected for the snapshots
    // that follow, which list none.
    assertEquals("DISABLED", reconcile("""{"isEnabled":false,"selectedPackages":["$game"]}"""))
    FocusPreferences.grantEmergencyOverride(context, 6_000L)
    // At 5000 the override, which ends at 6000, is active, so the state unlocks even though 5000
    // is past dayEndMs 2000.
    assertEquals("OVERRIDE_UNLOCKED", reconcile("""{"isEnabled":true,"dayStartMs":1000,"dayEndMs":2000}"""))
    // An override that ends now is over; outside the day window it locks, even when completed.
    assertEquals("ACTIVE_LOCKED", reconcile("""{"isEnabled":true,"dayStartMs":1000,"dayEndMs":2000,"isCompleted":true}""", 6_000L))
    // Now 7000 lies inside the window 1000 to 9000 and the day is completed, so the state unlocks.
    assertEquals("ACTIVE_UNLOCKED", reconcile("""{"isEnabled":true,"dayStartMs":1000,"dayEndMs":9000,"isCompleted":true}""", 7_000L))
    // isProvisional unlocks with no window given.
    assertEquals("PROVISIONAL_UNLOCKED", reconcile("""{"isEnabled":true,"isProvisional":true}""", 7_000L))
    // A watch-time target of zero gives SETUP_REQUIRED even though the game is selected.
    assertEquals("SETUP_REQUIRED", reconcile("""{"isEnabled":true,"targetWatchTimeSeconds":0}""", 7_000L))
  }

  @Test
  fun reconcileCombinesTheTasksWithAllOrAny() {
    // Because the selection is saved first, these snapshots need not list it.
    FocusPreferences.saveSelectedPackages(context, setOf(game))
    val tasks = """"isEnabled":true,"quizRequired":true,"quizComplete":true"""
    // The default combination needs every required task done: the quiz is done, but 600 s of
    // watching falls short, so the state locks, while 1800 s below is enough.
    assertEquals("ACTIVE_LOCKED", reconcile("""{$tasks,"watchTimeSeconds":600}"""))
    assertEquals("ACTIVE_UNLOCKED", reconcile("""{$tasks,"watchTimeSeconds":600,"combination":"ANY"}"""))
    assertEquals("ACTIVE_UNLOCKED", reconcile("""{$tasks,"watchTimeSeconds":1800}"""))
    // Under ANY a task that isn't required passes nothing.
    assertEquals("ACTIVE_LOCKED",
        reconcile("""{"isEnabled":true,"combination":"ANY","assignmentComplete":true,"quizRequired":true}"""))
  }

  @Test
  fun selectionIsKeptThreeWaysAndReadBackInOrder() {
    FocusPreferences.saveSnapshot(context, """{"isEnabled":true}""")
    // Saving trims spaces and drops the system UI and Settings packages, leaving only the game,
    // and it also writes the game into the snapshot's selectedPackages.
    FocusPreferences.saveSelectedPackages(context, setOf(" $game ", "com.android.systemui", "com.android.settings"))
    assertEquals(setOf(game), FocusPreferences.getSelectedPackages(context))
    assertEquals(game, FocusPreferences.getSnapshot(context)!!.getJSONArray("selectedPackages").getString(0))

    // Storage written by an earlier run of the app, read without the in-memory cache.
    val prefs = context.getSharedPreferences("qualatec_focus_prefs", Context.MODE_PRIVATE)
    // The clear also empties the in-memory cache, so the next read goes to storage.
    FocusPreferences.clearRestrictions(context)
    // With only the older string-set key present, the selection is read from it.
    prefs.edit().putStringSet("selected_packages", setOf("com.example.set")).commit()
    assertEquals(setOf("com.example.set"), FocusPreferences.getSelectedPackages(context))

    FocusPreferences.clearRestrictions(context)
    // With only a snapshot stored, the selection comes from its selectedPackages.
    prefs.edit().putString("focus_snapshot", """{"selectedPackages":["com.example.snap"]}""").commit()
    assertEquals(setOf("com.example.snap"), FocusPreferences.getSelectedPackages(context))
  }

  @Test
  fun excludedAndTransientPackagesAreNeverBlocked() {
    assertTrue(FocusPreferences.isExcludedPackage(context, context.packageName))
    assertTrue(FocusPreferences.isExcludedPackage(context, "com.android.dialer"))
    assertTrue(FocusPreferences.isExcludedPackage(context, "com.example.home"))
    val home = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.desk"; name = "Desk" } }
    // Any package that resolves as a HOME activity is excluded, whatever its name.
    shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home)
    assertTrue(FocusPreferences.isExcludedPackage(context, "com.example.desk"))
    assertFalse(FocusPreferences.isExcludedPackage(context, game))

    // A null package counts as transient, so an event without a package never changes the
    // foreground app.
    assertTrue(FocusPreferences.isTransientPackage(null))
    assertTrue(FocusPreferences.isTransientPackage("com.example.keyboard.pro"))
    assertFalse(FocusPreferences.isTransientPackage(game))

    // A selection stored before a package became excluded is read back, but not blocked.
    context.getSharedPreferences("qualatec_focus_prefs", Context.MODE_PRIVATE).edit()
        .putString("selected_packages_json", """["$game","com.example.desk","x.y.ime"]""").commit()
    assertTrue(FocusPreferences.isPackageBlocked(context, game))
    // The home and keyboard packages stay unblocked even though they are stored in the selection.
    assertFalse(FocusPreferences.isBlockedPackage(context, "com.example.desk"))
    assertFalse(FocusPreferences.isBlockedPackage(context, "x.y.ime"))
  }
}
