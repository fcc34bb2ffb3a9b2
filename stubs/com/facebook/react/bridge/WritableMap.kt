// Stand-in for React Native's WritableMap: a map a module fills for JS.
package com.facebook.react.bridge

class WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  fun putString(key: String, value: String?) {
    values[key] = value
  }

  fun putBoolean(key: String, value: Boolean) {
    values[key] = value
  }

  fun putInt(key: String, value: Int) {
    values[key] = value
  }

  fun putDouble(key: String, value: Double) {
    values[key] = value
  }

  fun putArray(key: String, value: ReadableArray?) {
    values[key] = value
  }

  /** The values as plain Java objects, nested bridge arrays included. */
  fun toHashMap(): HashMap<String, Any?> =
      values.mapValuesTo(LinkedHashMap()) { (_, v) -> if (v is ReadableArray) v.toArrayList() else v }
}
