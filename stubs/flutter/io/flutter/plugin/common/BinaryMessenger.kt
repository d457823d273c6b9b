// Stand-in for Flutter's embedding (no registry serves it): keeps each channel's handler under its
// name, and lets the Dart side's stand-in send a call to a channel by name.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        handlers[channel] = handler
    }

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: throw IllegalStateException("No handler on channel $channel")
        handler.onMethodCall(call, result)
    }
}
