package net.qualatec.mobile.focus

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import net.qualatec.mobile.MainActivity

/**
 * FocusAccessibilityService — Notes the app in the foreground and, while the effective state is
 * ACTIVE_LOCKED, covers a selected app with an overlay until today's learning is done.
 */
class FocusAccessibilityService : AccessibilityService() {

  companion object {
    /** The running service, from when Android connects it until it is destroyed. */
    @Volatile
    var instance: FocusAccessibilityService? = null
      private set
  }

  // The module and the receiver call in from other threads, so the overlay is only touched on the
  // main thread.
  private val mainHandler = Handler(Looper.getMainLooper())
  @Volatile private var foregroundPackage: String? = null
  private var overlayView: View? = null
  private val windowManager get() = getSystemService(WINDOW_SERVICE) as WindowManager

  override fun onServiceConnected() {
    super.onServiceConnected()
    instance = this
    // Apply the state persisted while the service was not running.
    refreshEnforcement()
  }

  override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
    val pkg = event.packageName?.toString()
    // Keyboards, the system UI and dialogs open over the app in front, so they change nothing.
    if (FocusPreferences.isTransientPackage(pkg)) return
    foregroundPackage = pkg
    refreshEnforcement()
  }

  override fun onInterrupt() {}

  override fun onDestroy() {
    if (instance === this) instance = null
    removeOverlay()
    super.onDestroy()
  }

  /** Reconciles the persisted state and covers the foreground app when it is to be blocked. */
  fun refreshEnforcement() {
    val pkg = foregroundPackage
    val state = FocusPreferences.reconcileEnforcement(this)
    val block = state == "ACTIVE_LOCKED" && pkg != null && FocusPreferences.isBlockedPackage(this, pkg)
    mainHandler.post { if (block) showOverlay() else removeOverlay() }
  }

  fun hideOverlay() {
    mainHandler.post { removeOverlay() }
  }

  private fun showOverlay() {
    // Already shown: a second call adds no second view.
    if (overlayView != null) return
    val message = TextView(this).apply {
      text = "This app is blocked until today's learning is done."
      textSize = 20f
      gravity = Gravity.CENTER
      setTextColor(Color.WHITE)
    }
    val continueButton = Button(this).apply {
      text = "Continue"
      setOnClickListener { onContinue() }
    }
    val view = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setPadding(48, 48, 48, 48)
      setBackgroundColor(Color.rgb(0x12, 0x1E, 0x3A))
      addView(message)
      addView(continueButton)
    }
    val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT
    )
    windowManager.addView(view, params)
    overlayView = view
  }

  private fun removeOverlay() {
    val view = overlayView ?: return
    overlayView = null
    windowManager.removeView(view)
  }

  /** Continue: the JS layer takes it over in MainActivity through consumePendingContinueAction. */
  private fun onContinue() {
    FocusPreferences.setPendingContinueAction(this, true)
    removeOverlay()
    startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }
}
