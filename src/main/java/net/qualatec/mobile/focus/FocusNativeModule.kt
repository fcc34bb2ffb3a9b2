/*
 * Bridges the React Native JS layer to the device-side focus feature, where each @ReactMethod
 * reads or writes state through FocusPreferences and settles its Promise. Calls that change the
 * selection or snapshot first reconcile persisted enforcement and then ask any running
 * FocusAccessibilityService to refresh, so the service acts on saved data. Emergency access and
 * clearing hide its overlay directly instead. Alias methods forward the same Promise, and
 * postLocalNotification resolves false rather than rejecting.
 */
package net.qualatec.mobile.focus

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

import net.qualatec.mobile.MainActivity

import org.json.JSONObject

/**
 * FocusNativeModule — Native bridge exposing app inventory, authorization,
 * focus snapshot persistence, enforcement reconciliation, restriction clearing,
 * emergency access and local notifications to the JS layer.
 */
class FocusNativeModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName() = "FocusNativeModule"

  @ReactMethod
  fun getCapabilities(promise: Promise) {
    // Fixed values, nothing probed from the device, so isSupported and the flags are true on every
    // call.
    val data = Arguments.createMap()
    data.putString("platform", "android")
    data.putBoolean("supportsAccessibilityOverlay", true)
    data.putBoolean("supportsAppSelection", true)
    data.putInt("minSdk", 24)
    data.putBoolean("isSupported", true)
    promise.resolve(data)
  }

  @ReactMethod
  fun getAuthorizationState(promise: Promise) {
    try {
      // The setting is one string of enabled component names; a missing value becomes empty so
      // both contains checks give false.
      val enabled = Settings.Secure.getString(
          reactContext.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
      ) ?: ""
      val serviceId = "${reactContext.packageName}/${FocusAccessibilityService::class.java.name}"
      // Accepts the full component name, e.g.
      // pkg/net.qualatec.mobile.focus.FocusAccessibilityService, or any entry holding the bare
      // class name, such as pkg/.focus.FocusAccessibilityService.
      val accessibilityEnabled =
          enabled.contains(serviceId) || enabled.contains("FocusAccessibilityService")
      val overlayEnabled = Settings.canDrawOverlays(reactContext)
      val data = Arguments.createMap()
      data.putBoolean("isAccessibilityServiceEnabled", accessibilityEnabled)
      data.putBoolean("canDrawOverlays", overlayEnabled)
      // Depends on accessibility alone; a missing overlay permission does not make this false.
      data.putBoolean("isAuthorized", accessibilityEnabled)
      promise.resolve(data)
    } catch (e: Exception) {
      promise.reject("AUTH_CHECK_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun requestAuthorization(promise: Promise) {
    try {
      val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      reactContext.startActivity(intent)
      // Resolves once the settings screen opens; whether the user enabled the service is only
      // known from a later getAuthorizationState.
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("LAUNCH_SETTINGS_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun selectApplications(promise: Promise) {
    try {
      data class AppEntry(
          val packageName: String,
          val appName: String,
          val isSelected: Boolean
      )

      val pm = reactContext.packageManager
      val mainIntent = Intent(Intent.ACTION_MAIN, null).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
      }
      // One result per launcher activity, so an app with several launcher activities appears more
      // than once.
      val resolved = pm.queryIntentActivities(mainIntent, 0)
      val selected = FocusPreferences.getSelectedPackages(reactContext)

      val apps = mutableListOf<AppEntry>()
      val seen = mutableSetOf<String>()
      for (entry in resolved) {
        val pkg = entry.activityInfo.packageName
        // The seen set keeps the first entry per package and drops later duplicates; excluded
        // packages are skipped before being recorded.
        if (FocusPreferences.isExcludedPackage(reactContext, pkg) || seen.contains(pkg)) continue
        seen.add(pkg)
        val label = entry.loadLabel(pm).toString()
        apps.add(AppEntry(pkg, label, selected.contains(pkg)))
      }
      // Selected apps come first since false orders before true on !isSelected; ties sort by
      // lowercased label, so "alpha" precedes "Beta".
      apps.sortWith(compareBy<AppEntry> { !it.isSelected }.thenBy { it.appName.lowercase() })

      val array: WritableArray = Arguments.createArray()
      for (app in apps) {
        val map: WritableMap = Arguments.createMap()
        map.putString("packageName", app.packageName)
        map.putString("appName", app.appName)
        map.putBoolean("isSelected", app.isSelected)
        array.pushMap(map)
      }
      promise.resolve(array)
    } catch (e: Exception) {
      promise.reject("SELECT_APPS_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun updateSelectedApplications(packages: ReadableArray, promise: Promise) {
    try {
      val pkgs = mutableSetOf<String>()
      for (i in 0 until packages.size()) {
        val p = packages.getString(i)
        // Blanks are dropped and duplicates collapse; an empty array still saves an empty
        // selection, unlike persistFocusSnapshot.
        if (p.isNotBlank()) pkgs.add(p)
      }
      FocusPreferences.saveSelectedPackages(reactContext, pkgs)
      // Save, reconcile, then refresh, so the service reads the state derived from the new
      // selection.
      FocusPreferences.reconcileEnforcement(reactContext)
      FocusAccessibilityService.instance?.refreshEnforcement()
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("UPDATE_APPS_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun getSelectionSummary(promise: Promise) {
    try {
      val pkgs = FocusPreferences.getSelectedPackages(reactContext)
      val array = Arguments.createArray()
      for (p in pkgs) array.pushString(p)
      val map = Arguments.createMap()
      map.putInt("selectedPackageCount", pkgs.size)
      map.putArray("selectedPackages", array)
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject("SUMMARY_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun getPersistedFocusState(promise: Promise) {
    try {
      val pkgs = FocusPreferences.getSelectedPackages(reactContext)
      val array = Arguments.createArray()
      for (p in pkgs) array.pushString(p)
      val snapshot = FocusPreferences.getSnapshot(reactContext)
      // Reconcile on read so the returned effective state is current.
      val effective = FocusPreferences.reconcileEnforcement(reactContext)
      val map = Arguments.createMap()
      // Null when no snapshot is stored, which reaches JS as null.
      map.putString("snapshotJson", snapshot?.toString())
      map.putArray("selectedPackages", array)
      map.putInt("selectedPackageCount", pkgs.size)
      // Unlike reconcileEnforcement and persistFocusSnapshot, the running service is not refreshed
      // here.
      map.putString("effectiveState", effective)
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject("PERSISTED_STATE_ERROR", e.message, e)
    }
  }

  /** Persists the snapshot JSON from JS and, when present and non-empty, its selected packages. */
  @ReactMethod
  fun persistFocusSnapshot(snapshotJson: String, promise: Promise) {
    try {
      // Stored before parsing, so text that is not a JSON object is still saved and the call then
      // rejects with SNAPSHOT_ERROR.
      FocusPreferences.saveSnapshot(reactContext, snapshotJson)
      val parsed = JSONObject(snapshotJson)
      if (parsed.has("selectedPackages")) {
        val arr = parsed.getJSONArray("selectedPackages")
        val pkgs = mutableSetOf<String>()
        for (i in 0 until arr.length()) {
          val p = arr.optString(i)
          if (!p.isNullOrBlank()) pkgs.add(p)
        }
        // An empty or all-blank list leaves the previously saved selection untouched.
        if (pkgs.isNotEmpty()) FocusPreferences.saveSelectedPackages(reactContext, pkgs)
      }
      val effective = FocusPreferences.reconcileEnforcement(reactContext)
      FocusAccessibilityService.instance?.refreshEnforcement()
      val map = Arguments.createMap()
      map.putBoolean("success", true)
      map.putString("effectiveState", effective)
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject("SNAPSHOT_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun reconcileEnforcement(promise: Promise) {
    try {
      val effective = FocusPreferences.reconcileEnforcement(reactContext)
      FocusAccessibilityService.instance?.refreshEnforcement()
      val map = Arguments.createMap()
      map.putString("effectiveState", effective)
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject("RECONCILE_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun grantEmergencyAccessForCurrentDay(promise: Promise) {
    try {
      val now = System.currentTimeMillis()
      val snapshot = FocusPreferences.getSnapshot(reactContext)
      // Uses the snapshot's dayEndMs, else now plus 86,400,000 ms; e.g. now = 1,000,000 with no
      // snapshot gives 87,400,000.
      val dayEndMs = snapshot?.optLong("dayEndMs", now + 24L * 60L * 60L * 1000L)
          ?: (now + 24L * 60L * 60L * 1000L)
      FocusPreferences.grantEmergencyOverride(reactContext, dayEndMs)
      // No reconcile runs here; the overlay is hidden directly and the returned state is the
      // literal OVERRIDE_UNLOCKED.
      FocusAccessibilityService.instance?.hideOverlay()
      val map = Arguments.createMap()
      map.putBoolean("success", true)
      // Bridge maps have no long type, so the epoch milliseconds go out as a double.
      map.putDouble("overrideExpiresAtMs", dayEndMs.toDouble())
      map.putString("effectiveState", "OVERRIDE_UNLOCKED")
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject("EMERGENCY_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun disableAndClearRestrictions(promise: Promise) {
    try {
      // The reported state is the literal DISABLED, not read back from a reconcile.
      FocusPreferences.clearRestrictions(reactContext)
      FocusAccessibilityService.instance?.hideOverlay()
      val map = Arguments.createMap()
      map.putBoolean("success", true)
      map.putString("effectiveState", "DISABLED")
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject("CLEAR_ERROR", e.message, e)
    }
  }

  /**
   * Alias for JS callers of this name; the delegate settles the same promise, as do the aliases
   * below.
   */
  @ReactMethod
  fun updateSnapshot(snapshotJson: String, promise: Promise) {
    persistFocusSnapshot(snapshotJson, promise)
  }

  @ReactMethod
  fun clearEnforcement(promise: Promise) {
    disableAndClearRestrictions(promise)
  }

  @ReactMethod
  fun checkPermissions(promise: Promise) {
    getAuthorizationState(promise)
  }

  @ReactMethod
  fun requestPermissions(promise: Promise) {
    requestAuthorization(promise)
  }

  @ReactMethod
  fun getInstalledApplications(promise: Promise) {
    selectApplications(promise)
  }

  /** Resolves with the pending "Continue" action stored in preferences, consuming it. */
  @ReactMethod
  fun consumePendingContinueAction(promise: Promise) {
    try {
      promise.resolve(FocusPreferences.consumePendingContinueAction(reactContext))
    } catch (e: Exception) {
      promise.reject("CONSUME_PENDING_ACTION_ERROR", e.message, e)
    }
  }

  /**
   * Post a local notification that opens MainActivity, passing targetRoute as
   * an extra when given. Resolves false when it cannot be posted.
   */
  @ReactMethod
  fun postLocalNotification(title: String, body: String, targetRoute: String?, promise: Promise) {
    try {
      // A missing service resolves false instead of rejecting, like the other failure paths here.
      val nm = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
      if (nm == null) {
        promise.resolve(false)
        return
      }

      // Used both to create the channel and to build the notification, so the two must match.
      val channelId = "qualatec_in_app_channel"
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(
          channelId,
          "Qualatec Learning Alerts",
          NotificationManager.IMPORTANCE_HIGH
        )
        channel.description = "In-app learning reminders, streaks, quizzes and achievements"
        channel.enableLights(true)
        channel.enableVibration(true)
        nm.createNotificationChannel(channel)
      }

      // Runtime notification permission (Android 13+). If not granted, resolve false.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val granted = ContextCompat.checkSelfPermission(
          reactContext,
          android.Manifest.permission.POST_NOTIFICATIONS
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!granted) {
          promise.resolve(false)
          return
        }
      }

      val launchIntent = Intent(reactContext, MainActivity::class.java).apply {
        action = Intent.ACTION_MAIN
        addCategory(Intent.CATEGORY_LAUNCHER)
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and hands it this
        // intent instead of starting a second instance.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
          Intent.FLAG_ACTIVITY_SINGLE_TOP
        if (!targetRoute.isNullOrEmpty()) {
          // The route goes under both targetRoute and route; a null or empty route adds neither.
          putExtra("targetRoute", targetRoute)
          putExtra("route", targetRoute)
        }
      }
      // Request code is the time modulo 100000, e.g. a time ending 1234567 gives 34567; distinct
      // codes stop FLAG_UPDATE_CURRENT overwriting another notification's route extra.
      val pendingIntent = PendingIntent.getActivity(
        reactContext,
        (System.currentTimeMillis() % 100000L).toInt(),
        launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

      // getIdentifier returns 0 when no such drawable exists, which selects the application icon.
      val iconId = reactContext.resources.getIdentifier(
        "ic_notification",
        "drawable",
        reactContext.packageName
      )
      val smallIcon = if (iconId != 0) iconId else reactContext.applicationInfo.icon

      val notification = NotificationCompat.Builder(reactContext, channelId)
        .setSmallIcon(smallIcon)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .build()

      // Ids come from a second clock read and repeat every 100,000 ms; a repeated id replaces the
      // notification shown under it.
      nm.notify((System.currentTimeMillis() % 100000L).toInt(), notification)
      promise.resolve(true)
    } catch (e: Exception) {
      // Any exception resolves false, so JS never sees a rejection from this method.
      promise.resolve(false)
    }
  }
}
