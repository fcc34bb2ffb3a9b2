// Stand-in for React Native's Arguments: creates the bridge maps and arrays. The real ones are
// native-backed (JNI) and cannot load on the JVM; these plain ones hold their values in Java.
package com.facebook.react.bridge

object Arguments {
  @JvmStatic fun createMap() = WritableMap()

  @JvmStatic fun createArray() = WritableArray()
}
