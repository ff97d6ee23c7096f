/*
 * Runs the first detection pass once for each row of cases(), with the first n listed clone apps
 * installed and, where a row gives one, a process uid set, and checks score, level, blocking and
 * the uid indicator. The rows pin 15 points per clone: 2 clones (30) are still LOW, 3 (45) are
 * SUSPECTED, 5 (75) are still SUSPECTED and 6 (90) are CONFIRMED. A uid of 1010123 alone scores
 * 100, CONFIRMED.
 */
package com.raltevik.crevalue

import com.raltevik.crevalue.MainApplication.RiskLevel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowProcess

/** The score and level rules that the jobs rest on, at the thresholds' edges. */
@RunWith(ParameterizedRobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class RiskRulesTest(private val clones: Int, private val uid: Int?, private val score: Int, private val level: RiskLevel) {
    companion object {
        @JvmStatic
        @Parameters(name = "{0} clone apps, uid {1}: {2} {3}")
        fun cases() = listOf(
            arrayOf(0, null, 0, RiskLevel.NORMAL),
            arrayOf(1, null, 15, RiskLevel.LOW),
            arrayOf(2, null, 30, RiskLevel.LOW),
            arrayOf(3, null, 45, RiskLevel.SUSPECTED),
            arrayOf(5, null, 75, RiskLevel.SUSPECTED),
            arrayOf(6, null, 90, RiskLevel.CONFIRMED),
            arrayOf(0, 1010123, 100, RiskLevel.CONFIRMED)
        )
    }

    @Test
    fun scoreAndLevelOfTheFirstResult() {
        // Set before the app exists, so the first pass sees this uid; rows with null keep
        // Robolectric's default uid.
        uid?.let { ShadowProcess.setUid(it) }
        Device.install(*Device.listedClones.take(clones).toTypedArray())
        val app = Device.app()
        Device.awaitDetection()
        val result = app.getMultiAppDetectionResult()!!
        assertEquals(score, result.score)
        assertEquals(level, result.riskLevel)
        // Blocking must match CONFIRMED exactly: every CONFIRMED row blocks and no lower level
        // does.
        assertEquals(level == RiskLevel.CONFIRMED, result.isBlocked)
        // uidAnomaly must be true only in the row that sets a uid, so clone apps alone never raise
        // it.
        assertEquals(uid != null, result.detectedIndicators["uidAnomaly"])
    }
}
