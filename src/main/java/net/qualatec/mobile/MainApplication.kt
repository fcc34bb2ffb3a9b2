package net.qualatec.mobile

import android.app.Application

import com.facebook.react.ReactPackage

import net.qualatec.mobile.focus.FocusPackage

class MainApplication : Application() {

  /** The React packages this app hands to the React Native host, which creates their modules. */
  fun getPackages(): List<ReactPackage> = listOf(FocusPackage())
}
