// Stand-in for React Native's NativeModule: a module the host exposes to JS under its name.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String
}
