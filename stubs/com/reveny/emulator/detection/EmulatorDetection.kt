// Stand-in for the emulator-detection library that isEmulator calls: it checks real emulator
// signs (build fields, qemu properties, emulator device files) and has no fixed answer.
package com.reveny.emulator.detection

import android.os.Build
import java.io.File

class EmulatorDetection {
    private val files = listOf(
        "/dev/qemu_pipe", "/dev/socket/qemud", "/dev/goldfish_pipe", "/sys/qemu_trace",
        "/system/bin/qemu-props", "/system/lib/libc_malloc_debug_qemu.so", "/dev/socket/genyd",
    )

    fun isDetected(): Boolean = hasBuildSign() || hasQemuProperty() || files.any { File(it).exists() }

    private fun hasBuildSign(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") ||
            Build.FINGERPRINT.contains("sdk_gphone") ||
            listOf("google_sdk", "Emulator", "Android SDK built for").any { Build.MODEL.contains(it) } ||
            Build.HARDWARE in listOf("goldfish", "ranchu", "vbox86") ||
            Build.PRODUCT.let { it == "sdk" || it == "google_sdk" || it.startsWith("sdk_") || it == "vbox86p" } ||
            Build.MANUFACTURER.contains("Genymotion")

    private fun hasQemuProperty(): Boolean {
        return try {
            val get = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            get.invoke(null, "ro.kernel.qemu") == "1" ||
                (get.invoke(null, "ro.hardware") as? String).orEmpty().let { it == "goldfish" || it == "ranchu" }
        } catch (e: Exception) {
            false
        }
    }
}
