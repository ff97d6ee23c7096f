// Stand-in for the Flutter engine, which no registry here serves: it holds only the Dart
// executor that the app's channels talk to.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Built without a Context, unlike Flutter's FlutterEngine, whose constructors all require one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
