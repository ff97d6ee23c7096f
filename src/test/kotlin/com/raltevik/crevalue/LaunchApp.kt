/*
 * Serves as a manual entry point rather than an assertion: it installs the packages named in the
 * installed property, lets Android create the app and launch MainActivity, then prints the first
 * detection result, the result after the 2000 ms second pass, the app's public queries and any
 * dialog. It asserts nothing, so it passes unless the app throws.
 */
package com.raltevik.crevalue

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app as Android does, with the packages named in -Dinstalled installed on the device,
 * and prints what it logs and shows. Run by `mvn -q test -Dtest=LaunchApp -Dinstalled=a,b`.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class LaunchApp {
    @Test
    fun start() {
        // Sends every android.util.Log line to stdout, so the app's own log lines appear among the
        // printed results.
        ShadowLog.stream = System.out
        // Blank entries, such as the one that splitting an absent property yields, are dropped, so
        // a run without -Dinstalled installs nothing.
        Device.install(*System.getProperty("installed", "").split(",").filter { it.isNotBlank() }.toTypedArray())
        val app = Device.app()
        val activity = Device.launch().get()
        Device.awaitDetection()
        println("First result: ${app.getMultiAppDetectionResult()}")
        // Moves the clock to the 2000 ms mark, when the second pass is due, and then waits for it
        // the same way as for the first.
        Device.idleFor(2000)
        Device.awaitDetection()
        println("Published result: ${app.getMultiAppDetectionResult()}")
        println("isInMultiAppEnvironment(): ${app.isInMultiAppEnvironment()}")
        println("checkInstalledCloneApps(): ${app.checkInstalledCloneApps()}")
        // Only the most recent AlertDialog is checked.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        if (dialog != null && dialog.isShowing) {
            println("Dialog on ${activity.javaClass.simpleName}: \"${shadowOf(dialog).title}\" / \"${shadowOf(dialog).message}\"")
        } else {
            println("No dialog shows.")
        }
    }
}
