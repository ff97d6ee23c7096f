// Stand-in for the Flutter embedding's FlutterApplication, which no registry here serves: a plain
// android.app.Application, so that the app's own Application runs under Robolectric.
package io.flutter.app

import android.app.Application

/**
 * Unlike Flutter's FlutterApplication, whose onCreate starts Flutter's loader initialization, this
 * adds nothing to Application.
 */
open class FlutterApplication : Application()
