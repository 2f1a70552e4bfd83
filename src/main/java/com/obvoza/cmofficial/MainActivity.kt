/*
 * Hosts the Flutter UI and answers a method channel through which Dart starts, pauses, resumes,
 * cancels, deletes, removes and lists downloads run by the Fetch engine held in FetchHolder, and
 * also asks for emulator checks, installed package names, the Wi‑Fi‑only setting and how the app
 * was launched. Lifecycle calls feed the shared engine: onCreate records the launch intent and
 * initialises FetchHolder, onStart and onResume re-run recovery at most once per 4 seconds, and
 * onPause asks FetchHolder to keep downloads alive. Every branch that uses Fetch first calls
 * ensureFetchReady, which refreshes the cached fetch field or answers the call with an error. The
 * notification helpers share one mutable notificationBuilder, so each update changes whatever
 * builder was last assigned. Separate helpers probe build fields, system properties, processes and
 * files for emulator traces.
 */
package com.obvoza.cmofficial

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.WorkManager
import com.reveny.emulator.detection.EmulatorDetection
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.DownloadNotification
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.DownloadBlock
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

class MainActivity : FlutterActivity() {
    companion object {
        /**
         * Lives in the companion object, so it survives across activity instances. onCreate and
         * onNewIntent set it, and getNotificationLaunchData reads it once and then clears it, so
         * launch flags are reported only once.
         */
        var initialIntent: Intent? = null
    }

    /**
     * Must match the channel name used on the Dart side; every call handled in setupMethodChannel
     * arrives on this channel.
     */
    private val CHANNEL = "com.obvoza.cmofficial/emulator_check"
    private val EVENT_CHANNEL = "download_progress"
    private var downloadId: Long = -1

    /**
     * Cached reference from FetchHolder.get(), refreshed whenever FetchHolder.init succeeds. While
     * it is null, applyWifiOnlyMode's safe call skips the engine and only informs FetchHolder.
     */
    private var fetch: Fetch? = null
    private val NOTIFICATION_ID = 1
    private var eventSink: EventChannel.EventSink? = null
    private val CHANNEL_ID = "download_notification"

    private lateinit var notificationManager: NotificationManager
    private lateinit var notificationBuilder: NotificationCompat.Builder
    private lateinit var workManager: WorkManager

    private var notificationCounter = 1000

    /**
     * Keyed by download id. Filled by showNotificationForDownload with an empty anonymous
     * DownloadNotification.
     */
    private val downloadNotifications = mutableMapOf<Int, DownloadNotification>()

    // ---- Configuration ----
    private val GENY_FILES = arrayOf("/dev/socket/genyd", "/dev/socket/baseband_genyd")
    private val PIPES = arrayOf("/dev/socket/qemud", "/dev/qemu_pipe")
    private val X86_FILES = arrayOf(
        "ueventd.android_x86.rc", "x86.prop", "ueventd.ttVM_x86.rc", "init.ttVM_x86.rc",
        "fstab.ttVM_x86", "fstab.vbox86", "init.vbox86.rc", "ueventd.vbox86.rc"
    )
    private val ANDY_FILES = arrayOf("fstab.andy", "ueventd.andy.rc")
    private val NOX_FILES = arrayOf("fstab.nox", "init.nox.rc", "ueventd.nox.rc")

