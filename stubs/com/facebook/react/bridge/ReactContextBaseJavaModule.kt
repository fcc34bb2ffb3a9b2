// Stand-in for React Native's ReactContextBaseJavaModule: the base of a native module that the
// host creates with the app's ReactApplicationContext.
package com.facebook.react.bridge

@Suppress("UNUSED_PARAMETER")
abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule
