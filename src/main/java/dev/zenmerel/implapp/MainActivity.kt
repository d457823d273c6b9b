package dev.zenmerel.implapp

import android.app.AlarmManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class MainActivity : FlutterActivity() {
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked because exactly one permission is requested with
        // this code.
        if (requestCode == permissionRequestCode) {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                storageResult!!.success(true)
            } else {
                storageResult!!.error(
                    "Permission error",
                    "The storage permission is required", null
                )
            }
        }
    }

    override fun onRestart() {
        // On R and later, returning from a settings screen reports whether all-files access is
        // now granted, on a storage result that is still pending.
        if (isScopedStorageSupported()){
            storageResult?.success(Environment.isExternalStorageManager())
        }
        super.onRestart()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        //File Callback
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            filePermissionChannel
        ).setMethodCallHandler { call, result ->
            storageResult = result
            when (call.method) {
                "request" -> requestFilePermissionOrReply()
            }
        }

        //MediaStore Callback
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            mediaStoreChannel
        ).setMethodCallHandler { call, result ->
            mediaStoreResult = result
            when (call.method) {
                "request" -> saveFilesFromArgs(call)
            }
        }

        //Image process Callback
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            convertImageChannel
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "crop" -> cropImage(call, result)
                "convert" -> convertToJpeg(call, result)
                else -> result.notImplemented()
            }
        }

        //Alarm Permission Callback
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            alarmPermissionChannel
        ).setMethodCallHandler { call, result ->
            alarmResult = result
            when (call.method) {
                "requestScheduleExactAlarmPermission" -> requestAlarmPermissionOrReply()
            }
        }
    }

    /**
     * Requests storage permission with the methods depending on the sdk version
     */
    private fun requestFilePermissionOrReply() {
        // From R on, MediaStore writes need no runtime permission, so the call succeeds at once.
        if (!isScopedStorageSupported())
            requestStoragePermission()
        else {
            storageResult!!.success(true)
            // Answered, so onRestart must not reply on it again.
            storageResult = null
        }
    }

    /**
     * Requests storage permission
     */
    private fun requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                permissionRequestCode
            )
        } else
            storageResult!!.success(true)
    }

    /**
     * Save files
     *
     * @param methodCall Contains the download parameters in this case.
     */
    private fun saveFilesFromArgs(methodCall: MethodCall) {
        val displayName = methodCall.argument<String>("displayName")!!
        val mimeType = methodCall.argument<String>("mineType")!!
        val url = methodCall.argument<String>("url")!!
        saveFilesWithUrl(displayName, mimeType, url)
    }

    /**
     * Save files from Url
     *
     * @param displayName The name of the file.
     * @param mimeType The MIME type of the file.
     * @param url The url of the file to download.
     */
    private fun saveFilesWithUrl(displayName: String, mimeType: String, url: String) {
        // Each save answers the call that started it, even when another save starts meanwhile.
        val result = mediaStoreResult!!
        // Same as coroutine Dispatchers.Default
        CoroutineScope(Dispatchers.Default).async {
            var success = true
            try {
                // Below Android R the file is written directly into the public Documents
                // directory, which relies on the storage permission granted earlier.
                if (!isScopedStorageSupported()) {
                    val file = File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                        displayName
                    )
                    URL(url).openStream().use { input ->
                        FileOutputStream(file).use { output ->
                            input.copyTo(output)
                        }
                    }
                } else {
                    // From R on, the file goes through MediaStore with a relative path, so no
                    // storage permission is needed.
                    val contentValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS)
                    }
                    val uri = contentResolver.insert(MediaStore.Files.getContentUri("external"), contentValues)
                    // If insert returns null, nothing is written and the reply is false.
                    success = uri != null
                    uri?.let {
                        contentResolver.openOutputStream(uri).use {
                            URL(url).openStream().use { input ->
                                contentResolver.openOutputStream(uri).use { output ->
                                    input.copyTo(output!!, DEFAULT_BUFFER_SIZE)
                                }
                            }
                        }
                    }
                }
            } catch (exception: Exception) {
                // Any failure turns into a false reply.
                success = false
            }
            // Flutter takes replies on the platform thread.
            Handler(Looper.getMainLooper()).post { result.success(success) }
        }
    }

    /**
     * Converts byte array to jpeg format
     *
     * @param methodCall Contains the image bytes in this case.
     * @param result The callback for interacting with platform
     */
    private fun convertToJpeg(
        methodCall: MethodCall,
        result: MethodChannel.Result
    ) {
        val arguments = methodCall.arguments as? Map<*, *>
        val byteArray = arguments?.get("bytes") as? ByteArray
        val width = arguments?.get("width") as? Int
        val height = arguments?.get("height") as? Int
        // A missing quality means 100, the top of the 0..100 JPEG range.
        val quality = (arguments?.get("quality") as? Int) ?: 100
        if (byteArray != null && width != null && height != null) {
            // YUV work is kept off the main thread so large frames don't block the UI.
            Thread {
                compressYuvToJpeg(byteArray, width, height, quality, result)
            }.start()
        } else {
            result.error(
                "Null argument",
                "bytes, width, height must not be null",
                null
            )
        }
    }

    /**
     * Configures Android's system to request exact alarm permission.
     * Only used on Android sdk 34/Android 14 and later.
     */
    private fun requestAlarmPermissionOrReply() {
        if (isAndroid14OrLater())
            requestExactAlarmPermission()
        else
            alarmResult!!.success(true)
    }

    /**
     * Requests exact alarm permission
     * Only used on Android sdk 34/Android 14 and later.
     */
    private fun requestExactAlarmPermission() {
        val alarmManager = ContextCompat.getSystemService(getContext(), AlarmManager::class.java)
        if (alarmManager != null && !alarmManager.canScheduleExactAlarms()) {
            // This branch opens the system settings screen and replies false: not allowed yet.
            val intent = Intent()
            intent.action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
            getContext().startActivity(intent)
            alarmResult!!.success(false)
        } else
            alarmResult!!.success(true)
    }

    /**
     * Cuts or crop an image (byte array) based on the bounding rectangle.
     *
     * @param methodCall Contains the image bytes in this case.
     * @param result The callback for interacting with platform
     */
    private fun cropImage(methodCall: MethodCall, result: MethodChannel.Result) {
        val arguments = methodCall.arguments as? Map<*, *>
        val byteArray = arguments?.get("bytes") as? ByteArray
        val width = arguments?.get("width") as? Int
        val height = arguments?.get("height") as? Int
        val cropLeft = arguments?.get("cropLeft") as? Int
        val cropTop = arguments?.get("cropTop") as? Int
        val cropWidth = arguments?.get("cropWidth") as? Int
        val cropHeight = arguments?.get("cropHeight") as? Int
        if (byteArray != null && width != null && height != null) {
            if (cropLeft != null && cropTop != null && cropWidth != null && cropHeight != null &&
                !Rect(0, 0, width, height).contains(Rect(cropLeft, cropTop, cropLeft + cropWidth, cropTop + cropHeight))
            ) {
                result.error("Invalid argument", "the crop rectangle must lie inside the frame", null)
                return
            }
            // The width is passed as the source row stride.
            Thread {
                cropAndReply(
                    byteArray,
                    cropLeft,
                    cropTop,
                    cropWidth,
                    cropHeight,
                    this,
                    width,
                    result
                )
            }.start()
        } else {
            result.error(
                "Null argument",
                "bytes, width, height must not be null",
                null
            )
        }
    }

    /**
     * Determines whether the Android version is Android 14 or later
     *
     * @return True if Android 14 or later and false otherwise.
     */
    private fun isAndroid14OrLater(): Boolean {
        // From API 34 on, exact alarms may be denied, so canScheduleExactAlarms is checked.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
    }

    /**
     * Check if scoped storage is supported
     *
     * @return True if the Android version is R or higher, false otherwise.
     */
    private fun isScopedStorageSupported(): Boolean {
        // R is API 30.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }

    companion object {
        /**
         * Cuts or crop an image (byte array) based on the bounding rectangle.
         */
        private fun cropAndReply(
            bytes: ByteArray,
            left: Int?,
            top: Int?,
            width: Int?,
            height: Int?,
            activity: MainActivity,
            imageWidth: Int,
            result: MethodChannel.Result
        ) {
            var cropBytes = bytes
            // If any crop value is missing, the original bytes are returned unchanged.
            if (left != null && top != null && width != null && height != null) {
                val rect = Rect(left, top, left + width, top + height)
                cropBytes = activity.cropYuv(cropBytes, imageWidth, rect)
            }
            // The reply is posted to the main looper because this runs on a worker thread and
            // Flutter expects Result calls on the platform thread.
            Handler(Looper.getMainLooper()).post {
                result.success(
                    cropBytes
                )
            }
        }

        /**
         * Compresses the image bytes to JPEG format
         */
        private fun compressYuvToJpeg(
            input: ByteArray,
            width: Int,
            height: Int,
            quality: Int,
            result: MethodChannel.Result
        ) {
            val out = ByteArrayOutputStream()
            // The input must already be NV21 with exactly width * height * 1.5 bytes for the given
            // size.
            val yuv = YuvImage(input, ImageFormat.NV21, width, height, null)
            yuv.compressToJpeg(Rect(0, 0, width, height), quality, out)
            val bytes = out.toByteArray()
            // Compression runs on the worker thread, and only the reply goes back to the main
            // thread.
            Handler(Looper.getMainLooper()).post { replyBytes(result, bytes) }
        }

        /**
         * Replies to the result callback with the given bytes
         *
         * @param result The Flutter `Result` object to send the data to
         * @param bytes The bytes to send to Flutter
         */
        private fun replyBytes(result: MethodChannel.Result, bytes: ByteArray) {
            result.success(bytes)
        }
    }

    /**
     * Treats input as NV21: a Y plane of stride * rows bytes, then interleaved V/U rows of the
     * same stride at half height. The output packs the crop as a tight NV21 image whose row stride
     * is rect.width().
     */
    private fun cropYuv(input: ByteArray, stride: Int, rect: Rect): ByteArray {
        // A 100x50 crop gives 100 * 50 * 1.5 = 7500 bytes: 5000 of luma, then 2500 of chroma.
        val out = ByteArray(Math.floor(rect.width() * rect.height() * 1.5).toInt())
        // Recovers the Y plane size from the total. For a 640x480 frame, 460800 / 1.5 = 307200,
        // the offset where chroma begins.
        val ySize = Math.ceil(input.size / 1.5).toInt()

        val uvIndex = rect.width() * rect.height()
        repeat(rect.height()) { y ->
            System.arraycopy(
                input,
                (rect.top + y) * stride + rect.left,
                out,
                y * rect.width(),
                rect.width()
            )
        }
        // Chroma is subsampled vertically, so only half as many rows are copied, starting at
        // source row rect.top / 2. Each row is rect.width() bytes because V and U alternate across
        // the full width. A left edge and width that are even keep the V/U pairs aligned.
        repeat(Math.floor(rect.height() / 2.0).toInt()) { y ->
            System.arraycopy(
                input,
                ySize + (rect.top / 2 + y) * stride + rect.left,
                out,
                uvIndex + (y * rect.width()),
                rect.width()
            )
        }
        return out
    }

    /**
     * Each handler stores its Result so it can be answered later from a callback or another
     * thread. A new call on the same channel replaces the pending one; a running save keeps its own.
     */
    private var storageResult: MethodChannel.Result? = null
    private var mediaStoreResult: MethodChannel.Result? = null
    private var alarmResult: MethodChannel.Result? = null

    /**
     * Must match the request code checked in onRequestPermissionsResult.
     */
    private val permissionRequestCode: Int = 100
    /**
     * Channel names must match the names used by the Dart side.
     */
    private val filePermissionChannel: String = "file_permission_channel"
    private val mediaStoreChannel: String = "media_store_helper"
    private val convertImageChannel: String = "convert_native_img_stream"
    private val alarmPermissionChannel: String = "schedule_exact_alarm_permission_channel"
}