    /**
     * Lazy, so the expression is evaluated on first read and the result is cached for this
     * instance. It is true as soon as any clause matches. For example, a FINGERPRINT starting with
     * "generic" is enough whatever the other fields hold. A BOARD of QC_Reference_Phone counts
     * only when the manufacturer is not Xiaomi, compared case-insensitively.
     */
    private val isProbablyRunningOnEmulator: Boolean by lazy {
        // Android SDK emulator
        ((Build.MANUFACTURER == "Google" && Build.BRAND == "google" &&
                ((Build.FINGERPRINT.startsWith("google/sdk_gphone_")
                        && Build.FINGERPRINT.endsWith(":user/release-keys")
                        && Build.PRODUCT.startsWith("sdk_gphone_")
                        && Build.MODEL.startsWith("sdk_gphone_"))
                        || (Build.FINGERPRINT.startsWith("google/sdk_gphone64_") &&
                        (Build.FINGERPRINT.endsWith(":userdebug/dev-keys") || (Build.FINGERPRINT.endsWith(":user/release-keys") && Build.PRODUCT.startsWith("sdk_gphone64_") && Build.MODEL.startsWith("sdk_gphone64_"))))
                        || (Build.MODEL == "HPE device" && Build.FINGERPRINT.startsWith("google/kiwi_") &&
                        Build.FINGERPRINT.endsWith(":user/release-keys") && Build.BOARD == "kiwi" && Build.PRODUCT.startsWith(
                    "kiwi_"
                )))
                )
                || Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || ("QC_Reference_Phone" == Build.BOARD && !"Xiaomi".equals(
            Build.MANUFACTURER,
            ignoreCase = true
        ))
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HOST.startsWith("Build")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk" == Build.PRODUCT
                //another Android SDK emulator check
                || SystemProperties.getProp("ro.kernel.qemu") == "1")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialIntent = intent
        DownloadNotifications.ensureChannel(this)
        FetchHolder.init(this)
    }

    /**
     * Runs when an existing instance is reused, for example through the CLEAR_TOP | SINGLE_TOP
     * notification intent built in onProgress. Replacing initialIntent lets the next
     * getNotificationLaunchData see the new extras.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        initialIntent = intent
    }


    /**
     * The handler is installed even when FetchHolder.init fails here, because each engine-using
     * branch checks again through ensureFetchReady.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(AppPermissionsPlugin())

        if (FetchHolder.init(this)) {
            fetch = FetchHolder.get()
        }
        setupMethodChannel(flutterEngine)
    }

    /**
     * Both onStart and onResume trigger recovery. Within a single return to the foreground, the
     * 4000 ms throttle turns the second call into a no-op.
     */
    override fun onStart() {
        super.onStart()
        recoverDownloadsAfterRelaunch()
    }

    override fun onResume() {
        super.onResume()
        recoverDownloadsAfterRelaunch()
    }

    /**
     * Starts at 0, so the first call always passes the throttle, since currentTimeMillis is far
     * larger than 4000.
     */
    private var lastRecoverMs = 0L

    private fun recoverDownloadsAfterRelaunch() {
        val now = System.currentTimeMillis()
        // Example: onStart at t=10000 stores 10000. onResume at t=10050 sees a gap of 50, which is
        // less than 4000, and returns.
        if (now - lastRecoverMs < 4000) {
            return
        }
        // The timestamp is stored before the init check, so a failed init is also not retried
        // within the next 4 seconds.
        lastRecoverMs = now

        if (!FetchHolder.init(this)) {
            return
        }

        fetch = FetchHolder.get()
        // Re-applies the persisted Wi‑Fi preference, because it may have changed while the app was
        // in the background.
        applyWifiOnlyMode(isWifiOnlyEnabled())
        // resumeDownloads = false means this foreground hook does not ask downloads to resume.
        // Resuming happens through resumeDownload and recoverDownloads.
        FetchHolder.onAppForegrounding(this, resumeDownloads = false)
    }

    override fun onPause() {
        super.onPause()
        FetchHolder.keepDownloadsAlive(this)
    }

    /**
     * When this returns false it has already answered result with FETCH_INIT, so the caller must
     * return without touching result again. A failure in unfreeze is only logged, and the method
     * still returns true.
     */
    private fun ensureFetchReady(result: MethodChannel.Result): Boolean {
        if (!FetchHolder.init(this)) {
            result.error("FETCH_INIT", "Download engine not ready", null)
            return false
        }
        fetch = FetchHolder.get()
        try {
            fetch?.unfreeze()
        } catch (e: Exception) {
            Log.w("MainActivity", "unfreeze failed", e)
        }
        return true
    }

