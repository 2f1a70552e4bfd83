/*
 * Reads a system property by reflection and turns any failure into an empty answer.
 */
package com.obvoza.cmofficial

import android.util.Log

/**
 * Reads Android system properties through the hidden android.os.SystemProperties class.
 */
object SystemProperties {
    private const val TAG = "SystemProperties"

    /** The value of [name], or "" when it is unset or can't be read. */
    fun getProp(name: String): String {
        return try {
            val clazz = Class.forName("android.os.SystemProperties")
            // A null or non-String result gives the same empty answer as a failure, but without a
            // log.
            clazz.getMethod("get", String::class.java).invoke(null, name) as? String ?: ""
        } catch (e: Exception) {
            Log.w(TAG, "getProp($name) failed", e)
            ""
        }
    }
}
