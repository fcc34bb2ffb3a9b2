// Stand-in for React Native's ReactPackage (the host program is not part of this project): what an
// app hands to the host so that it can create the package's native modules.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}
