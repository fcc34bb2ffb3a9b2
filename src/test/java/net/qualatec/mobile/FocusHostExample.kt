package net.qualatec.mobile

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerImpl
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap

import net.qualatec.mobile.focus.FocusAccessibilityService
import net.qualatec.mobile.focus.FocusPreferences

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Does the host's part: React Native loads the app's packages and calls module methods by name,
 * and the device installs apps, grants permissions, runs the accessibility service, sends
 * broadcasts and brings apps to the front. Left out of the default test run:
 *   mvn -q test -Dtest=FocusHostExample -Dcalls='[["getCapabilities"]]'
 */
@RunWith(RobolectricTestRunner::class)
class FocusHostExample {

  @Test
  fun run() {
    val host = FocusHost()
    val calls = JSONArray(System.getProperty("calls") ?: "[]")
    for (i in 0 until calls.length()) {
      val call = calls.getJSONArray(i)
      val args = (1 until call.length()).map { call.get(it) }
      println("> $call")
      println("  " + host.call(call.getString(0), *args.toTypedArray()))
      host.shownAnew().forEach { println("  device: $it") }
    }
  }
}

/** What a promise was settled with. */
class Outcome : Promise {
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  val map: Map<String, Any?> get() = (value as WritableMap).toHashMap()

  override fun resolve(value: Any?) {
    this.value = value
  }

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    this.code = code
    this.message = message
  }

  override fun toString() = when {
    code != null -> "rejected $code: $message"
    value is WritableMap -> "resolved " + JSONObject(map)
    value is ReadableArray -> "resolved " + JSONArray((value as ReadableArray).toArrayList())
    else -> "resolved $value"
  }
}

/** The React Native host and the device, as the app meets them. */
class FocusHost {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  private val modules = app.getPackages().flatMap { it.createNativeModules(ReactApplicationContext(app)) }
  private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  private var notificationsSeen = 0
  private var overlaysSeen = 0

  init {
    // Robolectric runs every test in one process, where a device would start a new one: start
    // each from a fresh device, with no cached state and no service left running.
    FocusPreferences.clearRestrictions(app)
    FocusAccessibilityService.instance?.onDestroy()
  }

  /** Calls a host action, or the module's @ReactMethod of that name with a promise last. */
  fun call(name: String, vararg args: Any?): Any {
    when (name) {
      "install" -> install(args[0] as String, args[1] as String)
      "grant" -> shadowOf(app).grantPermissions(args[0] as String)
      "enableService" -> enableService()
      "broadcast" -> app.sendBroadcast(Intent(args[0] as String))
      "foreground" -> FocusAccessibilityService.instance?.onAccessibilityEvent(
          AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = args[0] as String })
      else -> return invoke(name, *args)
    }
    idle()
    return "done"
  }

  fun invoke(name: String, vararg args: Any?): Outcome {
    val (module, method) = modules.flatMap { m -> m.javaClass.methods.map { m to it } }
        .single { it.second.name == name && it.second.isAnnotationPresent(ReactMethod::class.java) }
    val outcome = Outcome()
    method.invoke(module, *args.map(::bridgeValue).toTypedArray(), outcome)
    idle()
    return outcome
  }

  private fun bridgeValue(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONArray -> bridgeValue(List(value.length(), value::optString))
    is List<*> -> Arguments.createArray().apply { value.forEach { pushString(it as String) } }
    else -> value
  }

  fun install(packageName: String, label: String) {
    val info = ResolveInfo().apply {
      activityInfo = ActivityInfo().apply {
        this.packageName = packageName
        name = "$packageName.MainActivity"
      }
      nonLocalizedLabel = label
    }
    val launcher = Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER)
    shadowOf(app.packageManager).addResolveInfoForIntent(launcher, info)
  }

  /** What Android does when the user turns the service on: the setting, then it binds the service. */
  fun enableService(): FocusAccessibilityService {
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        "${app.packageName}/${FocusAccessibilityService::class.java.name}")
    val service = Robolectric.setupService(FocusAccessibilityService::class.java)
    AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
        .apply { isAccessible = true }.invoke(service)
    idle()
    return service
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** The views the running service has added to the screen. */
  fun overlays(): List<View> {
    val service = FocusAccessibilityService.instance ?: return emptyList()
    val windows = service.getSystemService(Context.WINDOW_SERVICE) as WindowManagerImpl
    return Shadow.extract<ShadowWindowManagerImpl>(windows).views
  }

  /** Activities started, notifications posted and overlays added or removed since the last look. */
  fun shownAnew(): List<String> {
    val shown = mutableListOf<String>()
    while (true) {
      val intent = shadowOf(app).nextStartedActivity ?: break
      shown += "activity started: ${intent.component?.className ?: intent.action}"
    }
    val posted = shadowOf(notifications).allNotifications
    for (n in posted.drop(notificationsSeen)) {
      val opens = shadowOf(n.contentIntent).savedIntent
      shown += "notification posted: ${n.extras.getString(Notification.EXTRA_TITLE)} / " +
          "${n.extras.getString(Notification.EXTRA_TEXT)}, opens ${opens.component?.className}" +
          " with targetRoute=${opens.getStringExtra("targetRoute")}"
    }
    notificationsSeen = posted.size
    val overlays = overlays()
    if (overlays.size > overlaysSeen) shown += "overlay added: " + overlays.joinToString { texts(it) }
    if (overlays.size < overlaysSeen) shown += "overlay removed"
    overlaysSeen = overlays.size
    return shown
  }

  private fun texts(view: View): String = when (view) {
    is TextView -> "[${view.text}]"
    is ViewGroup -> (0 until view.childCount).joinToString(" ") { texts(view.getChildAt(it)) }
    else -> ""
  }
}
