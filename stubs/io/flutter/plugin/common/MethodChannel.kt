// Stand-in for the Flutter embedding's MethodChannel, which no registry here serves: it sends a
// call under its name through its messenger to the Dart side.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun invokeMethod(method: String, arguments: Any?) {
        // Uses no codec: Flutter's MethodChannel encodes the call with StandardMethodCodec and
        // rejects arguments it cannot encode, whereas here any value passes.
        messenger.send(name, method, arguments)
    }
}
