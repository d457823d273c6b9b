/*
 * Sends one channel call to the launched app, as system properties describe it, and prints what
 * comes back. The reply is awaited by idling the main looper. If asked, the activity is paused,
 * stopped and resumed, and any replies that arrive after the first are printed. For the media
 * store channel, it then lists every file the resolver holds.
 */
package dev.zenmerel.implapp

import android.content.ContentUris
import android.provider.MediaStore
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Plays the Dart side for one call given on the command line (see README); asserts nothing.
 * -Dchannel, -Dmethod, -Dargs="key=value ..." (@path reads a file, a whole number is an Int),
 * -Dout=file for a byte array reply, -Drestart=true to come back to the app afterwards.
 */
@RunWith(RobolectricTestRunner::class)
class DartSideExample {
    @Test
    fun run() {
        val controller = launchApp()
        val channel = System.getProperty("channel")
        // Pairs are split on single spaces, so a value cannot contain a space. For example,
        // args="url=@a.txt n=3 name=x" gives url to the bytes of a.txt, n to the Int 3 and name to
        // "x". A pair without '=' makes the destructuring throw.
        val arguments = System.getProperty("args", "").split(' ').filter { it.isNotEmpty() }.associate { pair ->
            val (key, value) = pair.split('=', limit = 2)
            key to when {
                value.startsWith("@") -> File(value.substring(1)).readBytes()
                value.toIntOrNull() != null -> value.toInt()
                else -> value
            }
        }
        val reply = controller.get().call(channel, System.getProperty("method"), arguments)
        println("reply: " + show(reply.await()))
        if (System.getProperty("restart") == "true") {
            controller.pause().stop().restart().resume()
            // The first reply was already printed, so only replies that arrived during the restart
            // are shown.
            println("after restart: " + reply.replies.drop(1).map(::show))
        }
        if (channel == "media_store_helper") {
            val resolver = controller.get().contentResolver
            val files = MediaStore.Files.getContentUri("external")
            val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE)
            resolver.query(files, columns, null, null, null)?.use { rows ->
                println("Documents holds ${rows.count} file(s)")
                while (rows.moveToNext()) {
                    val uri = ContentUris.withAppendedId(files, rows.getLong(0))
                    // Each file is read whole just to count its bytes.
                    val size = resolver.openInputStream(uri)!!.use { it.readBytes().size }
                    println("  ${rows.getString(1)}  ${rows.getString(2)}  $size bytes")
                }
            }
        }
    }

    /**
     * A byte array is summarised by its size and is also written to the -Dout file when one is
     * given; any other value prints through toString.
     */
    private fun show(value: Any?): String = when (value) {
        is ByteArray -> System.getProperty("out")?.let { File(it).writeBytes(value); "${value.size} bytes, written to $it" }
            ?: "${value.size} bytes"
        else -> value.toString()
    }
}
