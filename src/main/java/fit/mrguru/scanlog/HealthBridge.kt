/*
 * Bridges the web app to native Android features through a Capacitor plugin. Each @PluginMethod
 * settles one PluginCall, either directly or later from an asynchronous callback. Blocking HTTP
 * and Health Connect work runs on an IO coroutine scope, while intents, activity results, the
 * torch and Bluetooth scan start are posted to the UI thread. Mutable fields tie related calls
 * together: the Bluetooth fields link scaleStart, scaleConnect, the GATT callback and
 * scaleDisconnect, and lightListener links lightStart to lightStop. speechRec links startSpeech to
 * stopSpeech, and the "scanlog" SharedPreferences carry the live-update and soft-render flags
 * across launches. Continuous data such as light, scale readings and scan results reaches the web
 * side as plugin events rather than call results.
 */
package fit.mrguru.scanlog

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayDeque
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import fit.mrguru.scanlog.httpGet as httpGetUrls

// Capacitor plugin: Health Connect, Google sign-in with Firebase cloud sync, the native
// barcode scanner, a BLE scale, the light sensor, the torch, speech input and a dashboard
// notification.

@CapacitorPlugin(name = "HealthBridge")
class HealthBridge : Plugin() {
    /**
     * Address of the scale the web side last asked to connect. scaleConnect sets it,
     * scaleDisconnect clears it, and the disconnect handler uses it to reconnect.
     */
    private var btAddr: String? = null
    /**
     * One GATT callback, created on the first scaleConnect and reused for every later connection,
     * including automatic reconnects.
     */
    private var btCb: BluetoothGattCallback? = null
    /**
     * The current GATT connection. It is replaced on every connect or reconnect, and scaleConnect
     * closes the previous one before opening a new one.
     */
    private var btGatt: BluetoothGatt? = null
    /**
     * True from scaleConnect until scaleDisconnect. While it is true, a disconnected event starts
     * a new connectGatt to btAddr.
     */
    private var btKeep = false
    /**
     * The running scan's callback, kept because stopScan needs that exact object. It is null when
     * no scan is active.
     */
    private var btScanCb: ScanCallback? = null
    private var btScanner: BluetoothLeScanner? = null
    /**
     * Recognizer from the latest startSpeech. It is destroyed before a replacement is created, so
     * only one recognizer exists at a time.
     */
    private var speechRec: SpeechRecognizer? = null
    /**
     * Background scope for blocking HTTP and Health Connect calls. This class never cancels it, so
     * each launched coroutine must resolve or reject its own call.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    // Health Connect permissions asked for. The weight and exercise reads are optional;
    // the rest make up requiredPerms.
    val healthPerms: Set<String> = setOf(
        HealthPermission.getReadPermission(WeightRecord::class),
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class),
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getWritePermission(NutritionRecord::class)
    )
    /**
     * Of the seven permissions in healthPerms, removing the weight and exercise reads leaves five.
     * requestHealthPermissions reports success only when all five are granted, whatever happens to
     * the two optional reads.
     */
    val requiredPerms: Set<String> = healthPerms
        .minus(HealthPermission.getReadPermission(WeightRecord::class))
        .minus(HealthPermission.getReadPermission(ExerciseSessionRecord::class))

    /**
     * OAuth client ID passed to requestIdToken in googleClient. The ID token that
     * googleSignInResult hands to Firebase is issued for this client.
     */
    private val webClientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
    // descriptors still waiting to be written; GATT allows one write at a time
    private val cccdQueue = ArrayDeque<BluetoothGattDescriptor>()
    /**
     * Channel ID used both when creating the channel and when building each dashboard
     * notification.
     */
    private val dashChannelId = "scanlog_dashboard"
    /**
     * Fixed notification ID, so every update replaces the same dashboard notification and
     * cancelDashboardNotification removes it.
     */
    private val dashNotifId = 4201

    // public, so that SpeechRecognitionListener can emit speechReady
    public override fun notifyListeners(eventName: String, data: JSObject) = super.notifyListeners(eventName, data)

    /**
     * Returns null unless the SDK status is SDK_AVAILABLE. Callers then reject with
     * health_connect_unavailable instead of calling getOrCreate on a device that cannot serve it.
     */
    private fun client(): HealthConnectClient? =
        if (HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE)
            HealthConnectClient.getOrCreate(context) else null

    // Tries each URL in turn and returns the first successful body; otherwise throws
    // with the collected per-host errors.
    fun httpGetFirst(urls: List<String>): String {
        // Gathers one "host: message; " entry per failed URL. The thrown exception keeps only the
        // first 200 characters of it.
        val errs = StringBuilder()
        // Each URL has its own try, so any failure moves on to the next one, and the first 2xx
        // body returns at once. An empty list skips the loop and throws with an empty message.
        for (u in urls) try {
            val c = (URL(u).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 30000
                setRequestProperty("Cache-Control", "no-cache")
            }
            // A non-2xx status becomes an exception so it is recorded and the next URL is tried,
            // the same as a timeout or connection error.
            if (c.responseCode !in 200..299) throw Exception("HTTP ${c.responseCode}")
            return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: Exception) {
            // Only the host is recorded, not the full URL, so long query strings such as nocache
            // do not use up the 200-character summary.
            errs.append(URL(u).host).append(": ").append(e.message ?: e.javaClass.simpleName).append("; ")
        }
        throw Exception(errs.toString().take(200))
    }

