/*
 * Drives each of the app's four channels through launchApp and call under Robolectric, and checks
 * replies, side effects and Android state. Each test launches the activity from the launcher
 * intent and sends calls. It either awaits the first reply or inspects the reply list directly,
 * where an answer must come later or must not come twice. Several tests change the SDK level,
 * permissions or exact-alarm state before or during a call to steer the activity down one branch.
 */
package dev.zenmerel.implapp

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ContentUris
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore.Files
import android.provider.MediaStore.MediaColumns
import android.provider.Settings
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun startsFromTheLauncherAndEveryChannelAnswers() {
        val activity = launchApp().get()
        // With default settings, each channel gives one answer. A save from a file that does not
        // exist replies false, and "rotate" is not handled on the image channel.
        assertEquals(true, activity.call(FILES, "request").await())
        assertEquals(false, activity.call(MEDIA, "request", save("file:///no/such/file")).await())
        assertEquals("notImplemented", activity.call(IMAGE, "rotate").await())
        assertEquals(false, activity.call(ALARM, REQUEST_ALARM).await())
    }

    @Test
    fun storageBelowRAsksForWriteAccessAndRepliesWithTheOutcome() {
        // This must come before launching so that the activity sees SDK 28 when it checks storage
        // access.
        setSdk(28)
        val activity = launchApp().get()
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        assertEquals(true, activity.call(FILES, "request").await())
        // When the permission is already granted, the activity replies true without asking the
        // system.
        assertNull(shadowOf(activity).lastRequestedPermission)

        shadowOf(activity.application).denyPermissions(WRITE_EXTERNAL_STORAGE)
        val granted = activity.call(FILES, "request")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(100 to listOf(WRITE_EXTERNAL_STORAGE), request.requestCode to request.requestedPermissions.toList())
        // While the system dialog is open, the call stays unanswered until the permission result
        // arrives with request code 100.
        assertTrue(granted.replies.isEmpty())
        activity.onRequestPermissionsResult(100, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        assertEquals(listOf(true), granted.replies)

        // A fresh activity, with the permission still denied on the application, asks again. A
        // denial turns into a channel error rather than false.
        val again = launchApp().get()
        val denied = again.call(FILES, "request")
        again.onRequestPermissionsResult(100, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertEquals(listOf("error Permission error: The storage permission is required"), denied.replies)
    }

    @Test
    fun comingBackFromSettingsDoesNotAnswerTheRequestAgain() {
        val controller = launchApp()
        val reply = controller.get().call(FILES, "request")
        // This cycle stands for returning from a settings screen. The list must still hold a
        // single true, so resuming must not answer the earlier call again.
        controller.pause().stop().restart().resume()
        assertEquals(listOf(true), reply.replies)
    }

    @Test
    fun savesADownloadIntoDocumentsThroughMediaStore() {
        val activity = launchApp().get()
        val reply = activity.call(MEDIA, "request", save(source()))
        // Reply records its thread on success, so this checks that the save answers on the main
        // looper thread, not on a worker.
        assertEquals(true to Looper.getMainLooper().thread, reply.await() to reply.thread)
        val files = Files.getContentUri("external")
        val columns = arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE, MediaColumns.RELATIVE_PATH)
        activity.contentResolver.query(files, columns, null, null, null)!!.use { row ->
            assertTrue(row.moveToFirst())
            // Columns 1 to 3 are the display name, the MIME type and the relative path. The file
            // must land in Documents with the name and type given in the call.
            assertEquals(listOf("notes.txt", "text/plain", Environment.DIRECTORY_DOCUMENTS), (1..3).map(row::getString))
            val saved = activity.contentResolver.openInputStream(ContentUris.withAppendedId(files, row.getLong(0)))!!
            assertEquals("saved text", saved.use { it.reader().readText() })
        }
    }

    @Test
    fun savesBelowRIntoThePublicDocumentsFolder() {
        setSdk(28)
        assertEquals(true, launchApp().get().call(MEDIA, "request", save(source())).await())
        val documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        assertEquals("saved text", File(documents, "notes.txt").readText())
    }

    @Test
    fun callsMadeWhileASaveIsPendingLeaveItItsOwnReply() {
        // The download blocks on a pipe until the other calls have been answered.
        val pipe = File(temp.root, "download")
        // This needs a host with mkfifo. Reading a FIFO blocks until a writer opens it, so the
        // first save stays pending until the pipe is written.
        ProcessBuilder("mkfifo", pipe.path).start().waitFor()
        val activity = launchApp().get()
        val saving = activity.call(MEDIA, "request", save(pipe.toURI().toString()))
        val other = activity.call(IMAGE, "rotate")
        val next = activity.call(MEDIA, "request", save(source()))
        // The second save must finish while the first is still blocked, so a pending save does not
        // hold up later calls.
        assertEquals(true, next.await())
        pipe.writeText("late")
        assertEquals(true, saving.await())
        // Each Reply holds only its own answer: the late save's true does not land on the other
        // calls.
        assertEquals(listOf("notImplemented") to listOf(true), other.replies to next.replies)
    }

    @Test
    fun cropCutsTheRectangleOutOfLumaAndChroma() {
        val activity = launchApp().get()
        // A 6x4 NV21 frame: luma 0..23, then two V/U rows 100..111.
        val frame = ByteArray(36) { (if (it < 24) it else it + 76).toByte() }
        val rectangle = mapOf("cropLeft" to 2, "cropTop" to 2, "cropWidth" to 2, "cropHeight" to 2)
        val whole = mapOf("bytes" to frame, "width" to 6, "height" to 4)
        val cropped = activity.call(IMAGE, "crop", whole + rectangle).await()
        // Rows 2 and 3 at columns 2 and 3 give luma 2*6+2=14, 15, 20 and 21. Both rows share
        // chroma row 1, which starts at index 30, and its pair at column 2 is indices 32 and 33,
        // holding 108 and 109.
        assertArrayEquals(byteArrayOf(14, 15, 20, 21, 108, 109), cropped as ByteArray)
        // Without any crop keys, the whole frame comes back unchanged.
        assertArrayEquals(frame, activity.call(IMAGE, "crop", whole).await() as ByteArray)
        // A left edge of 5 plus a width of 2 reaches column 7, past the width of 6.
        val pastTheRightEdge = whole + rectangle + ("cropLeft" to 5)
        assertEquals("error Invalid argument: the crop rectangle must lie inside the frame", activity.call(IMAGE, "crop", pastTheRightEdge).await())
        // Leaving out "bytes" gives a Null argument error.
        assertTrue((activity.call(IMAGE, "crop", mapOf("width" to 6, "height" to 4) + rectangle).await() as String).startsWith("error Null argument:"))
    }

    @Test
    fun convertGivesAJpegOfTheFrame() {
        val activity = launchApp().get()
        // 16*8*3/2 = 192 bytes is an NV21 frame's size: 128 luma bytes, then 64 bytes of V/U
        // pairs.
        val frame = mapOf("bytes" to ByteArray(16 * 8 * 3 / 2) { (it * 7).toByte() }, "height" to 8)
        val jpeg = activity.call(IMAGE, "convert", frame + ("width" to 16)).await() as ByteArray
        val image = ImageIO.read(jpeg.inputStream())
        assertEquals(16 to 8, image.width to image.height)
        // Leaving out "width" gives a Null argument error.
        assertTrue((activity.call(IMAGE, "convert", frame).await() as String).startsWith("error Null argument:"))
    }

    @Test
    fun exactAlarmFromAndroid14OnOpensTheSettingsScreenUnlessAllowed() {
        // Robolectric runs API 35, past 34, where exact alarms start out denied.
        val activity = launchApp().get()
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val asked = activity.call(ALARM, REQUEST_ALARM)
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).nextStartedActivity.action)
        // The false reply has already arrived when the settings screen opens, without any await.
        assertEquals(listOf(false), asked.replies)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Once exact alarms are allowed, the same call replies true.
        assertEquals(true, activity.call(ALARM, REQUEST_ALARM).await())
    }

    /**
     * Overwrites Build.VERSION.SDK_INT by reflection, so that the app's version checks take the
     * branch for the given level.
     */
    private fun setSdk(sdk: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    /**
     * A temporary file holding "saved text", passed as a file: URI for the save to copy.
     */
    private fun source() = temp.newFile().apply { writeText("saved text") }.toURI().toString()

    /**
     * The keys are spelled as the activity reads them.
     */
    private fun save(url: String) = mapOf("displayName" to "notes.txt", "mineType" to "text/plain", "url" to url)

    companion object {
        const val FILES = "file_permission_channel"
        const val MEDIA = "media_store_helper"
        const val IMAGE = "convert_native_img_stream"
        const val ALARM = "schedule_exact_alarm_permission_channel"
        const val REQUEST_ALARM = "requestScheduleExactAlarmPermission"
    }
}
