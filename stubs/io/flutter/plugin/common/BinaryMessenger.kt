// Stand-in for the Flutter embedding's BinaryMessenger, which no registry here serves: it carries
// a method call to the Dart side as it is, without encoding it.
package io.flutter.plugin.common

interface BinaryMessenger {
    /**
     * Flutter's BinaryMessenger.send takes a channel name and an encoded ByteBuffer, not a method
     * and arguments.
     */
    fun send(channel: String, method: String, arguments: Any?)
}
