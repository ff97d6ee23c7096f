/*
 * Lets the tests act as the device: they install packages before the app is first touched, fetch
 * the Application Robolectric builds, launch MainActivity, and drive the main looper's clock and
 * the app's detection threads. Under lazy application loading the order matters, because packages
 * installed before app() is first called are already there for the first detection pass.
 */
package com.raltevik.crevalue

import android.app.ActivityThread
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * The host's part, as Android does it: packages installed before the app exists, then
 * MainApplication created from the manifest and MainActivity launched.
 */
object Device {
    /** Six clone apps of the app's list, in its order. */
    val listedClones = listOf("com.qihoo.magic", "com.lbe.parallel", "com.lody.virtual", "io.virtualapp", "com.vmos", "com.x8zs")

    /**
     * Goes through the system context rather than the Application, so packages can be installed
     * before the lazily loaded app is created; each PackageInfo carries only a package name.
     */
    fun install(vararg packages: String) {
        val packageManager = shadowOf((ActivityThread.currentActivityThread().systemContext as Context).packageManager)
        packages.forEach { packageManager.installPackage(PackageInfo().apply { packageName = it }) }
    }

    /**
     * Under lazy loading the first call here creates MainApplication.
     */
    fun app(): MainApplication = RuntimeEnvironment.getApplication() as MainApplication

    /**
     * setup() takes the Activity through create, start, resume and visible, so
     * configureFlutterEngine has already handed the channel over when this returns.
     */
    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Moves the main looper's clock on, running what falls due. */
    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Waits for the app's detection threads to end, then runs what they posted to the main thread. */
    fun awaitDetection() {
        // Detection threads are recognised only by the JVM's default names Thread-N; a thread
        // still running after 20 s is left behind and the caller goes on.
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("Thread-") }.forEach { it.join(20_000) }
        // idle() runs only tasks already due and does not move the clock, so posted results are
        // delivered while delayed passes stay pending.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
