// Stand-in for React Native's ReactMethod: marks the module methods that the host lets JS call by
// name.
package com.facebook.react.bridge

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod
