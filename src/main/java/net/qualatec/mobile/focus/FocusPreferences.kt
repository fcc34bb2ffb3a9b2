/*
 * Stores and evaluates the settings of an app-blocking focus feature in one private
 * SharedPreferences file, with two volatile in-memory caches for the selected package set and the
 * raw snapshot JSON. Callers write either a whole JSON snapshot or a package set. Both paths drop
 * excluded and transient packages and store the list twice, as a JSON string and as a string set.
 * Reads of the set try memory, then the JSON key, then the string set, then the snapshot's array.
 * isBlockedPackage applies the same filters to the stored set, and reconcileEnforcement turns the
 * snapshot, the override expiry and task progress into a state string, which it also records.
 */
package net.qualatec.mobile.focus

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import org.json.JSONArray
import org.json.JSONObject

object FocusPreferences {
    private const val PREFS_NAME = "qualatec_focus_prefs"
    private const val KEY_SNAPSHOT = "focus_snapshot"
    private const val KEY_SELECTED_PACKAGES = "selected_packages"
    private const val KEY_SELECTED_PACKAGES_JSON = "selected_packages_json"
    private const val KEY_LAST_RECONCILED_STATE = "last_reconciled_state"
    private const val KEY_EMERGENCY_OVERRIDE_UNTIL = "emergency_override_until"
    private const val KEY_PENDING_CONTINUE_ACTION = "pending_continue_action"

    /** In-memory cache, checked before the stored preferences */
    @Volatile private var memorySelectedPackages: Set<String>? = null
    /**
     * clearRestrictions sets the package cache to an empty set, not null, and getSelectedPackages
     * treats an empty cache as a miss, so reads fall through to storage. The snapshot cache is set
     * to null there, so the next getSnapshot reads the now-removed key and returns null.
     */
    @Volatile private var memorySnapshotJson: String? = null

    /** System packages that must NEVER be blocked */
    val SYSTEM_EXCLUDED_PACKAGES = setOf(
        "net.qualatec.mobile",
        "com.android.settings",
        "com.google.android.packageinstaller",
        "com.android.packageinstaller",
        "com.google.android.dialer",
        "com.android.dialer",
        "com.samsung.android.dialer",
        "com.android.phone",
        "com.android.server.telecom",
        "com.transsion.xoslauncher",
        "com.transsion.hilauncher",
        "com.android.launcher3",
        "com.google.android.apps.nexuslauncher",
        "com.sec.android.app.launcher",
        "com.miui.home",
        "com.oppo.launcher",
        "com.bbk.launcher2",
        "com.huawei.android.launcher",
    )

    /** Android framework/system packages that can appear as foreground but are never blocked */
    val TRANSIENT_SYSTEM_PACKAGES = setOf(
        "com.android.systemui",
        "android",
        "com.google.android.permissioncontroller",
        "com.android.permissioncontroller",
        "com.android.shell",
    )

