package dev.zenmerel.implapp

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsFromTheLauncherAndEveryChannelAnswers() {
        val activity = launchApp().get()
        assertEquals(true, activity.call(FILES, "request").await())
        val missing = mapOf("displayName" to "a.txt", "mineType" to "text/plain", "url" to "file:///no/such/file")
        assertEquals(false, activity.call(MEDIA, "request", missing).await())
        assertEquals("notImplemented", activity.call(IMAGE, "rotate").await())
        assertEquals(true, activity.call(ALARM, REQUEST_ALARM).await())
    }

    companion object {
        const val FILES = "file_permission_channel"
        const val MEDIA = "media_store_helper"
        const val IMAGE = "convert_native_img_stream"
        const val ALARM = "schedule_exact_alarm_permission_channel"
        const val REQUEST_ALARM = "requestScheduleExactAlarmPermission"
    }
}
