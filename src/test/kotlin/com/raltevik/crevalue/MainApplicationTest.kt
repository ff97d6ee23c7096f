/*
 * Checks MainApplication end to end under Robolectric. Each test installs packages through Device,
 * lets the lazily loaded app start, waits for the detection threads and the main looper, and then
 * asserts on the stored result, the log, what reached the Flutter channel or the dialog. Packages
 * installed before Device.app() count in the first pass. Packages installed later are seen only by
 * the pass due at 2000 ms or by direct queries.
 */
package com.raltevik.crevalue

import android.app.AlertDialog
import android.os.Looper
import android.os.Process
import com.raltevik.crevalue.MainApplication.RiskLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import java.security.Permission

/** One test a job of ../shared/JOBS.md, each through the app as Android starts it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class MainApplicationTest {
    private fun shownDialog(): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog != null && dialog.isShowing)
        return dialog
    }

    @Test
    fun job1_androidCreatesTheAppWhichPublishesAndLogsItsFirstResult() {
        val app = Device.app()
        Device.awaitDetection()
        val result = app.getMultiAppDetectionResult()!!
        assertEquals(RiskLevel.NORMAL, result.riskLevel)
        assertEquals(0, result.score)
        // The log line must match exactly, with the fields in the order riskLevel, score,
        // isBlocked.
        assertTrue(ShadowLog.getLogsForTag("MultiAppCheck").any { it.msg == "检测结果: riskLevel=NORMAL, score=0, isBlocked=false" })
    }

    @Test
    fun job2_confirmedCloneShowsTheBlockDialogAndOkKillsTheProcess() {
        Device.install(*Device.listedClones.toTypedArray())
        val app = Device.app()
        val activity = Device.launch().get()
        Device.awaitDetection()
        // Six listed clones at 15 points each give 90, which RiskRulesTest shows is CONFIRMED and
        // blocking.
        assertEquals(90, app.getMultiAppDetectionResult()!!.score)
        val dialog = shownDialog()
        assertEquals("Security notice", shadowOf(dialog).title)
        assertEquals("Cloned apps are not supported. Please use the original app.", shadowOf(dialog).message)
        assertFalse(shadowOf(dialog).isCancelable)

        // A one-slot array lets the anonymous SecurityManager record the status passed to
        // System.exit.
        val exitStatus = arrayOfNulls<Int>(1)
        val previous = System.getSecurityManager()
        // Installs a SecurityManager whose checkExit throws, so the app's System.exit is recorded
        // instead of ending the test JVM; checkPermission allows everything else, so the previous
        // manager can be put back. This needs a JVM that allows setting a SecurityManager at run
        // time.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                exitStatus[0] = status
                throw SecurityException("exit")
            }
        })
        try {
            // The handler runs on the main thread, and idle() runs whatever it posts; the
            // SecurityException from checkExit ends this and is caught below.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        } catch (expected: SecurityException) {
        } finally {
            System.setSecurityManager(previous)
        }
        // Because checkExit throws, these checks show that finish and killProcess ran before
        // System.exit was reached with status 1.
        assertTrue(activity.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertEquals(1, exitStatus[0])
    }

    @Test
    fun job2_blockWaitsForTheNextResumedActivityAndShowsOnce() {
        Device.install(*Device.listedClones.toTypedArray())
        Device.app()
        Device.awaitDetection()
        // With no Activity yet, the CONFIRMED result shows no dialog; it must wait for an Activity
        // to resume.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        Device.launch()
        shownDialog()
        // A second resumed Activity gets no new dialog: the count of all dialogs ever shown stays
        // at one.
        Device.launch()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun job3_weakerResultReachesFlutterOverTheActivitysChannel() {
        Device.app()
        Device.launch()
        Device.awaitDetection()
        // Installed after the first pass, so only the pass at 2000 ms sees them: three listed
        // clones give 45, SUSPECTED, which goes to Flutter instead of blocking.
        Device.install("com.qihoo.magic", "com.lbe.parallel", "com.lody.virtual")
        Device.idleFor(2000)
        Device.awaitDetection()
        // single() also proves that exactly one call reached Dart, because the NORMAL first pass
        // sent nothing.
        val sent = ShadowLog.getLogsForTag("DartExecutor").single().msg
        // Only the start and the end of the message are compared, which leaves the rest of the
        // reasons text unchecked.
        assertTrue(sent, sent.startsWith("com.raltevik.crevalue/clone_app onCloneAppDetected {hasCloneApp=true, isInCloneEnvironment=false, " +
            "installedCloneApps=[com.qihoo.magic, com.lbe.parallel, com.lody.virtual], riskLevel=SUSPECTED, score=45, maxScore=550, reasons=[已安装3个分身App: "))
        assertTrue(sent, sent.endsWith("isBlocked=false, detectedIndicators={installedCloneApps=true, uidAnomaly=false, privatePathAnomaly=false, " +
            "realProcessIdentity=false, packageNameAnomaly=false, mapsAnomaly=false, dexPathAnomaly=false, fileDescriptors=false, environmentAnomaly=false}}"))
    }

    @Test
    fun job4_normalStartRunsOneSecondPassAfter2000ms() {
        val app = Device.app()
        Device.awaitDetection()
        val first = app.getMultiAppDetectionResult()
        Device.install(*Device.listedClones.toTypedArray())
        // At 1999 ms the second pass is not yet due, so the stored result is still the same object
        // as the first.
        Device.idleFor(1999)
        Device.awaitDetection()
        assertSame(first, app.getMultiAppDetectionResult())
        // One more millisecond reaches 2000 ms, and the pass runs and now sees all six clones.
        Device.idleFor(1)
        Device.awaitDetection()
        assertEquals(RiskLevel.CONFIRMED, app.getMultiAppDetectionResult()!!.riskLevel)
        // A block found by the second pass also waits for a resumed Activity before its dialog
        // shows.
        Device.launch()
        shownDialog()
    }

    @Test
    fun job4_secondPassThatIsNormalAgainSchedulesNothingMore() {
        val app = Device.app()
        Device.awaitDetection()
        Device.idleFor(2000)
        Device.awaitDetection()
        val second = app.getMultiAppDetectionResult()
        Device.install("com.qihoo.magic")
        // Ten seconds with a clone installed would reveal any further scheduled pass; the stored
        // result must stay the same object.
        Device.idleFor(10_000)
        Device.awaitDetection()
        assertSame(second, app.getMultiAppDetectionResult())
    }

    @Test
    fun job5_isInMultiAppEnvironmentIsTrueForSuspectedAndFalseForLow() {
        Device.install("com.qihoo.magic")
        val app = Device.app()
        // Called without waiting for detection; one clone scores 15, which is LOW and does not
        // count.
        assertFalse(app.isInMultiAppEnvironment())
        Device.install("com.lbe.parallel", "com.lody.virtual")
        // Three listed clones score 45, which is SUSPECTED and counts as a multi-app environment.
        assertTrue(app.isInMultiAppEnvironment())
    }

    @Test
    fun job6_detectionResultIsTheFirstThenTheSecondPasssInItsPlace() {
        val app = Device.app()
        Device.awaitDetection()
        val first = app.getMultiAppDetectionResult()
        assertNotNull(first)
        Device.install("com.vmos")
        Device.idleFor(2000)
        Device.awaitDetection()
        val second = app.getMultiAppDetectionResult()!!
        // The second pass stores a new result object in place of the first.
        assertNotSame(first, second)
        assertEquals(RiskLevel.LOW, second.riskLevel)
        assertEquals(listOf("com.vmos"), second.installedCloneApps)
    }

    @Test
    fun job7_installedCloneAppsAreTheListedOnesInTheListsOrder() {
        Device.install("com.vmos", "com.example.notes", "com.qihoo.magic")
        // Installed in the order vmos, notes, qihoo but returned in the list's order, and the
        // package that is not on the list is left out.
        assertEquals(listOf("com.qihoo.magic", "com.vmos"), Device.app().checkInstalledCloneApps())
    }
}
