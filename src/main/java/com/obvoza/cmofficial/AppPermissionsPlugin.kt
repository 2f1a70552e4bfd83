/*
 * Exposes one method, getAppPermissions, on the "app_permissions_channel" method channel and
 * answers it with a map from each installed application's package name to a list of permission
 * strings. Flutter must attach the plugin first: that creates the channel, registers this object
 * as handler and stores the application context that onMethodCall reads, and detaching removes the
 * handler. Any other method name gets notImplemented.
 */
package com.obvoza.cmofficial

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class AppPermissionsPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "app_permissions_channel")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getAppPermissions" -> {
                val packageManager = context.packageManager
                val packages: List<ApplicationInfo> = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                val appPermissions = mutableMapOf<String, List<String>>()

                for (packageInfo in packages) {
                    val packageName = packageInfo.packageName
                    // ApplicationInfo.permission is a single nullable string, so each list holds
                    // zero or one entry: null gives [] and "p" gives ["p"].
                    val permissions = packageInfo.permission?.let { listOf(it) } ?: emptyList()
                    appPermissions[packageName] = permissions

                }

                result.success(appPermissions)
            }
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