    /**
     * Download the live web app into a local folder, next to the bundled assets, and
     * switch the WebView to serve it from there. The GitHub copy is the fallback source.
     */
    @PluginMethod
    fun applyUpdate(call: PluginCall) {
        // The whole update runs on the IO scope because both downloads and file writes block.
        scope.launch {
            try {
                // One timestamp is appended as a nocache query to both URLs, so every attempt asks
                // for a fresh copy instead of a cached one.
                val ts = System.currentTimeMillis()
                val html = httpGetFirst(listOf(
                    "https://scanlog.example/app/index.html?nocache=$ts",
                    "https://raw.githubusercontent.com/example-owner/scanlog/main/app/index.html?nocache=$ts"))
                // Both conditions must pass: the page has to contain the APP_BUILD marker and be
                // at least 300000 characters long. This rejects an error page or short body before
                // any file is written.
                if (!html.contains("APP_BUILD") || html.length < 300000)
                    throw Exception("downloaded page does not look like the app")
                // Files go to filesDir/live, created on first use. Later updates overwrite the
                // same file names in place.
                val dir = File(context.filesDir, "live")
                dir.mkdirs()
                // copy the bundled assets next to the downloaded page
                for (f in listOf("icon-192.png", "icon-512.png", "manifest.webmanifest", "catalog_base.json")) {
                    // Each bundled asset is copied from assets/public on its own. A missing or
                    // failing asset is skipped silently, and the update still proceeds.
                    try { context.assets.open("public/$f").use { inp ->
                        File(dir, f).outputStream().use { inp.copyTo(it) } } } catch (_: Exception) { }
                }
                // The page is written after the assets, so by the time index.html exists, its
                // icons, manifest and catalog already sit beside it.
                File(dir, "index.html").writeText(html, Charsets.UTF_8)
                // livePath records the folder, and liveBoot is set to true. bootOk is what clears
                // liveBoot again once a boot from this folder reports in.
                prefs().edit().putString("livePath", dir.absolutePath).putBoolean("liveBoot", true).apply()
                // The call resolves before the WebView switch is posted, so the web side gets its
                // answer before the base path changes.
                call.resolve(JSObject().put("ok", true))
                activity.runOnUiThread {
                    // setServerBasePath is posted to the UI thread because it reconfigures the
                    // WebView.
                    bridge.setServerBasePath(dir.absolutePath)
                }
            } catch (e: Exception) {
                call.reject(e.message ?: "update failed")
            }
        }
    }

    /**
     * Fetch the live version.json and return its published `build`, from the main site
     * with the GitHub copy as fallback, same as applyUpdate.
     */
    @PluginMethod
    fun fetchVersion(call: PluginCall) {
        scope.launch {
            try {
                // Same nocache scheme as applyUpdate: one timestamp shared by the main URL and the
                // fallback copy.
                val ts = System.currentTimeMillis()
                val urls = listOf(
                    "https://scanlog.example/app/version.json?nocache=$ts",
                    "https://raw.githubusercontent.com/example-owner/scanlog/main/app/version.json?nocache=$ts")
                val txt = httpGetFirst(urls)
                // A regex takes the first "build" field with a quoted string value. For example
                // {"build":"142"} yields "142". An unquoted number such as "build": 142 does not
                // match, and the call rejects.
                val build = Regex("\"build\"\\s*:\\s*\"([^\"]+)\"").find(txt)?.groupValues?.get(1)
                    ?: throw Exception("no build field in version.json")
                call.resolve(JSObject().put("build", build))
            } catch (e: Exception) {
                call.reject(e.message ?: "version check failed")
            }
        }
    }

    /** Clears the liveBoot flag once a live boot has come up. */
    @PluginMethod
    fun bootOk(call: PluginCall) {
        // Only the flag changes here; livePath is kept, so the live folder remains the recorded
        // location.
        prefs().edit().putBoolean("liveBoot", false).apply()
        call.resolve()
    }

    /**
     * One private preferences file holds livePath, liveBoot and softRender for the whole plugin.
     */
    private fun prefs() =
        context.getSharedPreferences("scanlog", Context.MODE_PRIVATE)

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK and returns false on any exception, such as no matching
     * activity. This lets the callers step through their fallback chains.
     */
    private fun launch(intent: Intent): Boolean = try {
        activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
    } catch (e: Exception) { false }

    // Tag the Intent with our package name under every known extra key.
    private fun Intent.withPackageExtras(): Intent = apply {
        // The same package name goes under three keys, so whichever key the receiving screen
        // reads, it finds this app.
        putExtra("android.intent.extra.PACKAGE_NAME", context.packageName)
        putExtra("android.health.connect.extra.PACKAGE_NAME", context.packageName)
        putExtra("androidx.health.EXTRA_PACKAGE_NAME", context.packageName)
    }