    private fun setupMethodChannel(flutterEngine: FlutterEngine) {
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL
        ).setMethodCallHandler { call, result ->
            Log.d("###downloading", "platform ${call.method}")
            // Every branch answers result exactly once. startDownload and the three list queries
            // answer later, from their callbacks.
            when (call.method) {
                "isEmulator" -> {
                    // Uses the EmulatorDetection library rather than isProbablyRunningOnEmulator
                    // or the helpers below.
                    result.success(EmulatorDetection().isDetected())
                }

                "startDownload" -> {
                    Log.d("###downloading", "starting")
                    // The engine check comes before argument validation, so a missing URL is
                    // reported as FETCH_INIT while the engine is not ready.
                    if (!ensureFetchReady(result)) return@setMethodCallHandler
                    val url = call.argument<String>("url")
                    val fileName = call.argument<String>("fileName")
                    // When Dart omits wifiOnly, the value saved through Flutter shared preferences
                    // is used.
                    val wifiOnlyArg = call.argument<Boolean>("wifiOnly") ?: isWifiOnlyEnabled()

                    // isNullOrBlank rejects null, an empty string and whitespace-only values.
                    if (url.isNullOrBlank() || fileName.isNullOrBlank()) {
                        result.error("INVALID_ARGS", "URL or fileName missing", null)
                        return@setMethodCallHandler
                    }

                    // The sanitized name is used both to resolve the path and to enqueue the
                    // download, so the two stay consistent.
                    val safeFileName = DownloadEnqueueHelper.sanitizeFileName(fileName)
                    val filePath = DownloadDestinationResolver.resolve(this, safeFileName)

                    // Sets the network type globally, so the choice also affects downloads that
                    // are already queued.
                    applyWifiOnlyMode(wifiOnlyArg)
                    // The result is answered only once, whichever callback comes first
                    var delivered = false
                    // MethodChannel.Result may be answered only once. The delivered flag turns any
                    // second callback, success or error, into a no-op.
                    fun deliverSuccess() {
                        if (delivered) return
                        delivered = true
                        result.success(true)
                    }
                    fun deliverError(message: String) {
                        if (delivered) return
                        delivered = true
                        result.error("ENQUEUE_FAILED", message, null)
                    }
                    DownloadEnqueueHelper.enqueueAsync(
                        context = this,
                        url = url,
                        fileName = safeFileName,
                        absolutePath = filePath,
                        wifiOnly = wifiOnlyArg,
                        onSuccess = {
                            deliverSuccess()
                        },
                        onError = { message ->
                            deliverError(message)
                        }
                    )
                }

                "resumeDownload" -> {
                    val downloadId = call.argument<Int>("id")

                    // A missing id is answered with success(false). pauseDownload answers the same
                    // case with an INVALID_ID error instead.
                    if (downloadId != null) {
                        if (!ensureFetchReady(result)) return@setMethodCallHandler
                        applyWifiOnlyMode(isWifiOnlyEnabled())
                        // The download is recorded as resumed in UserPausedTracker before Fetch is
                        // asked to resume it. FetchHolder.ensureDownloadsRunning is then called.
                        UserPausedTracker.markResumed(this, downloadId)
                        fetch!!.resume(downloadId)
                        FetchHolder.ensureDownloadsRunning(this)
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                }
                //   This gets the downloading list  from fetch library
                "getDownloadingList" -> {
                    if (!ensureFetchReady(result)) return@setMethodCallHandler
                    // The result is answered from the callback once the asynchronous query
                    // completes. The three list branches differ only in which DownloadQueryHelper
                    // query they run.
                    DownloadQueryHelper.queryActiveAsync(applicationContext) { list ->
                        result.success(DownloadQueryHelper.toMaps(list))
                    }
                }
                "getOnlyDownloadingList" -> {
                    if (!ensureFetchReady(result)) return@setMethodCallHandler
                    DownloadQueryHelper.queryOnlyActiveAsync(applicationContext) { list ->
                        result.success(DownloadQueryHelper.toMaps(list))
                    }
                }
                "getDownloadedList" -> {
                    if (!ensureFetchReady(result)) return@setMethodCallHandler
                    DownloadQueryHelper.queryCompletedAsync(applicationContext) { list ->
                        result.success(DownloadQueryHelper.toMaps(list))
                    }
                }

                //pause download
                "pauseDownload" -> {
                    val downloadId = call.argument<Int>("id")
                    if (downloadId != null) {
                        if (!ensureFetchReady(result)) return@setMethodCallHandler
                        // The download is marked as paused by the user in UserPausedTracker before
                        // Fetch pauses it.
                        UserPausedTracker.markPaused(this, downloadId)
                        fetch!!.pause(downloadId)
                        result.success(true)
                    } else {
                        result.error("INVALID_ID", "No ID provided", null)
                    }
                }
                // This cancels a download
                "cancelDownload" -> {
                    val id = call.argument<Int>("id")
                    if (id != null) {
                        if (!ensureFetchReady(result)) return@setMethodCallHandler
                        // Both notification helpers are cleared for this id before the Fetch call,
                        // in cancelDownload, deleteDownload and removeDownload alike.
                        OriginalDownloadNotifications.cancel(this, id)
                        DownloadNotificationUpdater.cancelNotification(this, id)

                        // Fetch cancel stops the download but keeps its record. delete (below)
                        // drops the record and the file.
                        fetch!!.cancel(id)
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                }

                //this delete the file and Fetch library id for this file
                "deleteDownload" -> {
                    val id = call.argument<Int>("id")
                    if (id != null) {
                        if (!ensureFetchReady(result)) return@setMethodCallHandler
                        OriginalDownloadNotifications.cancel(this, id)
                        DownloadNotificationUpdater.cancelNotification(this, id)

                        // Remove download id from Fetch
                        fetch!!.delete(id)
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                }

                "removeDownload" -> {
                    val id = call.argument<Int>("id")
                    if (id != null) {
                        if (!ensureFetchReady(result)) return@setMethodCallHandler
                        OriginalDownloadNotifications.cancel(this, id)
                        DownloadNotificationUpdater.cancelNotification(this, id)
                        // Fetch remove drops the record but leaves the file on disk.
                        fetch!!.remove(id)
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                }

                "getInsalledAppList" -> {
                    val pm = packageManager
                    // MATCH_UNINSTALLED_PACKAGES also lists packages that were uninstalled but
                    // kept their data. On Android 11 and later, package visibility rules limit
                    // which packages appear. Only the package names are returned.
                    val installedApps = pm.getInstalledApplications(
                        PackageManager.GET_META_DATA or PackageManager.MATCH_UNINSTALLED_PACKAGES
                    )
                    val packageNames = installedApps.map { it.packageName }
                    result.success(packageNames)
                }

                "setWifiOnly" -> {
                    // A missing argument means false, which is all networks. This differs from
                    // startDownload, which falls back to the saved preference.
                    val wifiOnly = call.argument<Boolean>("wifiOnly") ?: false
                    applyWifiOnlyMode(wifiOnly)
                    result.success(true)
                }

                "getNotificationLaunchData" -> {
                    val fromNotification = initialIntent?.getBooleanExtra("from_notification", false) ?: false
                    val openDownloadList = initialIntent?.getBooleanExtra("open_download_list", false) ?: false
                    initialIntent = null
                    result.success(
                        mapOf(
                            "from_notification" to fromNotification,
                            "open_download_list" to openDownloadList
                        )
                    )
                }

                "keepDownloadsAlive" -> {
                    FetchHolder.keepDownloadsAlive(this)
                    result.success(true)
                }

                "recoverDownloads" -> {
                    // Unfreezes the engine, requests resumption of pending downloads, then runs
                    // the foreground hook with resumeDownloads = false, since resuming was already
                    // requested on the previous line.
                    FetchHolder.unfreezeNow(this)
                    FetchHolder.resumeAllPendingAsync(this)
                    FetchHolder.onAppForegrounding(this, resumeDownloads = false)
                    result.success(true)
                }

                "downloadFile" -> {
                    val url = call.argument<String>("url")
                    val fileName = call.argument<String>("fileName")
                    if (url.isNullOrBlank() || fileName.isNullOrBlank()) {
                        result.error("INVALID_ARGS", "URL or fileName missing", null)
                        return@setMethodCallHandler
                    }
                    // Replies with the DownloadManager id, a Long that is unrelated to Fetch ids,
                    // so it cannot be used with pauseDownload or cancelDownload.
                    result.success(downloadFile(url, fileName))
                }

                "registerDownloadCallback" -> {
                    // Dart ints arrive as Int or Long.
                    val dispatcherHandle = call.argument<Number>("dispatcherHandle")?.toLong()
                    val callbackHandle = call.argument<Number>("callbackHandle")?.toLong()
                    if (dispatcherHandle == null || callbackHandle == null) {
                        result.error("INVALID_ARGS", "dispatcherHandle or callbackHandle missing", null)
                        return@setMethodCallHandler
                    }
                    // Persists both handles through DownloadCallbackBridge.
                    DownloadCallbackBridge.saveHandles(this, dispatcherHandle, callbackHandle)
                    result.success(true)
                }

                else -> result.notImplemented()
            }
        }
    }

    /**
     * Uses the system DownloadManager instead of Fetch. The file goes to the public
     * Downloads/Bioscope folder, with fileName appended exactly as given. The result of mkdirs is
     * not checked.
     */
    private fun downloadFile(url: String, fileName: String): Long {
        val destinationDir =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Bioscope")
        if (!destinationDir.exists()) {
            destinationDir.mkdirs()
        }
        val filePath = "${destinationDir.absolutePath}/$fileName"
        val fileUri = Uri.fromFile(File(filePath))

        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle("Downloading...")
            .setDescription("Downloading $fileName")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationUri(fileUri)

        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Returns the id assigned by DownloadManager for this request.
        return downloadManager.enqueue(request)
    }

    /**
     * Keeps only the names that isAppInstalled accepts, in input order, with duplicates kept. An
     * empty input gives an empty list.
     */
    private fun checkAppsInstalled(pm: PackageManager, packageNames: List<String>): List<String> {
        val connectedApps = mutableListOf<String>()
        for (packageName in packageNames) {
            if (isAppInstalled(pm, packageName)) {
                connectedApps.add(packageName)
            }
        }
        return connectedApps
    }

    /**
     * Only NameNotFoundException maps to false. Any other exception propagates to the caller.
     */
    private fun isAppInstalled(pm: PackageManager, packageName: String): Boolean {
        return try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)

            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Flutter's shared_preferences plugin stores values in this file with a "flutter." prefix, so
     * this reads the Dart key wifiOnly. An absent key gives false.
     */
    private fun isWifiOnlyEnabled(): Boolean {
        return getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getBoolean("flutter.wifiOnly", false)
    }

    private fun resolveNetworkType(wifiOnly: Boolean): NetworkType {
        return if (wifiOnly) NetworkType.WIFI_ONLY else NetworkType.ALL
    }

    /**
     * Applies the setting in two places: on the cached fetch if it is set, and through FetchHolder
     * for the shared engine.
     */
    private fun applyWifiOnlyMode(wifiOnly: Boolean) {
        val networkType = resolveNetworkType(wifiOnly)
        fetch?.setGlobalNetworkType(networkType)
        FetchHolder.applyWifiOnlyMode(this, wifiOnly)
        Log.d("###downloading", "Fetch networkType=$networkType wifiOnly=$wifiOnly")
    }

    /**
     * Returns the list assigned by the callback if the callback has run by the time of return.
     * Otherwise it returns the initial empty list.
     */
    private fun getDownloadingList(): List<Download> {
        var downloadList: List<Download> = emptyList()

        fetch!!.getDownloadsWithStatus(Status.DOWNLOADING) { list ->
            downloadList = list
        }

        return downloadList
    }

    /**
     * Builds an indeterminate, silent, low-priority notification posted under the download id. The
     * builder is stored in notificationBuilder, so later showNotification calls reuse it.
     */
    private fun showNotificationForDownload(downloadId: Int, fileName: String) {

        notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Downloading... $fileName")
            .setContentText("Download in progress")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setGroup(CHANNEL_ID)
            .setProgress(100, 0, true)
            .setSilent(true)
            .setSortKey(downloadId.toString())


        downloadNotifications[downloadId] =
            object : com.tonyodev.fetch2.DownloadNotification() {}

        notificationManager.notify(downloadId, notificationBuilder.build())
    }

    /**
     * Turns Fetch events into notifications. Every event writes to the shared notificationBuilder
     * and posts under the download's id.
     */
    private val fetchListener = object : FetchListener {
        override fun onAdded(download: Download) {
            // Download was added to the queue
        }

        override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
            print("on queue network")
            showNotificationForDownload(download.id, download.file.getFileNameFromPath())
        }

        override fun onWaitingNetwork(download: Download) {
            print("waiting network")
        }

        override fun onCompleted(download: Download) {
            completeNotification(download)
        }

        override fun onError(download: Download, error: com.tonyodev.fetch2.Error, throwable: Throwable?) {
            TODO("Not yet implemented")
        }

        // The PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so every download shares
        // one intent. Tapping it reopens this activity with from_notification=true. FLAG_IMMUTABLE
        // is required on Android 12 and later.
        override fun onProgress(download: Download, etaInMilliseconds: Long, downloadedBytesPerSecond: Long) {
            val ctx = applicationContext
            val intent = Intent(ctx, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("from_notification", true)
            }
            val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

            val pendingIntent = PendingIntent.getActivity(ctx, 0, intent, pendingIntentFlags)
            val fileName = download.file.getFileNameFromPath()

            notificationBuilder = NotificationCompat.Builder(this@MainActivity, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Downloading $fileName")
                .setContentText("${if (download.progress == 100) "Download complete" else "${download.progress}% completed"}")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSilent(true)
                .setWhen(download.created)
                .setSortKey(downloadId.toString())
                .setContentIntent(pendingIntent)


            // Example: progress 42 gives a bar at 42/100 and the text "42% completed". Progress
            // 100 sets no bar, shows the done icon and the text "Download complete".
            if (download.progress < 100) {
                // In Progress
                notificationBuilder.setProgress(100, download.progress, false)
            } else {
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done)
            }


            notificationManager.notify(download.id, notificationBuilder.build())
        }

        // Takes the part after the last slash, so "a/b/c.mp4" gives "c.mp4". A string without a
        // slash is returned whole.
        private fun String.getFileNameFromPath(): String {
            return this.split("/").last()
        }


        override fun onPaused(download: Download) {
            showNotification(download.progress, download.id)
        }

        override fun onResumed(download: Download) {
            showNotification(download.progress, download.id)
        }

        override fun onCancelled(download: Download) {
            canceledNotification(download)
        }

        override fun onRemoved(download: Download) {}

        override fun onDeleted(download: Download) {
            // Download was deleted
        }

        override fun onDownloadBlockUpdated(
            download: Download,
            downloadBlock: DownloadBlock,
            totalBlocks: Int
        ) {
        }

        override fun onStarted(
            download: Download,
            downloadBlocks: List<DownloadBlock>,
            totalBlocks: Int
        ) {
            // download has started and the total amount of download blocks will be totalBlocks.
        }
    }


    /**
     * Mutates the shared builder, so the title and text come from whichever download last assigned
     * it. Only the progress and the notification id change.
     */
    private fun showNotification(progress: Int, id: Int) {
        notificationBuilder.setProgress(100, progress, false)
        notificationManager.notify(id, notificationBuilder.build())
    }

    /**
     * Posts under the fixed NOTIFICATION_ID, not a per-download id.
     */
    private fun updateNotification(progress: Int) {
        notificationBuilder
            .setProgress(100, progress, false)
            .setContentText("$progress% downloaded")

        // Notify with the ID to update the existing notification
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build())
    }

    // Utility function to get file name from file path
    private fun String.getFileNameFromPath(): String {
        return this.split("/").last()
    }

    // Update the notification once the download has completed
    private fun completeNotification(download: Download) {

        // Update notification to show download completion without progress bar
        notificationBuilder
            .setContentText("Download Complete")
            .setProgress(0, 0, false)  // Remove progress bar
            .setSilent(true) // No sound
            .setSmallIcon(android.R.drawable.stat_sys_download_done)

        // Show final notification (refresh the same ID to update)
        notificationManager.notify(download.id, notificationBuilder.build())
    }


    /**
     * Mirrors completeNotification with cancellation text and no silent flag, reposting under the
     * same download id.
     */
    private fun canceledNotification(download: Download) {

        // Update notification to show download cancellation without progress bar
        notificationBuilder
            .setContentText("Download Canceled")
            .setProgress(0, 0, false)  // Remove progress bar
            .setSmallIcon(android.R.drawable.stat_sys_download_done)

        // Show final notification (refresh the same ID to update)
        notificationManager.notify(download.id, notificationBuilder.build())
    }

    /**
     * Posts under the fixed NOTIFICATION_ID, not a download id.
     */
    private fun showErrorNotification() {
        // Show error notification
        notificationBuilder
            .setContentText("Download Failed")
            .setProgress(0, 0, false)  // Remove progress bar
            .setSmallIcon(android.R.drawable.stat_notify_error)

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build())
    }

