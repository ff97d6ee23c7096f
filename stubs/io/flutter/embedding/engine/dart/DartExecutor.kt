// Stand-in for the Flutter engine's Dart side, which no registry here serves. It does what a Dart
// handler would do with a call it receives: it shows it, by logging the channel, method and
// arguments under the tag "DartExecutor". Like the engine, it takes calls on the main thread only.
package io.flutter.embedding.engine.dart

import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger

/**
 * Built without arguments, unlike Flutter's DartExecutor, which takes a FlutterJNI and an
 * AssetManager; its binaryMessenger is the executor itself rather than a separate messenger
 * object.
 */
class DartExecutor : BinaryMessenger {
    val binaryMessenger: BinaryMessenger get() = this

    override fun send(channel: String, method: String, arguments: Any?) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw RuntimeException("Methods marked with @UiThread must be executed on the main thread. Current thread: ${Thread.currentThread().name}")
        }
        // Only logs; no Dart code ever receives the call.
        Log.i("DartExecutor", "$channel $method $arguments")
    }
}
