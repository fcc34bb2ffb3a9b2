/*
 * Hands the host one native module, built on the React context the host passes to
 * createNativeModules.
 */
package net.qualatec.mobile.focus

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class FocusPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(FocusNativeModule(reactContext))
}