    /**
     * Assigns the lateinit notificationManager, so it must run before any helper that calls
     * notify. Notification channels exist only from Android O. The channel id matches CHANNEL_ID
     * used by the builders.
     */
    private fun createNotificationChannel() {
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create NotificationChannel for Oreo and above
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Download Notifications",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Spawns getprop, reads only the first output line and compares it case-insensitively. For
     * example, "MuMu Player" matches "MuMu". A null line or any exception gives false.
     */
    private fun checkSystemProperty(propName: String, expectedValue: String): Boolean {
        return try {
            val process = Runtime.getRuntime().exec("getprop $propName")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val value = reader.readLine()
            reader.close()
            value?.contains(expectedValue, ignoreCase = true) == true
        } catch (e: Exception) {
            false
        }
    }


    /**
     * Spawns ps and scans each output line for a case-sensitive substring, returning on the first
     * hit. Any exception gives false.
     */
    private fun isProcessRunning(processName: String): Boolean {
        return try {
            val process = Runtime.getRuntime().exec("ps")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                if (line?.contains(processName) == true) {
                    return true
                }
            }
            reader.close()
            false
        } catch (e: Exception) {
            false
        }
    }


    /**
     * Checks run from cheapest to most costly: the detection library first, then build fields,
     * then four getprop processes. Any single hit returns true.
     */
    private fun isMuMuEmulator(): Boolean {
        // List of MuMu-specific features to check
        val mumuFeatures = listOf("mumu", "netease", "MuMu", "mumuplayer")

        // List of build properties to verify
        val buildInfos = listOf(
            Build.BRAND,
            Build.DEVICE,
            Build.HARDWARE,
            Build.MODEL,
            Build.PRODUCT,
            Build.MANUFACTURER
        )

        if (EmulatorDetection().isDetected()) {
            return true
        }
        for (info in buildInfos) {
            // If any of the info contains a MuMu-specific feature, it's likely MuMu
            val infoText = info?.lowercase() ?: ""
            if (mumuFeatures.any { infoText.contains(it) }) {
                return true
            }
        }

        // Extra checks for system properties
        if (checkSystemProperty("ro.product.manufacturer", "MuMu")) return true
        if (checkSystemProperty("ro.hardware", "mumu")) return true
        if (checkSystemProperty("ro.product.model", "MuMu")) return true
        if (checkSystemProperty("ro.product.brand", "MuMu")) return true

        return false
    }

    // ---- Private functions ----
    private fun checkFiles(targets: Array<String>): Boolean {
        for (path in targets) {
            if (File(path).exists()) {
                return true
            }
        }
        return false
    }

    private fun checkEmulatorFiles(): Boolean {
        // Evaluation stops at the first family that has an existing path.
        return checkFiles(GENY_FILES) || checkFiles(ANDY_FILES) || checkFiles(NOX_FILES) || checkFiles(X86_FILES) || checkFiles(
            PIPES
        )
    }

}
