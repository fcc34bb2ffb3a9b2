// Stand-in for React Native's WritableArray: an array a module fills for JS.
package com.facebook.react.bridge

class WritableArray : ReadableArray() {
  fun pushString(value: String?) {
    values.add(value)
  }

  fun pushMap(map: WritableMap?) {
    values.add(map)
  }
}
