// Stand-in for React Native's Promise: the host settles the JS promise with what the module passes.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}