    /** Send the user to Health Connect with OUR app's permission screen open. Tries explicit
     *  components in each HC package first (TrampolineActivity with the manage-permissions
     *  actions, then SettingsActivity), then the plain actions, then the HC home. */
    @PluginMethod
    fun openHealthPermissions(call: PluginCall) {
        // All attempts run on the UI thread, and the first launch that succeeds resolves and
        // returns. Later fallbacks are never opened.
        activity.runOnUiThread {
            // The two package names are tried in this order, each with the same explicit activity
            // paths.
            val hcPkgs = listOf("com.google.android.healthconnect.controller", "com.android.healthconnect.controller")
            val actions = listOf("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS", "androidx.health.ACTION_MANAGE_HEALTH_PERMISSIONS")
            // 1) Explicit deep-link into each HC build
            for (pkg in hcPkgs) {
                // 1a) the manage-permissions actions at TrampolineActivity
                for (action in actions) {
                    // For each package there are two actions at TrampolineActivity, then
                    // SettingsActivity: three attempts per package, six in total. After that come
                    // the two implicit actions and the home screen, nine launches at most.
                    if (launch(Intent(action).setClassName(pkg, "$pkg.navigation.TrampolineActivity").withPackageExtras())) { call.resolve(); return@runOnUiThread }
                }
                // 1b) SettingsActivity directly
                if (launch(Intent().setClassName(pkg, "$pkg.permissions.shared.SettingsActivity").withPackageExtras())) { call.resolve(); return@runOnUiThread }
            }
            // 2) The plain actions, no explicit component
            for (action in actions) {
                // Without an explicit component, the system resolves whichever installed activity
                // handles the action.
                if (launch(Intent(action).withPackageExtras())) { call.resolve(); return@runOnUiThread }
            }
            // 3) The HC home / overview
            if (launch(Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS))) { call.resolve(); return@runOnUiThread }
            // Reached only when every one of the launches above returned false.
            call.reject("settings_error")
        }
    }

    /** Fallback: just open the Health Connect home so the user can navigate manually */
    @PluginMethod
    fun openHealthSettings(call: PluginCall) {
        activity.runOnUiThread {
            // Single attempt with no deeper link, rejecting with the same code as
            // openHealthPermissions.
            if (launch(Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS))) { call.resolve(); return@runOnUiThread }
            call.reject("settings_error")
        }
    }

    /** Open the system "Side key" settings (Samsung). The screen's class varies, so we first
     *  enumerate com.android.settings and open any side-key activity, then fall back to a few
     *  known intents, then the top-level Settings screen. */
    @PluginMethod
    fun openSideKeySettings(call: PluginCall) {
        activity.runOnUiThread {
            try {
                val pm = context.packageManager
                val pkg = "com.android.settings"
                // The activities array can be null, which is treated as empty, so the loop simply
                // does not run.
                val acts = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities ?: emptyArray()
                // Case-insensitive match on either spelling. Every match is tried in order until
                // one launches.
                val hit = acts.filter { a -> a.name.contains("sidekey", true) || a.name.contains("side_key", true) }
                for (a in hit) {
                    val intent = Intent().setClassName(pkg, a.name)
                    if (launch(intent)) { call.resolve(); return@runOnUiThread }
                }
            } catch (_: Exception) { }
            // Tried in order: a vendor action, an explicit activity class, and finally the
            // top-level Settings screen as the last resort.
            val tried = listOf(
                Intent("com.samsung.android.settings.SIDE_KEY_SETTINGS"),
                Intent().setClassName("com.android.settings", "com.samsung.android.settings.gesture.SideKeySettingsActivity"),
                Intent(Settings.ACTION_SETTINGS)
            )
            for (intent in tried) { if (launch(intent)) { call.resolve(); return@runOnUiThread } }
            call.reject("no_settings")
        }
    }

    /** Lists Settings and Health Connect activities for diagnostics. */
    @PluginMethod
    fun debugActivities(call: PluginCall) {
        // Runs on the calling thread and only reads package info, so nothing here starts an
        // activity.
        val r = JSObject()
        // com.android.settings: collect activities that look side/gesture/advanced
        val s = JSArray()
        try {
            val acts = context.packageManager.getPackageInfo("com.android.settings", PackageManager.GET_ACTIVITIES).activities ?: emptyArray()
            for (a in acts) {
                val n = a.name.lowercase()
                if (n.contains("side") || n.contains("gesture") || n.contains("advanced"))
                    // Non-exported activities are still listed but marked, because other apps
                    // cannot start them.
                    s.put(a.name + if (a.exported) "" else " [not-exported]")
            }
        } catch (e: Exception) { s.put("ERR: ${e.message}") }
        r.put("settings", s)
        // both known Health Connect packages
        for (pkg in listOf("com.google.android.healthconnect.controller", "com.android.healthconnect.controller")) {
            val names = JSArray()
            try {
                for (a in (context.packageManager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities ?: emptyArray())) {
                    names.put(a.name + if (a.exported) "" else " [not-exported]")
                }
            } catch (e: Exception) { names.put("ERR: ${e.message}") }
            // Each package's list is stored under its own package name as the key.
            r.put(pkg, names)
        }
        call.resolve(r)
    }

    /** Reports whether the required permissions are granted, the weight read grant and the grant count. */
    @PluginMethod
    fun grantedPermissions(call: PluginCall) {
        // Rejects immediately when Health Connect is unavailable. Otherwise the two-argument
        // grantedPermissions runs on the IO scope and settles the call.
        val hc = client() ?: return call.reject("health_connect_unavailable")
        scope.launch { grantedPermissions(hc, call) }
    }

    @PluginMethod
    fun available(call: PluginCall) {
        val status = HealthConnectClient.getSdkStatus(context)
        // Both the boolean and the raw SDK status code are returned, so the web side can tell why
        // Health Connect is unavailable.
        val out = JSObject().put("healthConnect", status == HealthConnectClient.SDK_AVAILABLE).put("status", status)
        // Always true in this plugin; the scanner overlay is native and always present.
        out.put("nativeScanner", true)
        // appVersion is left out when the package lookup fails, instead of failing the whole call.
        try { out.put("appVersion", context.packageManager.getPackageInfo(context.packageName, 0).versionName) } catch (_: Exception) {}
        call.resolve(out)
    }

    @PluginMethod
    fun authState(call: PluginCall) = call.resolve(userObj())

    // ===== Native barcode scanner =====
    // The scanner UI and decoding live in BarcodeScanOverlay; the plugin just shows/cancels it.

    /** Full-screen native camera scanner; the overlay settles the call. */
    @PluginMethod
    fun scanBarcode(call: PluginCall) {
        // Does not settle the call itself: the overlay receives it and resolves or rejects it when
        // scanning ends.
        activity.runOnUiThread { BarcodeScanOverlay.show(activity, call) }
    }

    /** Dismiss the scanner overlay. */
    @PluginMethod
    fun cancelScan(call: PluginCall) {
        // Resolves at once, before the overlay is actually dismissed on the UI thread.
        activity.runOnUiThread { BarcodeScanOverlay.cancel(activity) }
        call.resolve()
    }

    private fun userObj(): JSObject {
        val u = FirebaseAuth.getInstance().currentUser
        // A signed-out state carries only signedIn:false. For a signed-in user, missing email,
        // name or photo become empty strings, never null.
        return if (u == null) JSObject().put("signedIn", false)
        else JSObject().put("signedIn", true).put("uid", u.uid)
            .put("email", u.email ?: "").put("name", u.displayName ?: "")
            .put("photo", u.photoUrl?.toString() ?: "")
    }

    // ===== Google Sign-In (Firebase) =====

    private fun googleClient(): GoogleSignInClient {
        // requestIdToken makes Google return an ID token for webClientId, which googleSignInResult
        // needs to build the Firebase credential.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webClientId).requestEmail().build()
        return GoogleSignIn.getClient(context, options)
    }

    @PluginMethod
    fun googleSignIn(call: PluginCall) {
        // The string must match the name of the @ActivityCallback method, because Capacitor routes
        // the result to it by that name.
        startActivityForResult(call, googleClient().signInIntent, "googleSignInResult")
    }

    @ActivityCallback
    private fun googleSignInResult(call: PluginCall?, result: ActivityResult) {
        // With no saved call there is nothing to settle, so the result is dropped.
        if (call == null) return
        try {
            // getResult throws ApiException when Google sign-in failed or was cancelled; the catch
            // below reports its status code.
            val acct = GoogleSignIn.getSignedInAccountFromIntent(result.data).getResult(ApiException::class.java)
            val idToken = acct.idToken ?: return call.reject("no id token from Google")
            val cred = GoogleAuthProvider.getCredential(idToken, null)
            // The Firebase sign-in finishes asynchronously. The call resolves with the user object
            // plus the Google ID token, or rejects with Firebase's message.
            FirebaseAuth.getInstance().signInWithCredential(cred)
                .addOnSuccessListener { call.resolve(userObj().put("idToken", idToken)) }
                .addOnFailureListener { call.reject(it.message ?: "firebase sign-in failed") }
        } catch (e: ApiException) {
            val why = CommonStatusCodes.getStatusCodeString(e.statusCode)
            // The rejection carries the status code, its name, the status message and the
            // installed APK's signing SHA-1, all in one string.
            call.reject("google sign-in failed (${e.statusCode} $why): ${e.status.statusMessage ?: "no message"} | signing sha1=${actualSigningSha1()}")
        } catch (e: Exception) { call.reject(e.message ?: "sign-in failed") }
    }

    // SHA-1 of the certificate that signed the installed APK, reported with sign-in failures.
    private fun actualSigningSha1(): String = try {
        val pm = context.packageManager
        // On API 28 and up, SigningInfo is used: apkContentsSigners when there are several
        // signers, otherwise the signing certificate history. Only the first certificate is
        // hashed.
        val cert = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val si = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
            (if (si?.hasMultipleSigners() == true) si.apkContentsSigners else si?.signingCertificateHistory)
                ?.firstOrNull()?.toByteArray()
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures?.firstOrNull()?.toByteArray()
        } ?: return "none"
        // Formatted as colon-separated uppercase hex. For example bytes 0xAB and 0x01 give
        // "AB:01".
        java.security.MessageDigest.getInstance("SHA-1").digest(cert)
            .joinToString(":") { "%02X".format(it) }
    } catch (e: Exception) { "err:" + (e.message ?: e.toString()) }

    @PluginMethod
    fun googleSignOut(call: PluginCall) {
        try {
            FirebaseAuth.getInstance().signOut()          // end the Firebase session first
            // Resolves on completion whether or not the Google sign-out succeeded.
            googleClient().signOut().addOnCompleteListener { call.resolve() }  // then sign out of Google
        } catch (e: Exception) { call.reject(e.message ?: "sign-out failed") }
    }

    /** Silent sign-in: returns the Google ID token and email without UI. */
    @PluginMethod
    fun googleIdToken(call: PluginCall) {
        try {
            // silentSignIn shows no UI and only works for an account already signed in. Otherwise
            // the failure listener rejects the call.
            googleClient().silentSignIn().addOnSuccessListener { acct ->
                val idToken = acct.idToken ?: return@addOnSuccessListener call.reject("no id token")
                call.resolve(JSObject().put("idToken", idToken).put("email", acct.email ?: ""))
            }.addOnFailureListener { call.reject(it.message ?: "silent sign-in failed") }
        } catch (e: Exception) { call.reject(e.message ?: "silent sign-in failed") }
    }

    // ===== Cloud backup (Firestore users/{uid}) =====

    @PluginMethod
    fun cloudGet(call: PluginCall) {
        // Each user's backup is one document under users, keyed by the Firebase uid.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return call.reject("not signed in")
        FirebaseFirestore.getInstance().collection("users").document(uid).get()
            .addOnSuccessListener { doc ->
                val out = JSObject()
                // json is null when the document does not exist. updated is 0 when the document or
                // its field is missing.
                out.put("json", if (doc.exists()) doc.getString("data") else null)
                out.put("updated", if (doc.exists()) doc.getLong("updated") ?: 0L else 0L)
                call.resolve(out)
            }
            .addOnFailureListener { e -> call.reject(e.message ?: "cloud read failed") }
    }

    @PluginMethod
    fun cloudSet(call: PluginCall) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return call.reject("not signed in")
        val json = call.getString("json") ?: return call.reject("json required")
        // updated is the device clock at write time. merge leaves any other fields of the document
        // untouched.
        val data = hashMapOf("data" to json, "updated" to System.currentTimeMillis())
        FirebaseFirestore.getInstance().collection("users").document(uid).set(data, SetOptions.merge())
            .addOnSuccessListener { call.resolve() }
            .addOnFailureListener { e -> call.reject(e.message ?: "cloud write failed") }
    }

    /** Deletes the cloud document, then the Firebase user, then signs out of both. */
    @PluginMethod
    fun deleteAccount(call: PluginCall) {
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser ?: return call.reject("not signed in")
        // The document is deleted first. If that fails, the call rejects and the Firebase user is
        // kept, because the success listener never runs.
        FirebaseFirestore.getInstance().collection("users").document(user.uid).delete()
            .addOnFailureListener { e -> call.reject("cloud delete failed: " + (e.message ?: "")) }
            .addOnSuccessListener {
                // A failed user deletion does not reject: the call resolves with authDeleted false
                // and authError, and sign-out from both services still runs.
                user.delete().addOnCompleteListener { t ->
                    val out = JSObject()
                    out.put("dataDeleted", true)
                    out.put("authDeleted", t.isSuccessful)
                    if (!t.isSuccessful) out.put("authError", t.exception?.message ?: "")
                    try { auth.signOut() } catch (_: Exception) {}
                    // The call resolves only after the Google sign-out completes, whatever its
                    // outcome.
                    googleClient().signOut().addOnCompleteListener { call.resolve(out) }
                }
            }
    }

    // ===== HTTP helpers =====

    @PluginMethod
    fun httpGet(call: PluginCall) {
        // Runs the top-level httpGet, imported as httpGetUrls so that this method's own name does
        // not shadow it.
        scope.launch { httpGetUrls(call) }
    }

    @PluginMethod
    fun httpPost(call: PluginCall) {
        scope.launch {
            try {
                val url = call.getString("url") ?: return@launch call.reject("url required")
                // The body defaults to an empty string, and the Content-Type to application/json.
                val body = call.getString("body") ?: ""
                val c = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true
                    connectTimeout = 15000; readTimeout = 30000
                    setRequestProperty("Content-Type", call.getString("contentType") ?: "application/json")
                }
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = c.responseCode
                // Non-2xx statuses are read from errorStream, and a null stream gives "". Any HTTP
                // status resolves, for example 404 with its body; only transport failures reject.
                val text = (if (code in 200..299) c.inputStream else c.errorStream)
                    ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                call.resolve(JSObject().put("status", code).put("text", text))
            } catch (e: Exception) {
                call.reject(e.message ?: "http failed")
            }
        }
    }

    // ===== Health Connect =====

    /** Ask for the Health Connect permissions unless the required ones are already granted. */
    @PluginMethod
    fun requestHealthPermissions(call: PluginCall) {
        val hc = client() ?: return call.reject("health_connect_unavailable")
        scope.launch {
            try {
                // Checks current grants first, so no permission screen appears when the five
                // required ones are already held.
                val granted = hc.permissionController.getGrantedPermissions()
                if (granted.containsAll(requiredPerms)) {
                    call.resolve(JSObject().put("granted", true))
                    return@launch
                }
                activity.runOnUiThread {
                    // The variable is declared before register so the result lambda can unregister
                    // itself. That lambda runs only after launcher has been assigned.
                    var launcher: ActivityResultLauncher<Set<String>>? = null
                    val l = activity.activityResultRegistry.register(
                        "healthPerms", PermissionController.createRequestPermissionResultContract()
                    ) { got ->
                        launcher?.unregister()
                        // The result counts as granted only when all five required permissions
                        // came back. The optional weight and exercise reads do not affect it.
                        call.resolve(JSObject().put("granted", got.containsAll(requiredPerms)))
                    }
                    launcher = l
                    // The request still asks for all seven permissions, optional ones included.
                    l.launch(healthPerms)
                }
            } catch (e: Exception) {
                // Covers failures of the granted-permissions query. Those reject with their
                // message, or perms_failed when there is none.
                call.reject(e.message ?: "perms_failed")
            }
        }
    }

    /**
     * Accepts any JSON number (int, long or double) and converts it to Double. A missing key or a
     * string such as "12" gives null.
     */
    private fun num(call: PluginCall, key: String): Double? =
        (call.data.opt(key) as? Number)?.toDouble()

    /** Write kcal + macros for a meal as a NutritionRecord. */
    @PluginMethod
    fun writeNutrition(call: PluginCall) {
        val hc = client() ?: return call.reject("health_connect_unavailable")
        // kcal is mandatory. Protein, carb and fat default to 0 grams when absent.
        val kcal = num(call, "kcal") ?: return call.reject("kcal required")
        val pG = num(call, "protein") ?: 0.0
        val cG = num(call, "carb") ?: 0.0
        val fG = num(call, "fat") ?: 0.0
        val name = call.getString("name")
        // Optional timeMs stamps the meal on its own day; defaults to now.
        val timeMs = num(call, "timeMs")?.toLong() ?: System.currentTimeMillis()
        // The eight-argument writeNutrition performs the write on the IO scope and settles the
        // call. A missing name is passed as "".
        scope.launch { writeNutrition(timeMs, kcal, pG, cG, fG, name ?: "", hc, call) }
    }

    @PluginMethod
    fun readDay(call: PluginCall) {
        val hc = client() ?: return call.reject("health_connect_unavailable")
        val start = num(call, "startMs")?.toLong() ?: return call.reject("startMs required")
        // startMs is required, and endMs defaults to the current time.
        val end = num(call, "endMs")?.toLong() ?: System.currentTimeMillis()
        // Weight lookback in days, clamped to 1..29.
        val weightDays = (num(call, "weightDays")?.toLong() ?: 14L).coerceIn(1L, 29L)
        // HealthBridgeReadDay receives the range, the lookback and the call, and settles the call
        // when it finishes.
        scope.launch { HealthBridgeReadDay(start, end, hc, weightDays, call).run() }
    }

    // ===== Light sensor =====

    private var lightSensorMgr: android.hardware.SensorManager? = null
    /**
     * Holds at most one listener. Each lightStart replaces it, and lightStop clears it.
     */
    private var lightListener: android.hardware.SensorEventListener? = null

    /** Start streaming ambient-light lux → plugin event "lightSensor" { lux }. */
    @PluginMethod
    fun lightStart(call: PluginCall) {
        try {
            // The safe cast means a missing sensor service also ends in no_light_sensor instead of
            // an exception.
            val mgr = context.getSystemService(Context.SENSOR_SERVICE) as? android.hardware.SensorManager
            val sensor = mgr?.getDefaultSensor(android.hardware.Sensor.TYPE_LIGHT)
                ?: return call.reject("no_light_sensor")
            lightSensorMgr = mgr
            // Unregisters the previous listener first, so repeated lightStart calls never produce
            // duplicate events.
            lightListener?.let { mgr.unregisterListener(it) }
            val l = object : android.hardware.SensorEventListener {
                override fun onSensorChanged(e: android.hardware.SensorEvent) {
                    // For TYPE_LIGHT, values[0] is the illuminance in lux.
                    notifyListeners("lightSensor", JSObject().put("lux", e.values[0].toDouble()))
                }
                override fun onAccuracyChanged(s: android.hardware.Sensor?, a: Int) {}
            }
            lightListener = l
            mgr.registerListener(l, sensor, android.hardware.SensorManager.SENSOR_DELAY_NORMAL)
            call.resolve(JSObject().put("ok", true))
        } catch (e: Exception) { call.reject(e.message ?: "light_failed") }
    }

    @PluginMethod
    fun lightStop(call: PluginCall) {
        try {
            // Copies both fields before use. When lightStart never succeeded, nothing is
            // unregistered and the call still resolves.
            val l = lightListener; val mgr = lightSensorMgr
            if (l != null && mgr != null) mgr.unregisterListener(l)
        } catch (_: Exception) {}
        lightListener = null
        call.resolve()
    }

    // ===== Torch =====

    private var torchCamId: String? = null

    // Prefers a back-facing camera with a flash, else any camera with a flash.
    private fun flashCameraId(mgr: CameraManager): String? {
        try {
            // The first pass wants a back-facing camera with a flash, and the second accepts any
            // camera with a flash. An exception during the search gives null.
            for (id in mgr.cameraIdList) {
                val ch = mgr.getCameraCharacteristics(id)
                if (ch.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true &&
                    ch.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) return id
            }
            for (id in mgr.cameraIdList) {
                if (mgr.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true) return id
            }
        } catch (_: Exception) {}
        return null
    }

    @PluginMethod
    fun setTorch(call: PluginCall) {
        // When "on" is absent the default is false, so the call turns the torch off.
        val on = call.getBoolean("on", false) ?: false
        try {
            val mgr = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // The camera ID is looked up once and cached in torchCamId, so later toggles skip the
            // camera search.
            val id = torchCamId ?: flashCameraId(mgr) ?: return call.reject("no flash on this device")
            torchCamId = id
            // setTorchMode runs on the UI thread, and the call is settled there with the applied
            // state.
            activity.runOnUiThread {
                try {
                    mgr.setTorchMode(id, on)
                    call.resolve(JSObject().put("on", on))
                } catch (e: Exception) { call.reject(e.message ?: "torch failed") }
            }
        } catch (e: Exception) { call.reject(e.message ?: "torch failed") }
    }

    // ===== Files & diagnostics =====

    /** Save text as a JSON file in Downloads. */
    @PluginMethod
    fun saveToDownloads(call: PluginCall) {
        // Defaults to the file name scanlog-backup.json and empty content.
        val name = call.getString("filename") ?: "scanlog-backup.json"
        val text = call.getString("text") ?: ""
        try {
            val cv = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "application/json")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            // A null row from insert means no file was created, so the call rejects before
            // writing.
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv) ?: return call.reject("could not create the file")
            context.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray(Charsets.UTF_8)) } ?: return call.reject("could not open the file for writing")
            // The returned path is built from the requested name, not read back from the inserted
            // row.
            call.resolve(JSObject().put("path", "Download/$name"))
        } catch (e: Exception) {
            call.reject(e.message ?: "save failed")
        }
    }

    @PluginMethod
    fun setSoftRender(call: PluginCall) {
        val on = call.getBoolean("on", false) ?: false
        // Only stores the flag. uiStalls reports it back to the web side.
        prefs().edit().putBoolean("softRender", on).apply()
        call.resolve(JSObject().put("on", on))
    }

    /** Returns the recorded UI stalls and Java samples. */
    @PluginMethod
    fun uiStalls(call: PluginCall) {
        val stalls = JSArray()
        // Each collection is copied into an ArrayList before iterating, so entries added meanwhile
        // do not change the loop.
        for (st in ArrayList(UiWatchdog.stalls)) {
            val samples = JSArray()
            for (sample in ArrayList(st.samples)) {
                val frames = JSArray()
                for (f in sample) frames.put(f)
                samples.put(frames)
            }
            // Each stall reports its time, its gap in ms and its samples, where each sample is an
            // array of frame strings.
            stalls.put(JSObject().put("at", st.atMs).put("ms", st.gapMs).put("samples", samples))
        }
        val java = JSArray()
        for (s in ArrayList(JavaSampler.samples)) {
            val frames = JSArray()
            for (f in s.frames) frames.put(f)
            java.put(JSObject().put("at", s.atMs).put("thread", s.thread).put("state", s.state).put("frames", frames))
        }
        // The current uptimeMillis and the stored softRender flag are returned together with the
        // stall and Java sample lists.
        call.resolve(JSObject().put("stalls", stalls).put("uptime", SystemClock.uptimeMillis())
            .put("softRender", prefs().getBoolean("softRender", false)).put("java", java))
    }

    // ===== Speech =====

    private fun hasMicPerm(): Boolean =
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    @PluginMethod
    fun startSpeech(call: PluginCall) {
        // Without microphone permission, the request is shown and the call rejects at once, so the
        // web side must call again after the grant.
        if (!hasMicPerm()) {
            activity.runOnUiThread { ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), 7411) }
            call.reject("need_mic_permission")
            return
        }
        // Language tag for the recognizer, he-IL when not given.
        val lang = call.getString("lang") ?: "he-IL"
        activity.runOnUiThread {
            // Destroys any earlier recognizer before checking availability or creating a new one.
            try { speechRec?.destroy() } catch (_: Exception) {}
            try {
                if (!SpeechRecognizer.isRecognitionAvailable(context)) {
                    call.reject("no_recognition")
                    return@runOnUiThread
                }
                val rec = SpeechRecognizer.createSpeechRecognizer(context)
                speechRec = rec
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
                // No partial results and at most one result, so the listener receives a single
                // final transcript.
                intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                // the call is settled only once, by the first result or error
                rec.setRecognitionListener(SpeechRecognitionListener(call, rec, this))
                rec.startListening(intent)
            } catch (e: Exception) {
                call.reject(e.message ?: "speech_failed")
            }
        }
    }

    @PluginMethod
    fun stopSpeech(call: PluginCall) {
        activity.runOnUiThread {
            // stopListening ends audio capture; the outcome still reaches the startSpeech call
            // through its listener. stopSpeech itself resolves immediately.
            try { speechRec?.stopListening() } catch (_: Exception) {}
        }
        call.resolve()
    }

    // ===== Bluetooth scale =====

    private fun hasBtPerms(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            /**
             * API 31 and up needs both SCAN and CONNECT. Older versions need fine location for BLE
             * scanning.
             */
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        else context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun reqBtPerms() {
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission dialog is posted to the UI thread; callers reject at once instead of
        // waiting for the answer.
        activity.runOnUiThread { ActivityCompat.requestPermissions(activity, perms, 7311) }
    }

    private fun btAdapter(): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * Does nothing when no scan is running. It always clears btScanCb, while btScanner is kept.
     */
    private fun stopScanInternal() {
        try {
            val cb = btScanCb
            if (cb != null) btScanner?.stopScan(cb)
        } catch (_: Exception) {}
        btScanCb = null
    }

    private fun emitScaleData(charUuid: String, data: ByteArray) {
        // Two lowercase hex digits per byte. For example bytes 0x0A and 0xFF give "0aff".
        val hex = data.joinToString("") { "%02x".format(it) }
        notifyListeners("scaleData", JSObject().put("char", charUuid).put("hex", hex))
    }

    // Writes queued descriptors until one write is accepted; the rest follow from onDescriptorWrite.
    private fun writeNextCccd(gatt: BluetoothGatt) {
        // Skips descriptors whose write is refused or throws, so one failure does not stall the
        // queue. It returns once a write is pending or the queue is empty.
        while (true) {
            val d = cccdQueue.poll() ?: return
            @Suppress("DEPRECATION")
            val ok = try { gatt.writeDescriptor(d) } catch (_: Exception) { false }
            if (ok) return
        }
    }

    private fun makeGattCb(): BluetoothGattCallback = object : BluetoothGattCallback() {
        // API 33 overload that delivers the value directly.
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
            emitScaleData(ch.uuid.toString(), value)
        }

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            // Older platforms deliver through this overload, with the value read from the
            // characteristic. From API 33 on it emits nothing, leaving that to the overload above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                emitScaleData(ch.uuid.toString(), ch.value ?: ByteArray(0))
            }
        }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    notifyListeners("scaleStatus", JSObject().put("state", "connected"))
                    // Service discovery follows every connect. Subscribing happens in
                    // onServicesDiscovered.
                    try { g.discoverServices() } catch (_: Exception) {}
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    notifyListeners("scaleStatus", JSObject().put("state", "disconnected").put("keep", btKeep))
                    // reconnect automatically while the web side still wants the scale
                    if (btKeep && btAddr != null) {
                        // The old GATT is closed before reconnecting. autoConnect true lets the
                        // system connect whenever the scale is back in range.
                        try { g.close() } catch (_: Exception) {}
                        activity.runOnUiThread {
                            try {
                                // The new connection replaces btGatt and reuses the same btCb.
                                btGatt = btAdapter()?.getRemoteDevice(btAddr!!)
                                    ?.connectGatt(context, true, btCb, BluetoothDevice.TRANSPORT_LE)
                            } catch (_: Exception) {}
                        }
                    }
                }
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Each finished write, whatever its status, starts the next queued one, because GATT
            // allows only one write in flight.
            writeNextCccd(g)
        }

        @Suppress("DEPRECATION")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val chars = JSArray()
            // Clears descriptors left over from an earlier connection before refilling the queue.
            cccdQueue.clear()
            var subscribed = 0
            try {
                for (s in g.services) for (c in s.characteristics) {
                    val notifyOrIndicate = BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE
                    if ((c.properties and notifyOrIndicate) == 0) continue
                    // Enables delivery locally. The descriptor write queued below asks the device
                    // itself to start sending.
                    g.setCharacteristicNotification(c, true)
                    // Client Characteristic Configuration descriptor
                    val d = c.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                    if (d != null) {
                        // When a characteristic supports both modes, notification is chosen over
                        // indication.
                        d.value = if ((c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        cccdQueue.add(d)
                    }
                    chars.put("${s.uuid}/${c.uuid}")
                    // Counts every notify or indicate characteristic, including ones that have no
                    // configuration descriptor to write.
                    subscribed++
                }
            } catch (_: Exception) {}
            // Starts only the first write; onDescriptorWrite chains the rest.
            writeNextCccd(g)
            // "ready" is sent right after the first write starts, not after every descriptor has
            // been written.
            notifyListeners("scaleStatus", JSObject().put("state", "ready").put("subscribed", subscribed).put("chars", chars))
        }
    }

    /** Scan for BLE devices; each result goes to the "scaleDevice" event. */
    @PluginMethod
    fun scaleStart(call: PluginCall) {
        // Missing Bluetooth permission triggers the request and rejects at once; the web side
        // retries after the grant.
        if (!hasBtPerms()) {
            reqBtPerms()
            call.reject("need_bt_permission")
            return
        }
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: return call.reject("no_bluetooth")
        if (!adapter.isEnabled) return call.reject("bluetooth_off")
        val scanner = adapter.bluetoothLeScanner ?: return call.reject("no_scanner")
        // Stops any earlier scan first, so only one scan callback is ever active.
        stopScanInternal()
        btScanner = scanner
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                try {
                    val device = result.device
                    // Reading device.name can throw SecurityException. The fallback is the
                    // advertised name, then "".
                    val name = (try { device.name } catch (_: SecurityException) { null })
                        ?: result.scanRecord?.deviceName ?: ""
                    val services = JSArray()
                    result.scanRecord?.serviceUuids?.forEach { services.put(it.uuid.toString()) }
                    notifyListeners("scaleDevice", JSObject().put("address", device.address).put("name", name)
                        .put("rssi", result.rssi).put("services", services))
                } catch (_: Exception) {}
            }
        }
        btScanCb = cb
        try {
            activity.runOnUiThread {
                // No filters, so every advertising device is reported. Low-latency mode favours
                // fast discovery.
                scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb)
            }
            // Resolves right after the start is posted; the try only covers posting it.
            call.resolve(JSObject().put("scanning", true))
        } catch (e: Exception) {
            call.reject(e.message ?: "scan_failed")
        }
    }

    @PluginMethod
    fun scaleStopScan(call: PluginCall) {
        stopScanInternal()
        call.resolve()
    }

    @PluginMethod
    fun scaleConnect(call: PluginCall) {
        if (!hasBtPerms()) {
            reqBtPerms()
            call.reject("need_bt_permission")
            return
        }
        val addr = call.getString("address") ?: return call.reject("address required")
        // Scanning stops before connecting, and any earlier GATT is closed so only one connection
        // exists.
        stopScanInternal()
        val adapter = btAdapter() ?: return call.reject("no_bluetooth")
        val device = try { adapter.getRemoteDevice(addr) } catch (_: Exception) { return call.reject("bad_address") }
        try { btGatt?.close() } catch (_: Exception) {}
        btKeep = true
        btAddr = addr
        // The existing callback is reused, so the reconnect logic keeps referring to a single
        // object.
        if (btCb == null) btCb = makeGattCb()
        try {
            // autoConnect false tries a direct connection now. Progress arrives later as
            // scaleStatus events, not through this call.
            btGatt = device.connectGatt(context, false, btCb, BluetoothDevice.TRANSPORT_LE)
            call.resolve(JSObject().put("connecting", true))
        } catch (e: Exception) {
            call.reject(e.message ?: "connect_failed")
        }
    }

    @PluginMethod
    fun scaleDisconnect(call: PluginCall) {
        // btKeep and btAddr are cleared before disconnecting, so the disconnected handler does not
        // start a reconnect.
        btKeep = false
        btAddr = null
        stopScanInternal()
        try {
            btGatt?.disconnect()
            btGatt?.close()
        } catch (_: Exception) {}
        btGatt = null
        call.resolve()
    }

    // ===== Dashboard notification =====

    private fun hasNotifPerm(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    private fun reqNotifPerm() {
        activity.runOnUiThread {
            // Request code 7312; the calling method rejects without waiting for the user's answer.
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7312)
        }
    }

    private fun ensureDashChannel() {
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only once; later calls return here.
        if (mgr.getNotificationChannel(dashChannelId) != null) return
        val channel = NotificationChannel(dashChannelId,
            "\u05d3\u05e9\u05d1\u05d5\u05e8\u05d3 \u05e7\u05dc\u05d5\u05e8\u05d9\u05d5\u05ea", NotificationManager.IMPORTANCE_LOW)
        channel.description = "\u05ea\u05e6\u05d5\u05d2\u05d4 \u05de\u05ea\u05de\u05d3\u05ea \u05e9\u05dc \u05d4\u05e7\u05dc\u05d5\u05e8\u05d9\u05d5\u05ea \u05e9\u05e0\u05db\u05e0\u05e1\u05d5, \u05d9\u05e6\u05d0\u05d5 \u05d5\u05e0\u05e9\u05d0\u05e8\u05d5 \u05d1\u05d1\u05e0\u05e7"
        channel.setShowBadge(false)
        mgr.createNotificationChannel(channel)
    }

    // Ring icon: a dark track plus an arc for the fraction, red when over, green otherwise.
    private fun dashRingBitmap(fraction: Double, over: Boolean, size: Int = 192): Bitmap {
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val s = size.toFloat()
        // The stroke is 16% of the size; for 192 px that is 30.72 px. Insetting by half the stroke
        // keeps the ring inside the bitmap, from 15.36 to 176.64.
        val stroke = 0.16f * s
        val inset = stroke / 2
        val rect = RectF(inset, inset, s - inset, s - inset)
        val track = Paint().apply {
            isAntiAlias = true; style = Paint.Style.STROKE; strokeWidth = stroke
            color = Color.parseColor("#1D2330")
        }
        // The full 360° track is drawn first, so the coloured arc lies on top of it.
        canvas.drawArc(rect, 0f, 360f, false, track)
        val arc = Paint().apply {
            isAntiAlias = true; style = Paint.Style.STROKE; strokeWidth = stroke
            strokeCap = Paint.Cap.ROUND
            color = Color.parseColor(if (over) "#FF5C5C" else "#2ECC71")
        }
        // The fraction is clamped to 0..1. For example 0.25 gives 90°, 1.4 gives 360°, and -0.2
        // gives 0, so no arc is drawn.
        val sweep = (minOf(1.0, maxOf(0.0, fraction)) * 360.0).toFloat()
        // Starts at -90°, which is 12 o'clock, and sweeps clockwise.
        if (sweep > 0f) canvas.drawArc(rect, -90f, sweep, false, arc)
        return bmp
    }

    /** Show an ongoing notification with title/subtitle and a ring for the fraction,
     *  red when kcal in exceeds kcal out, green otherwise. */
    @PluginMethod
    fun updateDashboardNotification(call: PluginCall) {
        try {
            if (!hasNotifPerm()) {
                reqNotifPerm()
                call.reject("need_notif_permission")
                return
            }
            ensureDashChannel()
            val inKcal = call.getInt("inKcal") ?: 0
            val outKcal = call.getInt("outKcal") ?: 0
            val fraction = call.getDouble("fraction") ?: 0.0
            // The colour depends only on inKcal against outKcal, not on fraction. For example 2100
            // in and 1800 out draws red even at fraction 0.6.
            val over = inKcal > outKcal
            val title = call.getString("title") ?: ""
            val subtitle = call.getString("subtitle") ?: ""
            val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // Tapping the notification opens the app's launch activity. FLAG_IMMUTABLE is required
            // for PendingIntents from API 31 on.
            val pi = PendingIntent.getActivity(context, 0, open!!,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // Ongoing keeps it from being swiped away, and onlyAlertOnce stops updates from
            // alerting again. The app icon serves as the small icon.
            val builder = NotificationCompat.Builder(context, dashChannelId)
                .setSmallIcon(context.applicationInfo.icon)
                .setLargeIcon(dashRingBitmap(fraction, over))
                .setContentTitle(title)
                .setContentText(subtitle)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pi)
            // The fixed ID makes each call replace the existing dashboard notification.
            NotificationManagerCompat.from(context).notify(dashNotifId, builder.build())
            call.resolve(JSObject().put("ok", true))
        } catch (e: SecurityException) {
            // A SecurityException from posting is reported with the same code as a missing
            // permission.
            call.reject("need_notif_permission")
        } catch (e: Exception) {
            call.reject(e.message ?: "notif_failed")
        }
    }

    @PluginMethod
    fun cancelDashboardNotification(call: PluginCall) {
        // Cancelling always resolves, even when nothing was showing.
        try { NotificationManagerCompat.from(context).cancel(dashNotifId) } catch (_: Exception) {}
        call.resolve()
    }
}
