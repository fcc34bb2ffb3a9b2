// Stand-in for React Native's ReactApplicationContext: the app's Context as the host hands it to
// native modules.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

open class ReactApplicationContext(base: Context) : ContextWrapper(base)
