// Stand-in for the Flutter embedding's FlutterActivity, which no registry here serves: onCreate
// builds an engine and hands it to configureFlutterEngine, as the real Activity does; nothing is
// rendered.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Creates a new engine each time and runs no Dart code. Flutter's Activity obtains its
        // engine through its delegate, may reuse a cached one, and starts the Dart entrypoint.
        configureFlutterEngine(FlutterEngine())
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
