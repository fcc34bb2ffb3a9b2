package net.qualatec.mobile

import android.app.Activity

/**
 * The app's launcher screen. Its UI is the JS layer's; the local notification and the overlay's
 * Continue open it, and the JS layer reads the route extras and the pending continue action.
 */
class MainActivity : Activity()
