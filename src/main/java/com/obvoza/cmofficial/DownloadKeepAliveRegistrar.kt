/*
 * Registers two broadcast receivers on the application context: one for screen, unlock, doze and
 * power-save changes, and one for the app's own download progress action. Each receiver is stored
 * in a field, so repeat calls to register do nothing. The field is cleared again if registration
 * throws, so a later call can retry.
 */
package com.obvoza.cmofficial

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import android.util.Log

object DownloadKeepAliveRegistrar {
    private const val TAG = "DownloadKeepAliveRegistrar"

    /**
     * Non-null once a receiver has been created; it is set before registering and reset to null on
     * failure.
     */
    private var screenReceiver: DownloadScreenReceiver? = null
    private var progressReceiver: DownloadProgressReceiver? = null

    fun register(context: Context) {
        registerScreenReceiver(context)
        registerProgressReceiver(context)
    }

    private fun registerScreenReceiver(context: Context) {
        if (screenReceiver != null) return
        val receiver = DownloadScreenReceiver()
        screenReceiver = receiver
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        }
        try {
            // From Android 13 a runtime receiver has to declare whether it is exported;
            // RECEIVER_NOT_EXPORTED stops it from receiving other apps' broadcasts, while older
            // versions use the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.applicationContext.registerReceiver(
                    receiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED,
                )
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.applicationContext.registerReceiver(receiver, filter)
            }
            Log.d(TAG, "Screen/doze receiver registered")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register screen receiver", e)
            screenReceiver = null
        }
    }

    private fun registerProgressReceiver(context: Context) {
        if (progressReceiver != null) return
        val receiver = DownloadProgressReceiver()
        progressReceiver = receiver
        // Only intents carrying exactly this action reach DownloadProgressReceiver.
        val filter = IntentFilter("com.obvoza.cmofficial.action.DOWNLOAD_PROGRESS")
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.applicationContext.registerReceiver(
                    receiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED,
                )
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.applicationContext.registerReceiver(receiver, filter)
            }
            Log.d(TAG, "Download progress receiver registered")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register progress receiver", e)
            progressReceiver = null
        }
    }
}
