/*
 * When Flutter configures an engine for this Activity, builds a method channel named
 * com.raltevik.crevalue/clone_app on that engine's messenger and gives it to MainApplication; the
 * cast throws ClassCastException unless the manifest's Application is MainApplication.
 */
package com.raltevik.crevalue

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The Flutter app's Activity. It hands MainApplication the channel over which weaker detection
 * results reach the Flutter side.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        (application as MainApplication).setCloneAppEventChannel(
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.raltevik.crevalue/clone_app")
        )
    }
}