    /**
     * The flag stays set until consumePendingContinueAction reads it.
     */
    fun setPendingContinueAction(context: Context, pending: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_PENDING_CONTINUE_ACTION, pending).apply()
    }

    /**
     * Read-and-clear: after one set, the first call returns true and later calls return false
     * until the flag is set again. The clear uses apply, but the shared preferences instance sees
     * the new value at once.
     */
    fun consumePendingContinueAction(context: Context): Boolean {
        val prefs = getPrefs(context)
        val pending = prefs.getBoolean(KEY_PENDING_CONTINUE_ACTION, false)
        if (pending) {
            prefs.edit().putBoolean(KEY_PENDING_CONTINUE_ACTION, false).apply()
        }
        return pending
    }

    fun isTransientPackage(packageName: String?): Boolean {
        // Null or blank counts as transient, so isBlockedPackage never blocks it.
        if (packageName.isNullOrBlank()) return true
        if (TRANSIENT_SYSTEM_PACKAGES.contains(packageName)) return true

        // Plain substring tests on the lowercased name, so a match can occur anywhere in the name,
        // for example "com.example.keyboard.pro".
        val pkg = packageName.lowercase()
        return pkg.contains("inputmethod") || pkg.contains("keyboard") || pkg.contains(".ime")
    }

    /**
     * Checks if a package is a launcher, either by its name pattern
     * or by being able to handle the HOME intent.
     */
    fun isLauncherPackage(context: Context, packageName: String): Boolean {
        // Returns false for blank, but isExcludedPackage has already treated blank names as
        // excluded before calling here.
        if (packageName.isBlank()) return false

        // 1. Check known OEM package names and patterns
        val pkg = packageName.lowercase()
        // Name checks run first so most launchers avoid a PackageManager query, e.g.
        // "com.android.launcher3" matches "launcher" and "com.example.home" matches the ".home"
        // suffix.
        val isPatternMatch = pkg.contains("launcher") || 
                             pkg.contains("quickstep") || 
                             pkg.contains("trebuchet") ||
                             pkg == "com.miui.home" ||
                             pkg.endsWith(".home")
        
        if (isPatternMatch) return true

        // 2. Check the default home activity and all other home activities
        return try {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            // Resolves the current default HOME activity; a match returns true without listing the
            // other candidates.
            val resolveInfo = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (resolveInfo?.activityInfo?.packageName == packageName) return true

            // Otherwise any installed activity that can handle HOME makes the package count as a
            // launcher.
            context.packageManager.queryIntentActivities(intent, 0).any { 
                it.activityInfo?.packageName == packageName 
            }
        } catch (_: Exception) {
            // Any PackageManager failure means the package is not treated as a launcher.
            false
        }
    }

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The snapshot string is cached and stored verbatim, including any excluded entries. Only the
     * extracted package keys are filtered, and the snapshot's own array is not rewritten here.
     */
    fun saveSnapshot(context: Context, snapshotJson: String) {
        memorySnapshotJson = snapshotJson
        val editor = getPrefs(context).edit().putString(KEY_SNAPSHOT, snapshotJson)
        
        // ALSO: automatically extract and save selected packages if present in the snapshot
        try {
            val json = JSONObject(snapshotJson)
            // A missing or empty selectedPackages array leaves the previously stored package keys
            // untouched.
            if (json.has("selectedPackages")) {
                val pkgs = json.optJSONArray("selectedPackages")
                if (pkgs != null && pkgs.length() > 0) {
                    val set = mutableSetOf<String>()
                    for (i in 0 until pkgs.length()) {
                        val p = pkgs.optString(i)?.trim()
                        // Same filters as saveSelectedPackages, so both write paths store
                        // comparable sets.
                        if (!p.isNullOrBlank() && !isExcludedPackage(context, p) && !isTransientPackage(p)) {
                            set.add(p)
                        }
                    }
                    // If every entry is filtered out, the old package keys and cache stay as they
                    // were.
                    if (set.isNotEmpty()) {
                        memorySelectedPackages = set.toSet()
                        val jsonArray = JSONArray()
                        set.forEach { jsonArray.put(it) }
                        editor.putString(KEY_SELECTED_PACKAGES_JSON, jsonArray.toString())
                        editor.putStringSet(KEY_SELECTED_PACKAGES, set.toHashSet())
                    }
                }
            }
        } catch (_: Exception) {}

        // USE COMMIT: Ensure the snapshot is written to disk synchronously
        editor.commit()
    }

    fun getSnapshot(context: Context): JSONObject? {
        // A cached string that fails to parse is kept in the cache, so each call re-parses it and
        // returns null.
        val jsonStr = memorySnapshotJson ?: getPrefs(context).getString(KEY_SNAPSHOT, null) ?: return null
        memorySnapshotJson = jsonStr
        return try {
            JSONObject(jsonStr)
        } catch (_: Exception) {
            null
        }
    }

    fun saveSelectedPackages(context: Context, packages: Set<String>) {
        // Entries are trimmed before filtering, so " com.a " and "com.a" collapse to one entry.
        val cleanPkgs = packages.map { it.trim() }.filter { 
            it.isNotEmpty() && !isExcludedPackage(context, it) && !isTransientPackage(it) 
        }.toSet()
        
        // An empty input is stored as empty. getSelectedPackages then misses the empty cache,
        // finds "[]", an empty string set and the emptied snapshot array, and returns emptySet.
        memorySelectedPackages = cleanPkgs
        
        val jsonArray = JSONArray()
        cleanPkgs.forEach(jsonArray::put)
        
        // All keys go through one editor and one synchronous commit, so the JSON list, the string
        // set and the snapshot are written together.
        val prefs = getPrefs(context)
        // USE COMMIT: Ensure the selected apps list is written to disk synchronously.
        val editor = prefs.edit()
            .remove(KEY_SELECTED_PACKAGES)
            .putString(KEY_SELECTED_PACKAGES_JSON, jsonArray.toString())
            .putStringSet(KEY_SELECTED_PACKAGES, cleanPkgs.toHashSet())

        // Rewrites the snapshot's selectedPackages with the filtered array, so the snapshot
        // fallback in getSelectedPackages agrees with the other keys. An unparsable snapshot is
        // left as is.
        val snapshotStr = memorySnapshotJson ?: prefs.getString(KEY_SNAPSHOT, null)
        if (!snapshotStr.isNullOrBlank()) {
            try {
                val json = JSONObject(snapshotStr)
                json.put("selectedPackages", jsonArray)
                val updatedSnapshot = json.toString()
                memorySnapshotJson = updatedSnapshot
                editor.putString(KEY_SNAPSHOT, updatedSnapshot)
            } catch (_: Exception) {}
        }
        
        editor.commit()
    }

    fun getSelectedPackages(context: Context): Set<String> {
        // 1. Try high-priority memory cache
        memorySelectedPackages?.let { cache ->
            if (cache.isNotEmpty()) return cache
        }

        // Stored values are not re-filtered on read, because both write paths filter before
        // storing.
        val prefs = getPrefs(context)

        // 2. Try JSON-based storage first
        val jsonStr = prefs.getString(KEY_SELECTED_PACKAGES_JSON, null)
        if (!jsonStr.isNullOrBlank()) {
            try {
                val jsonArray = JSONArray(jsonStr)
                val jsonSet = mutableSetOf<String>()
                for (i in 0 until jsonArray.length()) {
                    val p = jsonArray.optString(i)?.trim()
                    if (!p.isNullOrBlank()) jsonSet.add(p)
                }
                // A JSON list with no usable entries falls through to the string set rather than
                // returning empty.
                if (jsonSet.isNotEmpty()) {
                    memorySelectedPackages = jsonSet
                    return jsonSet
                }
            } catch (_: Exception) {}
        }

        // 3. Fallback to StringSet
        val stringSet = prefs.getStringSet(KEY_SELECTED_PACKAGES, null)
        if (!stringSet.isNullOrEmpty()) {
            // Copies into a new set so the cache does not share the instance held by
            // SharedPreferences.
            val copy = stringSet.toHashSet()
            memorySelectedPackages = copy
            return copy
        }

        // 4. Secondary fallback: parse from the main snapshot
        val snapshot = getSnapshot(context)
        val snapshotArray = snapshot?.optJSONArray("selectedPackages")
        if (snapshotArray != null && snapshotArray.length() > 0) {
            val fallbackSet = mutableSetOf<String>()
            for (i in 0 until snapshotArray.length()) {
                val pkg = snapshotArray.optString(i)?.trim()
                if (!pkg.isNullOrBlank()) fallbackSet.add(pkg)
            }
            if (fallbackSet.isNotEmpty()) {
                memorySelectedPackages = fallbackSet
                return fallbackSet
            }
        }

        return emptySet()
    }

    /**
     * Takes an absolute epoch-millisecond expiry, not a duration.
     */
    fun grantEmergencyOverride(context: Context, expiryEpochMs: Long) {
        // USE COMMIT: Ensure the override is written to disk synchronously
        getPrefs(context).edit().putLong(KEY_EMERGENCY_OVERRIDE_UNTIL, expiryEpochMs).commit()
    }

    fun isEmergencyOverrideActive(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
        val expiry = getPrefs(context).getLong(KEY_EMERGENCY_OVERRIDE_UNTIL, 0L)
        // The default of 0 means no override. The comparison is strict, so with expiry 5000 the
        // override is active at now 4999 and inactive at 5000.
        return expiry > nowMs
    }

    /**
     * Resets both caches before the commit, and records the DISABLED state in the same write.
     */
    fun clearRestrictions(context: Context) {
        memorySnapshotJson = null
        memorySelectedPackages = emptySet()
        // USE COMMIT: Ensure the block list is wiped synchronously
        getPrefs(context).edit()
            .remove(KEY_SNAPSHOT)
            .remove(KEY_SELECTED_PACKAGES)
            .remove(KEY_SELECTED_PACKAGES_JSON)
            .remove(KEY_EMERGENCY_OVERRIDE_UNTIL)
            .putString(KEY_LAST_RECONCILED_STATE, "DISABLED")
            .commit()
    }

    /**
     * Cheap checks run before the launcher test, which may query PackageManager.
     * context.packageName is the running app's own package.
     */
    fun isExcludedPackage(context: Context, packageName: String): Boolean {
        if (packageName.isBlank()) return true
        if (packageName == context.packageName) return true
        if (packageName in SYSTEM_EXCLUDED_PACKAGES) return true
        if (isLauncherPackage(context, packageName)) return true
        return false
    }

    /**
     * Transient or excluded packages are never reported as blocked, even if they appear in the
     * stored set.
     */
    fun isBlockedPackage(context: Context, packageName: String): Boolean {
        if (isTransientPackage(packageName)) return false
        if (isExcludedPackage(context, packageName)) return false
        return getSelectedPackages(context).contains(packageName)
    }

    fun isPackageBlocked(context: Context, packageName: String): Boolean =
        isBlockedPackage(context, packageName)

    // —— Rule-engine reconciliation ————————————————————————

    fun reconcileEnforcement(context: Context, nowMs: Long = System.currentTimeMillis()): String {
        // With no parsable snapshot it returns DISABLED without recording a state. The checks
        // below run in a fixed order, so the first match wins.
        val snap = getSnapshot(context) ?: return "DISABLED"

        if (!snap.optBoolean("isEnabled", false)) {
            getPrefs(context).edit().putString(KEY_LAST_RECONCILED_STATE, "DISABLED").apply()
            return "DISABLED"
        }

        val selected = getSelectedPackages(context)
        if (selected.isEmpty()) {
            // Enforcement needs at least one selected package, so it is checked before override
            // and progress.
            getPrefs(context).edit().putString(KEY_LAST_RECONCILED_STATE, "SETUP_REQUIRED").apply()
            return "SETUP_REQUIRED"
        }

        // An active override wins over the day window and task progress, but only once the
        // snapshot is enabled and packages are chosen.
        if (isEmergencyOverrideActive(context, nowMs)) {
            getPrefs(context).edit().putString(KEY_LAST_RECONCILED_STATE, "OVERRIDE_UNLOCKED").apply()
            return "OVERRIDE_UNLOCKED"
        }

        val dayStartMs = snap.optLong("dayStartMs", 0L)
        val dayEndMs = snap.optLong("dayEndMs", Long.MAX_VALUE)
        // The window applies only when dayStartMs is positive, and a missing dayEndMs means no
        // upper bound. With start 1000, end 2000 and now 2500, the result is ACTIVE_LOCKED even if
        // tasks are done.
        if (dayStartMs > 0 && (nowMs < dayStartMs || nowMs > dayEndMs)) {
            getPrefs(context).edit().putString(KEY_LAST_RECONCILED_STATE, "ACTIVE_LOCKED").apply()
            return "ACTIVE_LOCKED"
        }

        // A completed flag unlocks without looking at task progress.
        if (snap.optBoolean("isCompleted", false)) {
            getPrefs(context).edit().putString(KEY_LAST_RECONCILED_STATE, "ACTIVE_UNLOCKED").apply()
            return "ACTIVE_UNLOCKED"
        }

        if (snap.optBoolean("isProvisional", false)) {
            getPrefs(context).edit().putString(KEY_LAST_RECONCILED_STATE, "PROVISIONAL_UNLOCKED").apply()
            return "PROVISIONAL_UNLOCKED"
        }

        val watchTime = snap.optInt("watchTimeSeconds", 0)
        // A missing target defaults to 1800 seconds, so the watch task counts unless the snapshot
        // sets it to 0 or less.
        val targetWatchTime = snap.optInt("targetWatchTimeSeconds", 1800)
        val assignmentRequired = snap.optBoolean("assignmentRequired", false)
        val assignmentComplete = snap.optBoolean("assignmentComplete", false)
        val quizRequired = snap.optBoolean("quizRequired", false)
        val quizComplete = snap.optBoolean("quizComplete", false)
        val combination = snap.optString("combination", "ALL")

        var activeTaskCount = 0
        if (targetWatchTime > 0) activeTaskCount++
        if (assignmentRequired) activeTaskCount++
        if (quizRequired) activeTaskCount++

        if (activeTaskCount == 0) {
            // With no active task there is nothing that could unlock, so setup is reported
            // instead.
            getPrefs(context).edit().putString(KEY_LAST_RECONCILED_STATE, "SETUP_REQUIRED").apply()
            return "SETUP_REQUIRED"
        }

        val watchPassed = targetWatchTime <= 0 || watchTime >= targetWatchTime
        val assignmentPassed = !assignmentRequired || assignmentComplete
        val quizPassed = !quizRequired || quizComplete

        // Any value other than "ANY" uses all-tasks logic. With target 1800, watch 600 and a
        // required, completed quiz, "ANY" unlocks through the quiz, while "ALL" stays locked on
        // watch time.
        val allPassed = if (combination == "ANY") {
            (targetWatchTime > 0 && watchPassed) || (assignmentRequired && assignmentComplete) || (quizRequired && quizComplete)
        } else {
            watchPassed && assignmentPassed && quizPassed
        }

        if (allPassed) {
            getPrefs(context).edit().putString(KEY_LAST_RECONCILED_STATE, "ACTIVE_UNLOCKED").apply()
            return "ACTIVE_UNLOCKED"
        }

        // Reached when tasks are active but the chosen combination is not yet satisfied.
        getPrefs(context).edit().putString(KEY_LAST_RECONCILED_STATE, "ACTIVE_LOCKED").apply()
        return "ACTIVE_LOCKED"
    }
}
