package dev.zenmerel.implapp

import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Collections
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays the Dart side for the tests and the example: starts the app and calls its channels. */

/** Starts the activity that the launcher intent resolves to, as Android does from the manifest. */
fun launchApp(): ActivityController<out MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    val activity = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
    intent.setClassName(activity.packageName, activity.name)
    return Robolectric.buildActivity(Class.forName(activity.name).asSubclass(MainActivity::class.java), intent).setup()
}

/** Records every reply that a call gets; errors as "error code: message". */
class Reply : MethodChannel.Result {
    val replies: MutableList<Any?> = Collections.synchronizedList(mutableListOf())
    /** The thread that the last success came on. */
    @Volatile var thread: Thread? = null

    override fun success(result: Any?) {
        thread = Thread.currentThread()
        replies += result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        replies += "error $errorCode: $errorMessage"
    }

    override fun notImplemented() {
        replies += "notImplemented"
    }

    /** Idles the main looper, as a device would, until a reply arrives; gives the first one. */
    fun await(): Any? {
        val end = System.currentTimeMillis() + 10_000
        while (replies.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return replies.firstOrNull()
    }
}

fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply =
    Reply().also { flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), it) }
