// Stand-in for React Native's ReadableArray: an array passed across the bridge, read by index.
package com.facebook.react.bridge

open class ReadableArray {
  protected val values = ArrayList<Any?>()

  fun size() = values.size

  fun getString(index: Int) = values[index] as String

  /** The values as plain Java objects, nested bridge maps and arrays included. */
  fun toArrayList(): ArrayList<Any?> =
      values.mapTo(ArrayList()) {
        when (it) {
          is WritableMap -> it.toHashMap()
          is ReadableArray -> it.toArrayList()
          else -> it
        }
      }
}
