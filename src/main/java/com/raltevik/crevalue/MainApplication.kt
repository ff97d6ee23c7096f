/*
 * Detects at startup whether the app is running as a clone, in a secondary user or profile, or
 * inside a container host, by combining several independent probes into one weighted risk score.
 * onCreate registers activity callbacks and then runs evaluateMultiAppRisk on a worker thread.
 * That method adds up the weights of the checks that hit and maps the total onto RiskLevel. A
 * CONFIRMED result sets a shared volatile flag and shows a blocking dialog that kills the process.
 * A SUSPECTED or LOW result is sent to Flutter over a MethodChannel. A NORMAL result schedules one
 * more evaluation two seconds later, and each run stores its result for
 * getMultiAppDetectionResult.
 */
package com.raltevik.crevalue

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import io.flutter.app.FlutterApplication
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class MainApplication : FlutterApplication() {
    /**
     * Weak so the Application never keeps a finished Activity alive. It is replaced on every
     * resume and never cleared, so get() may return null or an Activity that is already paused.
     */
    @Volatile
    private var currentActivityRef: WeakReference<Activity>? = null
    /**
     * Written by the detection threads and read on the main thread in onActivityResumed. Once it
     * is true, every later resume tries to show the block dialog, which covers a CONFIRMED result
     * that arrives before any Activity exists.
     */
    @Volatile
    private var shouldBlockMultiApp: Boolean = false
    /**
     * Guards showBlockDialog with compareAndSet, so at most one dialog is ever built even if both
     * the posted runnable and onActivityResumed call it.
     */
    private val blockDialogShown = AtomicBoolean(false)
    /**
     * Set before the first detection thread starts, so a repeated onCreate call in the same
     * instance does not start a second first-pass detection.
     */
    @Volatile
    private var checkStarted = false
    /**
     * Holds the latest completed evaluation, first from the first pass and then from the secondary
     * pass if that succeeds. It stays null until the first worker thread finishes.
     */
    @Volatile
    private var currentDetectionResult: MultiAppDetectionResult? = null
    /**
     * Main-looper handler used to move dialog display, channel calls and the delayed secondary
     * check onto the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Stays null until setCloneAppEventChannel is called from outside. Results produced before
     * that are not delivered to Flutter, though they remain readable through
     * getMultiAppDetectionResult.
     */
    private var cloneAppEventChannel: MethodChannel? = null

    /**
     * Passing null detaches the channel, and reportToFlutter then drops results silently.
     */
    fun setCloneAppEventChannel(channel: MethodChannel?) {
        cloneAppEventChannel = channel
    }

    /**
     * Known host package ids. They are matched as substrings or prefixes against dex paths,
     * process names, the parent command line, maps lines and file descriptor targets, and as exact
     * names in the stack-trace and class probes only through separate lists. Because the matching
     * is by substring, an entry such as "com.vmos" also matches "com.vmos.pro".
     */
    private val cloneRuntimePackageIndicators = setOf(
        "com.qihoo.magic",
        "com.qihoo360.mobilesafe",
        "com.qihoo360.mobilesafe.dual",
        "com.droi.adocker",
        "com.droi.adocker.pro",
        "com.daemon.game",
        "com.banshouren.fenshen",
        "com.dual.dualgenius",
        "com.dual.space.parallel.app.clone.multiple",
        "com.xunijun.app.gp",
        "com.jiubang.commerce.gomultiple",
        "com.bly.dkplat",
        "com.excean.multiaid",
        "com.excean.dualaid",
        "com.excelliance.dualaid",
        "com.excelliance.multiaccounts",
        "com.ludashi.dualspace",
        "com.ludashi.superboost.dualspace",
        "com.by.chaos",
        "com.aspect.chaos",
        "com.lbe.parallel",
        "com.lbe.parallel.intl",
        "com.lbe.parallel.intl.arm64",
        "com.parallel.space",
        "com.parallel.space.lite",
        "com.pengyou.cloneapp",
        "com.cloneapp.parallel",
        "com.cloneapp.parallelspace.dualspace",
        "com.cmaster.cloner",
        "com.lody.virtual",
        "io.virtualapp",
        "io.va.exposed",
        "com.polestar.domultiple",
        "com.polestar.super.clone",
        "com.polestar.superclone",
        "com.superclone.app",
        "com.winterfell.multiparallel",
        "com.applisto.appcloner",
        "com.applisto.appcloner.premium",
        "com.applisto.app.cloner.huawei",
        "com.trigtech.privateme",
        "com.directworks.dualappspro",
        "com.vmos",
        "com.vmos.pro",
        "com.vphonegaga",
        "com.vphonegaga.titan",
        "com.x8zs",
        "com.x8zs.sandbox",
        "com.jumobile.multiapp",
        "com.in.parallel",
        "com.duoapps.ab",
        "com.duopeak.parallel",
        "com.nox.mopen.app"
    )

    /**
     * Package names whose APKs may legitimately appear in this process's class path or memory map.
     * checkDexPathAnomaly and the first checkMapsAnomaly pass skip a path when the package parsed
     * from it is in this set.
     */
    private val allowMappedApkPackages = setOf(
        "com.google.android.webview",
        "com.android.webview",
        "com.google.android.trichromelibrary",
        "com.google.android.trichrome.library",
        "com.google.android.gms",
        "com.android.chrome"
    )

    /**
     * Points added per check that hits. The eight fixed weights sum to 500. Installed clone apps
     * add 15 each with no upper limit, so score is not clamped to maxScore.
     */
    private object DetectionWeights {
        const val UID_ANOMALY = 100
        const val PRIVATE_PATH_ANOMALY = 100
        const val REAL_PROCESS_IDENTITY = 80
        const val PACKAGE_NAME_ANOMALY = 60
        const val MAPS_ANOMALY = 50
        const val DEX_PATH_ANOMALY = 50
        const val FILE_DESCRIPTORS = 40
        const val ENVIRONMENT_ANOMALY = 20
        const val INSTALLED_CLONE_APP = 15
    }

    /**
     * Inclusive lower bounds. A score of 80 or more is CONFIRMED, 40 to 79 is SUSPECTED, 1 to 39
     * is LOW and 0 is NORMAL. For example, a UID anomaly alone (100) blocks, maps plus environment
     * (50 + 20 = 70) is only SUSPECTED, and six installed clone apps (6 × 15 = 90) block on their
     * own.
     */
    private object BlockThresholds {
        const val CONFIRMED_THRESHOLD = 80
        const val SUSPECTED_THRESHOLD = 40
    }

    /**
     * Builds a flat map of primitives, lists and maps so the Flutter side receives plain Dart
     * types. Note that hasCloneApp is true for any non-NORMAL level, while isInCloneEnvironment is
     * true only for CONFIRMED.
     */
    private fun reportToFlutter(result: MultiAppDetectionResult) {
        val channel = cloneAppEventChannel ?: return
        try {
            val payload = mutableMapOf(
                "hasCloneApp" to (result.riskLevel == RiskLevel.CONFIRMED || result.riskLevel == RiskLevel.SUSPECTED || result.riskLevel == RiskLevel.LOW),
                "isInCloneEnvironment" to (result.riskLevel == RiskLevel.CONFIRMED),
                "installedCloneApps" to result.installedCloneApps,
                "riskLevel" to result.riskLevel.name,
                "score" to result.score,
                "maxScore" to result.maxScore,
                "reasons" to result.reasons,
                "isBlocked" to result.isBlocked,
                "detectedIndicators" to result.detectedIndicators
            )
            // MethodChannel calls must run on the platform (main) thread, so the call is posted
            // rather than made from the detection worker. The success log on the next line
            // therefore runs before delivery and does not confirm it.
            mainHandler.post {
                channel.invokeMethod("onCloneAppDetected", payload)
            }
            Log.d("MultiAppCheck", "已通过通道上报检测结果到 Flutter")
        } catch (e: Exception) {
            Log.e("MultiAppCheck", "通道上报失败: ${e.message}")
        }
    }

    /**
     * Detection runs on a plain background thread because it reads several /proc files, uses
     * reflection and makes one package-manager query per candidate. onCreate returns without
     * waiting for it.
     */
    override fun onCreate() {
        super.onCreate()

        Log.d("MultiAppCheck", "========== MainApplication.onCreate 开始 ==========")
        Log.d("MultiAppCheck", "当前进程: ${Process.myPid()}")
        Log.d("MultiAppCheck", "当前UID: ${Process.myUid()}")

        // Must be registered before detection starts, so that currentActivityRef is filled on the
        // first resume and a CONFIRMED result found before any Activity exists is still shown once
        // one resumes.
        installBlockDialog()

        // 首次检测：确认则拦截，疑似则通过 Flutter 通道上报，正常则进行二次检测
        if (!checkStarted) {
            checkStarted = true
            Log.d("MultiAppCheck", "启动多开检测线程")
            Thread {
                // Any exception escaping evaluateMultiAppRisk is turned into a NORMAL result with
                // score 0. That result then takes the NORMAL branch below and schedules the
                // secondary check.
                val result = try {
                    evaluateMultiAppRisk()
                } catch (e: Exception) {
                    Log.e("MultiAppCheck", "检测异常: ${e.message}", e)
                    MultiAppDetectionResult(
                        riskLevel = RiskLevel.NORMAL,
                        isBlocked = false,
                        score = 0,
                        maxScore = 100,
                        reasons = listOf("检测异常: ${e.message}"),
                        installedCloneApps = emptyList(),
                        detectedIndicators = emptyMap()
                    )
                }
                // Stored before branching, so callers of getMultiAppDetectionResult see CONFIRMED
                // results too, even though those are never sent to Flutter.
                currentDetectionResult = result

                Log.d("MultiAppCheck", "检测结果: riskLevel=${result.riskLevel}, score=${result.score}, isBlocked=${result.isBlocked}")
                Log.d("MultiAppCheck", "检测原因: ${result.reasons}")
                Log.d("MultiAppCheck", "已安装分身App: ${result.installedCloneApps}")

                when (result.riskLevel) {
                    RiskLevel.CONFIRMED -> {
                        Log.e("MultiAppCheck", "确认为多开环境，拦截退出")
                        // The flag is set before posting. If no Activity is resumed yet, the post
                        // does nothing and onActivityResumed shows the dialog later instead.
                        shouldBlockMultiApp = true
                        mainHandler.post {
                            val act = currentActivityRef?.get()
                            if (act != null) {
                                showBlockDialog(act)
                            }
                        }
                    }
                    // LOW is reported in the same way as SUSPECTED. Neither level blocks, and
                    // neither triggers the secondary check.
                    RiskLevel.SUSPECTED, RiskLevel.LOW -> {
                        Log.w("MultiAppCheck", "疑似多开环境，通过通道上报")
                        reportToFlutter(result)
                    }
                    // Only a clean first pass leads to a second evaluation. SUSPECTED and LOW
                    // results are not re-checked.
                    RiskLevel.NORMAL -> {
                        Log.d("MultiAppCheck", "环境正常，进行二次检测增强")
                        performSecondaryDetection()
                    }
                }
            }.start()
        }
    }

    /**
     * The two-second delay lets the process finish starting (activities, plugins, mapped
     * libraries) before /proc and the class loader are inspected again. The delay is measured on
     * the main looper, and the evaluation itself runs on a new worker thread so the UI thread is
     * not blocked.
     */
    private fun performSecondaryDetection() {
        mainHandler.postDelayed({
            // Skips the second pass if blocking has already been decided in the meantime.
            if (shouldBlockMultiApp) return@postDelayed
            Thread {
                val result = try {
                    evaluateMultiAppRisk()
                } catch (e: Exception) {
                    Log.e("MultiAppCheck", "二次检测异常: ${e.message}", e)
                    // Unlike the first pass, a failure here keeps the earlier result instead of
                    // replacing it with a synthetic NORMAL.
                    null
                }
                if (result != null) {
                    currentDetectionResult = result
                    Log.d("MultiAppCheck", "二次检测结果: riskLevel=${result.riskLevel}, score=${result.score}")
                    when (result.riskLevel) {
                        RiskLevel.CONFIRMED -> {
                            Log.e("MultiAppCheck", "二次检测确认为多开环境，拦截退出")
                            shouldBlockMultiApp = true
                            mainHandler.post {
                                val act = currentActivityRef?.get()
                                if (act != null) {
                                    showBlockDialog(act)
                                }
                            }
                        }
                        RiskLevel.SUSPECTED, RiskLevel.LOW -> {
                            Log.w("MultiAppCheck", "二次检测疑似多开环境，通过通道上报")
                            reportToFlutter(result)
                        }
                        // A second clean result only overwrites currentDetectionResult. No third
                        // pass is scheduled, so at most two automatic evaluations run per process.
                        RiskLevel.NORMAL -> {
                            // 正常，不处理
                        }
                    }
                }
            }.start()
        }, 2000)
    }

    private fun installBlockDialog() {
        // Only onActivityResumed does any work. The other callbacks are empty stubs required by
        // the interface.
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                // Recorded before the block check, so the posted dialog runnable in onCreate can
                // find this Activity later even while blocking is still undecided.
                currentActivityRef = WeakReference(activity)
                if (!shouldBlockMultiApp) return
                showBlockDialog(activity)
            }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * tag only changes the log tag used when the dialog itself fails. Every path through this
     * method that passes the guard ends with the process being killed: either after the user taps
     * OK, or immediately if building or showing the dialog throws.
     */
    private fun showBlockDialog(activity: Activity, tag: String = "MultiAppCheck") {
        // The flag is set before the dialog is attempted and never reset. If showing fails, the
        // process is killed straight away, so a second attempt is never needed.
        if (!blockDialogShown.compareAndSet(false, true)) return

        // The dialog cannot be cancelled, so back or an outside tap cannot dismiss it; the only
        // way out is the OK button, which exits.
        try {
            AlertDialog.Builder(activity)
                .setTitle("Security notice")
                .setMessage("Cloned apps are not supported. Please use the original app.")
                .setCancelable(false)
                .setPositiveButton("OK") { _, _ ->
                    try {
                        // finishAffinity closes this task's whole activity stack. If it throws,
                        // only the current Activity is finished as a fallback, and killProcess
                        // runs in either case.
                        activity.finishAffinity()
                    } catch (e: Exception) {
                        try {
                            activity.finish()
                        } catch (e2: Exception) {
                        }
                    }
                    // killProcess is followed by System.exit as a second way to end the process,
                    // in case the first returns.
                    Process.killProcess(Process.myPid())
                    System.exit(1)
                }
                .show()
        } catch (e: Exception) {
            // Reached when the Activity can no longer host a window, for example when its token is
            // gone. Blocking then falls back to exiting without any message to the user.
            Log.e(tag, "弹框失败: ${e.message}")
            Process.killProcess(Process.myPid())
            System.exit(1)
        }
    }

    /**
     * Runs a full, fresh evaluation synchronously on the caller's thread, including package
     * lookups and /proc reads. It neither updates currentDetectionResult nor triggers blocking.
     * LOW counts as false here, and any exception also yields false.
     */
    fun isInMultiAppEnvironment(): Boolean {
        return try {
            val result = evaluateMultiAppRisk()
            result.riskLevel == RiskLevel.CONFIRMED || result.riskLevel == RiskLevel.SUSPECTED
        } catch (e: Exception) {
            Log.e("MultiAppCheck", "isMultiApp 检测异常: ${e.message}")
            false
        }
    }

    /**
     * Returns the cached outcome without running any check. It is null until the first background
     * evaluation completes, and it may later be replaced by the secondary result.
     */
    fun getMultiAppDetectionResult(): MultiAppDetectionResult? {
        return currentDetectionResult
    }

    /**
     * Runs every check in a fixed order and sums their weights. All checks run even after the
     * threshold is reached, so reasons and detectedIndicators always describe every probe. The
     * indicator map always holds the eight check keys with true or false, while installedCloneApps
     * is added only when at least one package is found.
     */
    private fun evaluateMultiAppRisk(): MultiAppDetectionResult {
        val detectedIndicators = mutableMapOf<String, Boolean>()
        var score = 0
        // A fixed figure reported to Flutter alongside score. It is not computed from
        // DetectionWeights.
        val maxScore = 550
        val reasons = mutableListOf<String>()

        // A failure of the package scan only removes its contribution; the remaining checks still
        // run.
        val installedClones = try { checkInstalledCloneApps() } catch (e: Exception) {
            Log.e("MultiAppCheck", "检测已安装分身App异常: ${e.message}")
            emptyList()
        }
        val installedClonesCount = installedClones.size
        if (installedClonesCount > 0) {
            // Scales with the count. For example, 3 installed apps give 45 points, which is
            // SUSPECTED with no other hit, and 6 give 90, which is CONFIRMED.
            val points = installedClonesCount * DetectionWeights.INSTALLED_CLONE_APP
            score += points
            // The reason lists at most the first three package names, followed by "..." when there
            // are more, while installedCloneApps in the result keeps the full list.
            reasons.add("已安装${installedClonesCount}个分身App: ${installedClones.take(3)}${if (installedClonesCount > 3) "..." else ""}")
            Log.d("MultiAppCheck", "已安装分身App检测: 命中${installedClonesCount}个，加分${points}")
            detectedIndicators["installedCloneApps"] = true
        }

        Log.d("MultiAppCheck", "========== 风险评估开始 ==========")

        val uidHit = checkUidAnomaly()
        detectedIndicators["uidAnomaly"] = uidHit
        if (uidHit) {
            score += DetectionWeights.UID_ANOMALY
            reasons.add("UID异常（多用户/工作资料）")
            Log.d("MultiAppCheck", "UID异常检测: 命中，加分${DetectionWeights.UID_ANOMALY}")
        }

        val privatePathHit = checkPrivatePathAnomaly()
        detectedIndicators["privatePathAnomaly"] = privatePathHit
        if (privatePathHit) {
            score += DetectionWeights.PRIVATE_PATH_ANOMALY
            reasons.add("私有路径异常（包含其他应用目录）")
            Log.d("MultiAppCheck", "私有路径异常检测: 命中，加分${DetectionWeights.PRIVATE_PATH_ANOMALY}")
        }

        val realProcessHit = checkRealProcessIdentity()
        detectedIndicators["realProcessIdentity"] = realProcessHit
        if (realProcessHit) {
            score += DetectionWeights.REAL_PROCESS_IDENTITY
            reasons.add("真实进程身份异常（父进程/进程名/堆栈）")
            Log.d("MultiAppCheck", "真实进程身份检测: 命中，加分${DetectionWeights.REAL_PROCESS_IDENTITY}")
        }

        val packageNameHit = checkPackageNameAnomaly()
        detectedIndicators["packageNameAnomaly"] = packageNameHit
        if (packageNameHit) {
            score += DetectionWeights.PACKAGE_NAME_ANOMALY
            reasons.add("包名被篡改")
            Log.d("MultiAppCheck", "包名检测: 命中，加分${DetectionWeights.PACKAGE_NAME_ANOMALY}")
        }

        val mapsHit = checkMapsAnomaly()
        detectedIndicators["mapsAnomaly"] = mapsHit
        if (mapsHit) {
            score += DetectionWeights.MAPS_ANOMALY
            reasons.add("maps中存在异常路径（多开应用/容器缓存）")
            Log.d("MultiAppCheck", "maps异常检测: 命中，加分${DetectionWeights.MAPS_ANOMALY}")
        }

        val dexPathHit = checkDexPathAnomaly()
        detectedIndicators["dexPathAnomaly"] = dexPathHit
        if (dexPathHit) {
            score += DetectionWeights.DEX_PATH_ANOMALY
            reasons.add("ClassLoader中检测到宿主/容器dex路径")
            Log.d("MultiAppCheck", "dex路径检测: 命中，加分${DetectionWeights.DEX_PATH_ANOMALY}")
        }

        val fdHit = checkFileDescriptors()
        detectedIndicators["fileDescriptors"] = fdHit
        if (fdHit) {
            score += DetectionWeights.FILE_DESCRIPTORS
            reasons.add("文件描述符中存在多开应用痕迹")
            Log.d("MultiAppCheck", "文件描述符检测: 命中，加分${DetectionWeights.FILE_DESCRIPTORS}")
        }

        val envHit = checkEnvironmentAnomaly()
        detectedIndicators["environmentAnomaly"] = envHit
        if (envHit) {
            score += DetectionWeights.ENVIRONMENT_ANOMALY
            reasons.add("运行环境异常（容器/cgroup）")
            Log.d("MultiAppCheck", "环境异常检测: 命中，加分${DetectionWeights.ENVIRONMENT_ANOMALY}")
        }

        // Checked from the highest threshold down, so the first bound that matches wins. Example:
        // a score of 40 fails the first test (40 < 80) and passes the second, giving SUSPECTED.
        val riskLevel = when {
            score >= BlockThresholds.CONFIRMED_THRESHOLD -> RiskLevel.CONFIRMED
            score >= BlockThresholds.SUSPECTED_THRESHOLD -> RiskLevel.SUSPECTED
            score > 0 -> RiskLevel.LOW
            else -> RiskLevel.NORMAL
        }

        // Only CONFIRMED sets isBlocked. The actual blocking is done by the callers in onCreate
        // and performSecondaryDetection, not here.
        val isBlocked = riskLevel == RiskLevel.CONFIRMED

        Log.d("MultiAppCheck", "========== 风险评估完成 ==========")
        Log.d("MultiAppCheck", "最终得分: $score/$maxScore")
        Log.d("MultiAppCheck", "风险等级: $riskLevel")
        Log.d("MultiAppCheck", "是否拦截: $isBlocked")
        Log.d("MultiAppCheck", "检测原因: $reasons")

        return MultiAppDetectionResult(
            riskLevel = riskLevel,
            isBlocked = isBlocked,
            score = score,
            maxScore = maxScore,
            reasons = reasons,
            installedCloneApps = installedClones,
            detectedIndicators = detectedIndicators
        )
    }

    private fun isMultiApp(): Boolean {
        val result = evaluateMultiAppRisk()
        return result.riskLevel == RiskLevel.CONFIRMED || result.riskLevel == RiskLevel.SUSPECTED
    }

    /**
     * Uses reflection on BaseDexClassLoader's private fields (pathList, then dexElements, then
     * each element's path or zip) to list the files this app's code was actually loaded from. Any
     * reflection failure, such as a renamed field, is logged and counts as no hit.
     */
    private fun checkDexPathAnomaly(): Boolean {
        try {
            val loader = classLoader ?: return false
            val base = Class.forName("dalvik.system.BaseDexClassLoader")
            // Class loaders that are not BaseDexClassLoader subclasses have no pathList to
            // inspect, so they are treated as clean.
            if (!base.isInstance(loader)) return false

            val pathListField = base.getDeclaredField("pathList")
            pathListField.isAccessible = true
            val pathList = pathListField.get(loader) ?: return false

            val dexElementsField = pathList.javaClass.getDeclaredField("dexElements")
            dexElementsField.isAccessible = true
            val dexElements = dexElementsField.get(pathList) as? Array<*> ?: return false

            val hits = ArrayList<String>()
            for (el in dexElements) {
                if (el == null) continue
                val path = try {
                    val f = el.javaClass.getDeclaredField("path")
                    f.isAccessible = true
                    f.get(el) as? File
                } catch (e: Exception) {
                    null
                }
                val zip = try {
                    val f = el.javaClass.getDeclaredField("zip")
                    f.isAccessible = true
                    f.get(el) as? File
                } catch (e: Exception) {
                    null
                }
                // Each element's path field is preferred and zip is used as a fallback. Elements
                // that expose neither are skipped.
                val file = path ?: zip ?: continue
                val absPath = file.absolutePath
                // Only files under /data are considered, and files whose path contains this app's
                // own id are always accepted.
                if (!absPath.contains("/data/")) continue
                if (absPath.contains("com.raltevik.crevalue")) continue

                val pkg = try {
                    // Extracts the package name from an installed-APK path, with or without the
                    // randomized "~~" directory. For example,
                    // "/data/app/~~abc/com.android.chrome-xyz/base.apk" yields
                    // "com.android.chrome", which the allow-list then skips. Paths that do not
                    // match give null and go on to the marker tests.
                    val match = Regex("/data/app/(?:~~[^/]+/)?([^/]+)-[^/]+/").find(absPath)
                    match?.groupValues?.getOrNull(1)
                } catch (e: Exception) {
                    null
                }
                if (!pkg.isNullOrBlank() && allowMappedApkPackages.contains(pkg)) continue

                // Container-style directory markers flag a path whether or not its package could
                // be parsed.
                val suspiciousContainer = absPath.contains("/platformcache/", ignoreCase = true) ||
                    absPath.contains("/app_sodler/", ignoreCase = true) ||
                    absPath.contains(".moc.", ignoreCase = true)

                // Matches host packages by their private data directory, their classic /data/app
                // directory, or the randomized /data/app/~~ layout, where the package is followed
                // by "-".
                val hitKnown = cloneRuntimePackageIndicators.any { ind ->
                    absPath.contains("/data/user/0/$ind/", ignoreCase = true) ||
                        absPath.contains("/data/data/$ind/", ignoreCase = true) ||
                        absPath.contains("/data/app/$ind-", ignoreCase = true) ||
                        (absPath.contains("/data/app/~~", ignoreCase = true) && absPath.contains("/$ind-", ignoreCase = true))
                }

                if (suspiciousContainer || hitKnown) {
                    hits.add(absPath)
                    // Stops after five hits. One hit is already enough for a true result, and the
                    // cap keeps the log line short.
                    if (hits.size >= 5) break
                }
            }

            if (hits.isNotEmpty()) {
                Log.d("MultiAppCheck", "ClassLoader dexPath 中发现宿主/容器痕迹(疑似分身): $hits")
                return true
            }
        } catch (e: Exception) {
            Log.e("MultiAppCheck", "dexPath 检测失败: ${e.message}")
        }
        return false
    }

    /**
     * Runs its probes in order and returns true on the first one that fires, so later probes are
     * skipped. Each stage has its own try block, so an unreadable file or API failure in one stage
     * still lets the following stages run.
     */
    private fun checkRealProcessIdentity(): Boolean {
        val myPid = Process.myPid()

        val processNameFromApi = try {
            // Application.getProcessName is only available from API 28. Below that, only the
            // ActivityManager lookup can supply a name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName() else null
        } catch (e: Exception) {
            null
        }

        val processNameFromAm = try {
            val am = getSystemService(ACTIVITY_SERVICE) as? ActivityManager
            val procList = am?.runningAppProcesses
            // runningAppProcesses may not list this process, in which case the name stays null.
            procList?.firstOrNull { it.pid == myPid }?.processName
        } catch (e: Exception) {
            null
        }

        val pluginProcessMarkers = listOf(
            ":platform.gameplugin",
        )

        try {
            if (!processNameFromApi.isNullOrBlank()) {
                Log.d("MultiAppCheck", "processName(api): $processNameFromApi")
            }
            if (!processNameFromAm.isNullOrBlank()) {
                Log.d("MultiAppCheck", "processName(am): $processNameFromAm")
            }
            // The API name is preferred. Names such as "com.raltevik.crevalue" or
            // "com.raltevik.crevalue:service" pass the prefix test, while any process name not
            // starting with the app's id is flagged.
            val name = processNameFromApi ?: processNameFromAm
            if (!name.isNullOrBlank() && !name.startsWith("com.raltevik.crevalue")) {
                Log.d("MultiAppCheck", "processName 不属于本包名前缀(com.raltevik.crevalue)，疑似分身/容器: $name")
                return true
            }
            // Both name sources are tested separately for the marker, so a marker seen by either
            // source is enough.
            if (!processNameFromApi.isNullOrBlank() && pluginProcessMarkers.any { processNameFromApi.contains(it, ignoreCase = true) }) {
                Log.d("MultiAppCheck", "processName 命中容器插件进程特征，检测到分身环境")
                return true
            }
            if (!processNameFromAm.isNullOrBlank() && pluginProcessMarkers.any { processNameFromAm.contains(it, ignoreCase = true) }) {
                Log.d("MultiAppCheck", "processName 命中容器插件进程特征，检测到分身环境")
                return true
            }
        } catch (e: Exception) {
            Log.e("MultiAppCheck", "processName 特征检测失败: ${e.message}")
        }

        try {
            val statusFile = File("/proc/self/status")
            if (statusFile.exists()) {
                val statusContent = statusFile.readText()

                try {
                    val nameLine = statusContent.lineSequence().firstOrNull { it.startsWith("Name:") }
                    // A status line looks like "Name:<tab>value", so splitting on whitespace puts
                    // the value at index 1. A missing line gives an empty name that matches
                    // nothing.
                    val name = nameLine?.split("\\s+".toRegex())?.getOrNull(1) ?: ""
                    Log.d("MultiAppCheck", "status Name: $name")

                    if (name.contains(":Plugin", ignoreCase = true) ||
                        name.contains("Plugin", ignoreCase = true) ||
                        name.contains("CoreService", ignoreCase = true) ||
                        name.contains("gameplugin", ignoreCase = true)) {
                        Log.d("MultiAppCheck", "status Name 命中插件化进程特征，检测到分身环境")
                        return true
                    }
                } catch (e: Exception) {
                    Log.e("MultiAppCheck", "解析 status Name 失败: ${e.message}")
                }

                try {
                    val ppidLine = statusContent.lineSequence().firstOrNull { it.startsWith("PPid:") }
                    // A missing or unparsable PPid becomes -1, and the parent check is then
                    // skipped entirely.
                    val ppid = ppidLine?.split("\\s+".toRegex())?.getOrNull(1)?.toIntOrNull() ?: -1
                    Log.d("MultiAppCheck", "PPid: $ppid")
                    if (ppid > 0) {
                        val parentCmdlineFile = File("/proc/$ppid/cmdline")
                        // cmdline separates arguments with NUL characters. Removing them joins the
                        // arguments without spaces, so the indicator check is a plain substring
                        // test over the whole command.
                        val parentCmdline = if (parentCmdlineFile.exists()) parentCmdlineFile.readText().trim().replace("\u0000", "") else ""
                        Log.d("MultiAppCheck", "parent cmdline: $parentCmdline")
                        if (parentCmdline.isNotEmpty()) {
                            val suspiciousParent = cloneRuntimePackageIndicators.any { ind -> parentCmdline.contains(ind) }
                            if (suspiciousParent) {
                                Log.d("MultiAppCheck", "父进程命中多开宿主特征，检测到分身环境")
                                return true
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("MultiAppCheck", "父进程检测失败: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e("MultiAppCheck", "父进程检测失败: ${e.message}")
        }

        try {
            // comm holds the kernel's short thread name, which may be a truncated process name, so
            // the host tests below use prefix matching.
            val commFile = File("/proc/$myPid/comm")
            val comm = if (commFile.exists()) commFile.readText().trim() else ""
            Log.d("MultiAppCheck", "comm: $comm")
            if (comm.isNotEmpty()) {
                if (comm.contains(":Plugin", ignoreCase = true) ||
                    comm.contains("Plugin", ignoreCase = true) ||
                    comm.contains("CoreService", ignoreCase = true)) {
                    Log.d("MultiAppCheck", "comm 命中插件化进程特征，检测到分身环境")
                    return true
                }
                val suspiciousProcPrefixes = setOf(
                    "com.polestar.",
                    "com.vmos.",
                    "com.x8zs.",
                    "com.excean.",
                    "com.excelliance.",
                    "com.ludashi."
                )
                // Combines the exact indicator prefixes with broader vendor prefixes, so any comm
                // beginning with one of those namespaces is flagged.
                val suspiciousComm = cloneRuntimePackageIndicators.any { ind -> comm.startsWith(ind) } ||
                    suspiciousProcPrefixes.any { comm.startsWith(it) }
                if (suspiciousComm) {
                    Log.d("MultiAppCheck", "comm 命中多开宿主进程前缀，检测到分身环境")
                    return true
                }
            }
        } catch (e: Exception) {
            Log.e("MultiAppCheck", "comm 读取失败: ${e.message}")
        }

        try {
            val cmdlineFile = File("/proc/$myPid/cmdline")
            val cmd = if (cmdlineFile.exists()) cmdlineFile.readText().trim().replace("\u0000", "") else ""
            Log.d("MultiAppCheck", "cmdline: $cmd")
            if (cmd.contains(":platform.gameplugin", ignoreCase = true) ||
                cmd.contains("gameplugin", ignoreCase = true)) {
                Log.d("MultiAppCheck", "cmdline 命中容器插件进程特征，检测到分身环境")
                return true
            }
        } catch (e: Exception) {
            Log.e("MultiAppCheck", "cmdline 读取失败: ${e.message}")
        }

        try {
            // Looks at the call stack of the thread running this check, so it only finds host
            // frames that are on that particular thread at that moment.
            val stackTrace = Thread.currentThread().stackTrace
            for (element in stackTrace) {
                val cn = element.className
                if (cn.startsWith("com.lody.virtual") ||
                    cn.startsWith("io.virtualapp") ||
                    cn.startsWith("io.va.exposed") ||
                    cn.startsWith("com.aspect.chaos") ||
                    cn.startsWith("com.by.chaos") ||
                    cn.startsWith("com.pengyou.cloneapp") ||
                    cn.startsWith("com.cmaster.cloner") ||
                    cn.startsWith("com.qihoo.magic") ||
                    cn.startsWith("com.morgoo.droidplugin") ||
                    cn.startsWith("com.droi.adocker") ||
                    cn.startsWith("com.daemon.game") ||
                    cn.startsWith("com.dual.dualgenius") ||
                    cn.startsWith("com.excean.") ||
                    cn.startsWith("com.excelliance.") ||
                    cn.startsWith("com.ludashi.") ||
                    cn.startsWith("com.lbe.parallel") ||
                    cn.startsWith("com.polestar.") ||
                    cn.startsWith("com.vmos.") ||
                    cn.startsWith("com.x8zs.")) {
                    Log.d("MultiAppCheck", "堆栈中发现多开框架: $cn")
                    return true
                }
            }
        } catch (e: Exception) {
            Log.e("MultiAppCheck", "堆栈检测失败: ${e.message}")
        }

        try {
            val classNames = listOf(
                "com.lody.virtual.client.core.VirtualCore",
                "com.lody.virtual.client.VClientImpl",
                "com.lody.virtual.client.stub.ShadowActivity",
                "com.lody.virtual.helper.utils.VirtualRuntime",
                "io.virtualapp.VApp",
                "io.va.exposed.App",
                "com.aspect.chaos.ChaosApplication",
                "com.aspect.chaos.ChaosCore",
                "com.aspect.chaos.ChaosEngine",
                "com.by.chaos.ChaosApplication",
                "com.pengyou.cloneapp.CloneApp",
                "com.pengyou.cloneapp.ChaosApplication",
                "com.cmaster.cloner.ClonerApplication",
                "com.cmaster.cloner.ClonerCore",
                "com.lbe.parallel.ParallelApplication",
                "com.lbe.parallel.base.ParallelBaseApplication",
                "com.ludashi.dualspace.DualSpaceApplication",
                "com.excelliance.dualaid.DualAidApplication",
                "com.excelliance.multiaccounts.MultiAccountsApplication",
                "com.excean.dualaid.DualAidApplication",
                "com.excean.dualaid.KXApplication",
                "com.excean.multiaid.MultiAidApplication",
                "com.polestar.domultiple.PolestarApp",
                "com.polestar.superclone.SuperCloneApp",
                "com.applisto.appcloner.ClonerApplication",
                "com.qihoo.magic.MagicApplication",
                "com.qihoo.magic.MagicCore",
                "com.qihoo.magic.plugin.TinkerDockerApplication",
                "com.qihoo.magic.plugin.PluginProcessManager",
                "com.qihoo.magic.DuokaiAppLaunchActivity",
                "com.qihoo.magic.sandbox.MagicSandbox",
                "com.droi.adocker.AdockerApplication",
                "com.daemon.game.DaemonApplication",
                "com.dual.dualgenius.DualGeniusApplication",
                "com.jiubang.commerce.gomultiple.GoMultipleApplication",
                "com.vmos.VmosApplication",
                "com.x8zs.X8Application",
                "com.morgoo.droidplugin.pm.PluginManager",
                "com.morgoo.droidplugin.hook.HookFactory",
                "com.morgoo.droidplugin.stub.ActivityProxy",
                "com.morgoo.droidplugin.core.PluginProcessManager"
            )
            // Class.forName resolves each name through this class's own loader. The first name
            // that loads returns true. ClassNotFoundException is the expected miss and is
            // swallowed, while other errors end this stage through the outer catch.
            for (className in classNames) {
                try {
                    Class.forName(className)
                    Log.d("MultiAppCheck", "发现多开框架类: $className")
                    return true
                } catch (e: ClassNotFoundException) {
                }
            }
        } catch (e: Exception) {
            Log.e("MultiAppCheck", "类检测失败: ${e.message}")
        }

        return false
    }

    /**
     * Compares the Context's reported package name with the hard-coded application id. Any
     * difference adds 60 points.
     */
    private fun checkPackageNameAnomaly(): Boolean {
        return try {
            packageName != "com.raltevik.crevalue"
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Flags storage outside the two standard primary-user data roots. For example, a files
     * directory under "/data/user/10/" fails both prefixes and returns true, which overlaps with
     * the UID check for secondary users.
     */
    private fun checkPrivatePathAnomaly(): Boolean {
        try {
            val filesDir = filesDir.absolutePath
            val cacheDir = cacheDir.absolutePath
            
            Log.d("MultiAppCheck", "检测路径: $filesDir")
            Log.d("MultiAppCheck", "缓存路径: $cacheDir")
            
            if (!filesDir.startsWith("/data/data/com.raltevik.crevalue/") && 
                !filesDir.startsWith("/data/user/0/com.raltevik.crevalue/")) {
                Log.d("MultiAppCheck", "路径不是标准格式，检测到分身环境")
                return true
            }
            
            // Matches dotted lowercase names starting with "com". For
            // "/data/user/0/com.raltevik.crevalue/files", the only match is the app's own id, so
            // nothing is flagged.
            val packagePattern = Regex("com(?:\\.[a-z0-9_]+)+")
            // The path is already known to start with a standard prefix at this point, so any
            // further package-like match means another app's id is embedded in the directory name.
            val matches = packagePattern.findAll(filesDir).map { it.value }.toList()
            val otherPackages = matches.filter { it != "com.raltevik.crevalue" }
            
            if (otherPackages.isNotEmpty()) {
                Log.d("MultiAppCheck", "路径中发现其他包名: $otherPackages")
                return true
            }
        } catch (e: Exception) {
            Log.e("MultiAppCheck", "路径检测异常: ${e.message}")
        }
        return false
    }

    /**
     * Scans /proc/self/maps in four independent passes, reopening the file each time, and returns
     * true on the first pass that finds anything. A failure in one pass is logged and the next
     * pass still runs. A missing maps file counts as clean.
     */
    private fun checkMapsAnomaly(): Boolean {
        val maps = File("/proc/self/maps")
        if (!maps.exists()) return false
        
        try {
            val hitPackages = LinkedHashSet<String>()
            maps.useLines { lines ->
                lines.forEach { line ->
                    if (!line.contains("/data/app/")) return@forEach
                    if (line.contains("com.raltevik.crevalue")) return@forEach
                    if (!(line.contains(".apk") || line.contains("/lib/"))) return@forEach

                    val pkg = try {
                        val match = Regex("/data/app/(?:~~[^/]+/)?([^/]+)-[^/]+/").find(line)
                        match?.groupValues?.getOrNull(1)
                    } catch (e: Exception) {
                        null
                    }

                    // Lines whose package cannot be parsed, or that belong to the allow-list, are
                    // ignored instead of flagged.
                    if (pkg.isNullOrBlank() || allowMappedApkPackages.contains(pkg)) return@forEach

                    val isSuspiciousOemInstaller = pkg.contains(".moc.") || pkg.contains("gameplugin")
                    // Prefix matching means package names that extend an indicator id are also
                    // caught.
                    val isKnownClone = cloneRuntimePackageIndicators.any { ind -> pkg.startsWith(ind) }
                    if (isSuspiciousOemInstaller || isKnownClone) {
                        hitPackages.add(pkg)
                    }
                }
            }
            if (hitPackages.isNotEmpty()) {
                Log.d("MultiAppCheck", "maps 中发现可疑宿主 APK 映射(疑似宿主/分身): $hitPackages")
                return true
            }
        } catch (e: Exception) {
            Log.e("MultiAppCheck", "maps APK 路径检测失败: ${e.message}")
        }

        try {
            // useLines is inline, so the return inside the lambda leaves checkMapsAnomaly directly
            // while use still closes the reader. Only the first five matching lines are collected,
            // for the log.
            maps.useLines { lines ->
                val hits = lines
                    .filter { line ->
                        line.contains("/data/user/", ignoreCase = false) &&
                            line.contains("/platformcache/", ignoreCase = false) &&
                            !line.contains("com.raltevik.crevalue", ignoreCase = false)
                    }
                    .take(5)
                    .toList()
                if (hits.isNotEmpty()) {
                    Log.d("MultiAppCheck", "maps 中发现可疑 platformcache 映射(疑似容器): $hits")
                    return true
                }
            }
        } catch (e: Exception) {
            Log.e("MultiAppCheck", "maps platformcache 路径检测失败: ${e.message}")
        }

        try {
            // The third pass flags mappings from the private data directory of any known host
            // package.
            maps.useLines { lines ->
                val hits = lines
                    .filter { line ->
                        (line.contains("/data/user/0/") || line.contains("/data/data/")) &&
                            !line.contains("com.raltevik.crevalue") &&
                            cloneRuntimePackageIndicators.any { ind ->
                                line.contains("/data/user/0/$ind/") || line.contains("/data/data/$ind/")
                            }
                    }
                    .take(5)
                    .toList()
                if (hits.isNotEmpty()) {
                    Log.d("MultiAppCheck", "maps 中发现多开宿主私有目录映射(疑似宿主/分身): $hits")
                    return true
                }
            }
        } catch (e: Exception) {
            Log.e("MultiAppCheck", "maps 宿主私有目录检测失败: ${e.message}")
        }
        
        try {
            // The final pass is the broadest. It flags any maps line containing an indicator
            // string anywhere, without the path-shape filters above and without logging, and read
            // errors here are silently treated as clean.
            BufferedReader(FileReader(maps)).use { reader ->
                var line: String? = null
                while (reader.readLine().also { line = it } != null) {
                    val currentLine = line ?: continue

                    for (indicator in cloneRuntimePackageIndicators) {
                        if (currentLine.contains(indicator)) {
                            return true
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Resolves each entry in /proc/self/fd through canonicalPath to the file it points to, and
     * flags the first target whose path contains a host package id. Entries that cannot be
     * resolved are skipped one by one, and an unreadable fd directory counts as clean.
     */
    private fun checkFileDescriptors(): Boolean {
        try {
            val fdDir = File("/proc/self/fd")
            if (fdDir.exists() && fdDir.isDirectory) {
                val files = fdDir.listFiles()
                files?.forEach { fd ->
                    try {
                        val realPath = fd.canonicalPath
                        for (indicator in cloneRuntimePackageIndicators) {
                            if (realPath.contains(indicator)) {
                                Log.d("MultiAppCheck", "文件描述符异常: fd=${fd.name} -> $realPath")
                                return true
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Android gives each user a block of 100000 UIDs, so dividing the UID by 100000 gives the user
     * id. For example, 1010123 / 100000 = 10, which is flagged, while 10123 gives 0 for the
     * primary user. The kernel's view in /proc/self/status is then checked the same way.
     */
    private fun checkUidAnomaly(): Boolean {
        try {
            val myUid = Process.myUid()
            val userId = myUid / 100000
            
            Log.d("MultiAppCheck", "UID检测 - myUid: $myUid, userId: $userId")
            
            if (userId != 0) {
                Log.d("MultiAppCheck", "UID异常: userId=$userId (应为0)")
                return true
            }
            
            try {
                val statusFile = File("/proc/self/status")
                Log.d("MultiAppCheck", "UID检测 - /proc/self/status exists: ${statusFile.exists()}")
                if (statusFile.exists()) {
                    val content = statusFile.readText()
                    Log.d("MultiAppCheck", "UID检测 - /proc/self/status 内容前200字符: ${content.take(200)}")
                    // The Uid line lists the real, effective, saved and filesystem UIDs. Index 1
                    // after splitting on whitespace is the real UID.
                    val uidLine = content.lines().find { it.startsWith("Uid:") }
                    Log.d("MultiAppCheck", "UID检测 - Uid行: $uidLine")
                    if (uidLine != null) {
                        val parts = uidLine.split("\\s+".toRegex())
                        Log.d("MultiAppCheck", "UID检测 - Uid分割: ${parts.joinToString()}")
                        if (parts.size >= 2) {
                            // An unparsable value falls back to 0, which maps to user 0 and so is
                            // not flagged.
                            val realUid = parts[1].toIntOrNull() ?: 0
                            val realUserId = realUid / 100000
                            Log.d("MultiAppCheck", "UID检测 - /proc/self/status realUid: $realUid, realUserId: $realUserId")
                            if (realUserId != 0) {
                                Log.e("MultiAppCheck", "!!! UID异常(proc): realUserId=$realUserId (应为0) !!!")
                                return true
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("MultiAppCheck", "读取/proc/self/status失败: ${e.message}", e)
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Looks for container-runtime path segments in this process's cgroup membership. Read errors
     * and a missing file both count as clean.
     */
    private fun checkEnvironmentAnomaly(): Boolean {
        try {
            val cgroup = File("/proc/self/cgroup")
            if (cgroup.exists()) {
                val content = cgroup.readText()
                if (content.contains("/lxc/") || content.contains("/docker/")) {
                    Log.d("MultiAppCheck", "cgroup 中发现容器特征: $content")
                    return true
                }
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Immutable snapshot of one evaluation. It is kept in currentDetectionResult and mirrored
     * field by field in the Flutter payload, where riskLevel is sent as the enum name.
     */
    data class MultiAppDetectionResult(
        val riskLevel: RiskLevel,
        val isBlocked: Boolean,
        val score: Int,
        val maxScore: Int,
        val reasons: List<String>,
        val installedCloneApps: List<String>,
        val detectedIndicators: Map<String, Boolean>
    )

    /**
     * Ordered from least to most severe. Levels are assigned only through the score thresholds in
     * evaluateMultiAppRisk.
     */
    enum class RiskLevel {
        NORMAL,
        LOW,
        SUSPECTED,
        CONFIRMED
    }

    /**
     * 检测手机上是否安装了常见分身App（返回具体 packageName 列表）
     */
    fun checkInstalledCloneApps(): List<String> {
        // This is a wider list than cloneRuntimePackageIndicators and is checked only for presence
        // on the device, not for any link to this process. The result keeps the candidate order.
        Log.d("CloneAppCheck", "========== checkInstalledCloneApps 开始 ==========")
        val foundPackages = mutableListOf<String>()
        val candidatePackages = listOf(
            "com.qihoo.magic",
            "com.qihoo360.mobilesafe",
            "com.qihoo360.mobilesafe.dual",
            "com.droi.adocker",
            "com.droi.adocker.pro",
            "com.daemon.game",
            "com.banshouren.fenshen",
            "com.banshouren.fenshen.x",
            "com.dual.dualgenius",
            "com.jiubang.commerce.gomultiple",
            "com.bly.dkplat",
            "com.excean.multiaid",
            "com.excean.dualaid",
            "com.exwechat.clone",
            "com.excelliance.dualaid",
            "com.excelliance.multiaccounts",
            "com.ludashi.dualspace",
            "com.ludashi.superboost.dualspace",
            "com.by.chaos",
            "com.aspect.chaos",
            "com.lbe.parallel",
            "com.lbe.parallel.intl",
            "com.lbe.parallel.intl.arm64",
            "com.parallel.space",
            "com.parallel.space.lite",
            "com.pengyou.cloneapp",
            "com.cloneapp.parallel",
            "com.cloneapp.parallelspace.dualspace",
            "com.cmaster.cloner",
            "com.lody.virtual",
            "io.virtualapp",
            "io.va.exposed",
            "com.polestar.domultiple",
            "com.polestar.super.clone",
            "com.polestar.superclone",
            "com.superclone.app",
            "com.jiubang.commerce.bugle",
            "com.winterfell.multiparallel",
            "com.applisto.appcloner",
            "com.applisto.appcloner.premium",
            "com.applisto.app.cloner.huawei",
            "com.trigtech.privateme",
            "com.trendmicro.tmas",
            "com.directworks.dualappspro",
            "com.vmos",
            "com.vmos.pro",
            "com.vphonegaga",
            "com.vphonegaga.titan",
            "com.x8zs",
            "com.x8zs.sandbox",
            "com.oasisfeng.island",
            "com.jumobile.multiapp",
            "com.in.parallel",
            "com.nox.mopen.app",
            "com.netease.mumu",
            "info.cloneapp.mochat.in.goast",
            "com.dual.space.parallel.app.clone.multiple",
            "com.duoapps.ab",
            "com.duopeak.parallel",
            "com.whatsclone.parallelspace",
            "com.newparallel.winziclone",
            "com.xunijun.app.gp",
            "com.kangle.cloner",
            "com.cpkhuang.cloner",
            "com.miui.securitycore",
            "com.coloros.oppoclone",
            "com.vivo.appclone",
            "com.vivo.doubleinstance",
            "com.huawei.android.twinapp",
            "com.samsung.android.app.dualspace",
            "com.oneplus.security",
            "com.realme.appclone",
            "com.flyme.dualspace",
            "com.smartisan.dualspace",
            "com.mokee.dualspace",
            "com.matrixclone.app",
            "com.matrix.clone"
        )

        for (pkg in candidatePackages) {
            try {
                // On Android 11 and later, packages hidden by package-visibility rules also raise
                // NameNotFoundException, so they are counted as not installed.
                val pm = packageManager
                pm.getPackageInfo(pkg, 0)
                Log.d("CloneAppCheck", "检测到分身应用: $pkg")
                foundPackages.add(pkg)
            } catch (e: PackageManager.NameNotFoundException) {
                // 未安装，忽略
            } catch (e: Exception) {
                // Errors other than not-found are logged and the package is left out, so one
                // failing lookup does not stop the rest of the scan.
                Log.w("CloneAppCheck", "检测包 $pkg 时异常: ${e.message}")
            }
        }
        Log.d("CloneAppCheck", "检测完成，共检测到 ${foundPackages.size} 个分身应用: $foundPackages")
        return foundPackages
    }
}
