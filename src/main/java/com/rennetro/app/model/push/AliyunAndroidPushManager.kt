/*
 * Starts push delivery for the Android app. It creates the notification channel and checks that
 * the push app key and secret are real values. It then initializes the Aliyun push SDK once per
 * process, registers optional vendor channels through reflection and registers the device with the
 * cloud push service. After a successful registration, the device ID is posted to the app backend
 * along with the signed-in user, on a background thread. Volatile flags carry the init and
 * registration state between calls, and shared preferences remember the last user and device pair
 * the backend accepted.
 */
package com.rennetro.app.model.push

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.rennetro.app.R
import com.rennetro.app.auth.AuthSessionStore
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Kotlin object, so the flags below are shared by every caller in the process.
 */
object AliyunAndroidPushManager {
    private const val TAG = "AliyunPush"

    /**
     * Result of the config check. It carries only the trimmed lengths and placeholder flags, not
     * the values, and those go into the skip log in start; ready is true only when neither value
     * is a placeholder.
     */
    private data class CoreConfigState(
        val ready: Boolean,
        val appKeyLength: Int,
        val appSecretLength: Int,
        val appKeyPlaceholder: Boolean,
        val appSecretPlaceholder: Boolean
    )
    /**
     * Preferences file shared by the backend sync and saveLastDeviceId.
     */
    private const val PREFS_NAME = "rennetro_aliyun_push"
    /**
     * Together with the next key, records the user and device pair last accepted by the backend
     * with a 2xx response.
     */
    private const val KEY_LAST_SYNCED_USER = "last_synced_user"
    private const val KEY_LAST_SYNCED_DEVICE = "last_synced_device"
    private const val KEY_LAST_DEVICE_ID = "last_device_id"
    /**
     * Passed to requestPermissions; the grant result comes back to the activity's
     * onRequestPermissionsResult under this code, and nothing in this object handles it.
     */
    private const val REQUEST_CODE_POST_NOTIFICATIONS = 4102
    /**
     * A trimmed resource value starting with this prefix counts as unconfigured, the same as a
     * blank one.
     */
    private const val PLACEHOLDER_PREFIX = "REPLACE_WITH_"

    /**
     * Set once PushServiceFactory.init has run; it is never reset, so init happens at most once
     * per process through ensureInitialized.
     */
    @Volatile
    private var initialized = false
    /**
     * True from the moment register is called until either SDK callback clears it, which may
     * happen on another thread; volatile makes that write visible to later start calls.
     */
    @Volatile
    private var registerInFlight = false
    /**
     * Only ever set to true, in onSuccess. Once set, later starts skip registration and only
     * re-sync the device with the backend.
     */
    @Volatile
    private var registerSucceeded = false

    /**
     * The channel is created before the config check, so it exists even when SDK init is skipped.
     * Init must come before the vendor and cloud registrations, which use the SDK.
     */
    fun start(application: Application) {
        registerNotificationChannel(application)
        val coreConfigState = describeCoreConfigState(application)
        if (!coreConfigState.ready) {
            Log.w(
                TAG,
                "[Start] skipped sdk init missing appKey/appSecret config " +
                    "appKey(len=${coreConfigState.appKeyLength}, placeholder=${coreConfigState.appKeyPlaceholder}) " +
                    "appSecret(len=${coreConfigState.appSecretLength}, placeholder=${coreConfigState.appSecretPlaceholder})"
            )
            return
        }

        ensureInitialized(application)
        registerVendorChannels(application)
        registerCloudPush(application)
    }

    /**
     * Gate for callers that run before sign-in: without an active session nothing starts. The cast
     * assumes the application context is the app's Application instance.
     */
    fun startIfPossible(context: Context) {
        if (!AuthSessionStore.hasActiveSession(context)) {
            Log.i(TAG, "[Start] skipped no active session")
            return
        }
        Log.i(TAG, "[Start] begin has active session")
        start(context.applicationContext as Application)
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older versions
     * notifications need no request. The request is asynchronous and only shows the system prompt
     * when the permission is not yet granted.
     */
    fun requestNotificationPermissionIfNeeded(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }

        val granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        Log.i(TAG, "[Permission] post_notifications granted=$granted")

        if (!granted) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQUEST_CODE_POST_NOTIFICATIONS
            )
        }
    }

    /**
     * The flag is checked before init and set only after it, so a second call is a no-op once the
     * first has finished.
     */
    private fun ensureInitialized(application: Application) {
        if (initialized) return

        Log.i(TAG, "[Init] PushServiceFactory.init begin")
        PushServiceFactory.init(application)
        initialized = true
        Log.i(TAG, "[Init] PushServiceFactory.init done")
    }

    /**
     * Example: an app key of "REPLACE_WITH_KEY" gives placeholder true and length 16, so ready is
     * false; a secret of "  " trims to length 0 and is also a placeholder.
     */
    private fun describeCoreConfigState(context: Context): CoreConfigState {
        val appKey = context.getString(R.string.aliyun_push_android_app_key)
        val appSecret = context.getString(R.string.aliyun_push_android_app_secret)
        val appKeyPlaceholder = isPlaceholderConfig(appKey)
        val appSecretPlaceholder = isPlaceholderConfig(appSecret)

        return CoreConfigState(
            ready = !appKeyPlaceholder && !appSecretPlaceholder,
            appKeyLength = appKey.trim().length,
            appSecretLength = appSecret.trim().length,
            appKeyPlaceholder = appKeyPlaceholder,
            appSecretPlaceholder = appSecretPlaceholder
        )
    }

    /**
     * Three paths: already registered leads to a re-sync only, a registration in flight returns at
     * once, and otherwise a new SDK registration begins, whose callback saves and syncs the
     * device.
     */
    private fun registerCloudPush(application: Application) {
        if (registerSucceeded) {
            Log.i(TAG, "[Register] skipped already registered")
            // The session user may have changed since registration, so the device is synced again.
            // The sync skips a user and device pair that is already recorded.
            val deviceId = PushServiceFactory.getCloudPushService().deviceId?.trim().orEmpty()
            if (deviceId.isNotBlank()) {
                syncDeviceToBackend(application, deviceId)
            }
            return
        }
        // Prevents a second register call while the first callback is still pending, for example
        // when start runs twice in quick succession.
        if (registerInFlight) {
            Log.i(TAG, "[Register] skipped register already in flight")
            return
        }

        registerInFlight = true
        val pushService = PushServiceFactory.getCloudPushService()
        // The infix and binds tighter than !=, so this tests the FLAG_DEBUGGABLE bit of the
        // application flags.
        val debug = application.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (debug) {
            // Verbose SDK logging for debuggable builds
            pushService.setLogLevel(2)
        }

        Log.i(TAG, "[Register] cloud push register begin debug=$debug")
        pushService.register(
            application,
            object : CommonCallback {
                // The device ID is read from the service after success, not from the response
                // string; a blank ID means nothing is saved or synced.
                override fun onSuccess(response: String?) {
                    registerInFlight = false
                    registerSucceeded = true
                    val deviceId = pushService.deviceId?.trim().orEmpty()
                    Log.i(TAG, "[Register] cloud push register success response=${response.orEmpty()} deviceId=$deviceId")
                    if (deviceId.isNotBlank()) {
                        saveLastDeviceId(application, deviceId)
                        syncDeviceToBackend(application, deviceId)
                    }
                }

                // Clearing registerInFlight first lets a later start retry, since
                // registerSucceeded stays false on every failure path.
                override fun onFailed(errorCode: String?, errorMessage: String?) {
                    registerInFlight = false
                    val code = errorCode.orEmpty()
                    val message = errorMessage.orEmpty()
                    // This code is logged at info as a duplicate registration and not as an error;
                    // registration is still not marked as succeeded.
                    if (code == "PUSH_20110") {
                        Log.i(TAG, "[Register] skipped duplicate register message=$message")
                        return
                    }
                    Log.e(TAG, "[Register] cloud push register failed code=$code message=$message")
                }
            }
        )
    }

    /**
     * Returning early leaves an existing channel with its current settings; a new channel is
     * created with high importance, lights and vibration.
     */
    private fun registerNotificationChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = context.getString(R.string.aliyun_push_android_notification_channel_id)
        val channelName = context.getString(R.string.aliyun_push_android_notification_channel_name)
        val channelDescription = context.getString(R.string.aliyun_push_android_notification_channel_description)
        if (manager.getNotificationChannel(channelId) != null) {
            Log.i(TAG, "[Channel] exists id=$channelId")
            return
        }

        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH).apply {
            description = channelDescription
            enableLights(true)
            enableVibration(true)
        }
        manager.createNotificationChannel(channel)
        Log.i(TAG, "[Channel] created id=$channelId")
    }

    /**
     * Each vendor helper is looked up by class name, so any vendor SDK missing from the build is
     * skipped at info level instead of failing. FCM comes last because it also needs Google Play
     * services.
     */
    private fun registerVendorChannels(application: Application) {
        registerVendor(
            vendorName = "Xiaomi",
            className = "com.alibaba.sdk.android.push.register.MiPushRegister",
            args = arrayOf(
                application,
                application.getString(R.string.aliyun_push_xiaomi_app_id),
                application.getString(R.string.aliyun_push_xiaomi_app_key)
            )
        )
        registerVendor(
            vendorName = "OPPO",
            className = "com.alibaba.sdk.android.push.register.OppoRegister",
            args = arrayOf(
                application,
                application.getString(R.string.aliyun_push_oppo_app_key),
                application.getString(R.string.aliyun_push_oppo_app_secret)
            )
        )
        registerVendor(
            vendorName = "Meizu",
            className = "com.alibaba.sdk.android.push.register.MeizuRegister",
            args = arrayOf(
                application,
                application.getString(R.string.aliyun_push_meizu_app_id),
                application.getString(R.string.aliyun_push_meizu_app_key)
            )
        )
        registerVendor(
            vendorName = "Huawei",
            className = "com.alibaba.sdk.android.push.register.HuaWeiRegister",
            args = arrayOf(application)
        )
        registerVendor(
            vendorName = "Honor",
            className = "com.alibaba.sdk.android.push.register.HonorRegister",
            args = arrayOf(application)
        )
        registerVendor(
            vendorName = "Vivo",
            className = "com.alibaba.sdk.android.push.register.VivoRegister",
            args = arrayOf(application)
        )
        registerFcm(application)
    }

    /**
     * Only String arguments are checked for placeholders; the Application argument is passed
     * through. The method is found by name and argument count alone, taking the first public
     * match, and is invoked with a null receiver, so it must be static. Example: Xiaomi's three
     * arguments select a three-parameter register.
     */
    private fun registerVendor(vendorName: String, className: String, args: Array<Any>) {
        if (args.any { it is String && isPlaceholderConfig(it) }) {
            Log.i(TAG, "[Vendor][$vendorName] skipped missing config")
            return
        }

        try {
            val clazz = Class.forName(className)
            val method = clazz.methods.firstOrNull {
                it.name == "register" && it.parameterTypes.size == args.size
            }
            if (method == null) {
                Log.w(TAG, "[Vendor][$vendorName] skipped register method not found")
                return
            }
            method.invoke(null, *args)
            Log.i(TAG, "[Vendor][$vendorName] register invoked")
        } catch (error: Throwable) {
            // The cause check also covers a missing class reported through a wrapper, such as an
            // InvocationTargetException thrown by invoke.
            if (error is ClassNotFoundException || error.cause is ClassNotFoundException) {
                Log.i(TAG, "[Vendor][$vendorName] skipped sdk class missing")
            } else {
                Log.e(TAG, "[Vendor][$vendorName] register failed reason=${error.message.orEmpty()}", error)
            }
        }
    }

    /**
     * The four values are, in order: send ID, application ID, project ID and API key. Any
     * placeholder among them skips FCM entirely.
     */
    private fun registerFcm(application: Application) {
        val params = arrayOf(
            application.getString(R.string.aliyun_push_fcm_send_id),
            application.getString(R.string.aliyun_push_fcm_application_id),
            application.getString(R.string.aliyun_push_fcm_project_id),
            application.getString(R.string.aliyun_push_fcm_api_key)
        )
        if (params.any(::isPlaceholderConfig)) {
            Log.i(TAG, "[Vendor][FCM] skipped missing config")
            return
        }
        if (!supportsGooglePlayServices(application)) {
            Log.i(TAG, "[Vendor][FCM] skipped google play services unavailable")
            return
        }

        try {
            val clazz = Class.forName("com.alibaba.sdk.android.push.register.GcmRegister")
            // Looked up by exact signature (a Context plus four Strings); if no such method
            // exists, getMethod throws and the error is logged below.
            val method = clazz.getMethod(
                "register",
                Context::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java
            )
            method.invoke(
                null,
                application.applicationContext,
                params[0],
                params[1],
                params[2],
                params[3]
            )
            Log.i(TAG, "[Vendor][FCM] register invoked")
        } catch (error: Throwable) {
            if (error is ClassNotFoundException || error.cause is ClassNotFoundException) {
                Log.i(TAG, "[Vendor][FCM] skipped sdk class missing")
            } else {
                Log.e(TAG, "[Vendor][FCM] register failed reason=${error.message.orEmpty()}", error)
            }
        }
    }

    /**
     * Checked by reflection, so the app builds without Play services. Any failure, whether a
     * missing class, a missing method or a non-Int result, gives false; otherwise the status code
     * is compared with ConnectionResult.SUCCESS read at runtime.
     */
    private fun supportsGooglePlayServices(context: Context): Boolean {
        return try {
            val apiClass = Class.forName("com.google.android.gms.common.GoogleApiAvailability")
            val connectionResultClass = Class.forName("com.google.android.gms.common.ConnectionResult")
            val instance = apiClass.getMethod("getInstance").invoke(null)
            val result = apiClass.getMethod("isGooglePlayServicesAvailable", Context::class.java)
                .invoke(instance, context) as? Int
            result == connectionResultClass.getField("SUCCESS").getInt(null)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Needs a non-blank token and user ID from the session. The preferences are read on the
     * calling thread, and the POST runs on a new thread because Android forbids network calls on
     * the main thread.
     */
    private fun syncDeviceToBackend(context: Context, deviceId: String) {
        val token = AuthSessionStore.currentAccessToken(context).trim()
        val userId = AuthSessionStore.currentUserId(context).trim()
        if (token.isBlank() || userId.isBlank()) {
            Log.w(TAG, "[BackendSync] skipped missing session")
            return
        }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastSyncedUser = prefs.getString(KEY_LAST_SYNCED_USER, "").orEmpty()
        val lastSyncedDevice = prefs.getString(KEY_LAST_SYNCED_DEVICE, "").orEmpty()
        // Example: with u1 and d1 recorded, another sync for u1 and d1 is skipped, but a sign-in
        // as u2 on the same device sends the request again.
        if (lastSyncedUser == userId && lastSyncedDevice == deviceId) {
            Log.i(TAG, "[BackendSync] skipped already synced user=$userId deviceId=$deviceId")
            return
        }

        val packageName = context.packageName
        val channel = context.getString(R.string.aliyun_push_android_notification_channel_id)
        val brand = Build.BRAND.orEmpty()
        val baseUrl = context.getString(R.string.auth_backend_base_url).trim().removeSuffix("/")
        Log.i(TAG, "[BackendSync] begin user=$userId deviceId=$deviceId packageName=$packageName brand=$brand channel=$channel")

        thread(name = "aliyun-push-backend-sync") {
            try {
                // The same token is sent both as a bearer header and as the lc_session cookie,
                // with 15-second connect and read timeouts.
                val connection = (URL("$baseUrl/api/push/android/register").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15000
                    readTimeout = 15000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Cookie", "lc_session=$token")
                    setRequestProperty("x-cloud-push-device-id", deviceId)
                }

                val payload = JSONObject()
                    .put("platform", "android")
                    .put("deviceId", deviceId)
                    .put("cloudPushDeviceId", deviceId)
                    .put("packageName", packageName)
                    .put("channel", channel)
                    .put("brand", brand)

                connection.outputStream.use { output ->
                    output.write(payload.toString().toByteArray(Charsets.UTF_8))
                }

                val responseCode = connection.responseCode
                // A failed body read falls back to an empty string, so it cannot stop a 2xx
                // response from being recorded; errorStream can be null, which also gives an empty
                // body.
                val responseBody = runCatching {
                    val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
                    stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                }.getOrDefault("")
                Log.i(TAG, "[BackendSync] response code=$responseCode body=$responseBody")
                if (responseCode in 200..299) {
                    // Only a 2xx response is recorded, so a failed sync is attempted again on the
                    // next start.
                    prefs.edit()
                        .putString(KEY_LAST_SYNCED_USER, userId)
                        .putString(KEY_LAST_SYNCED_DEVICE, deviceId)
                        .apply()
                }
            } catch (error: Throwable) {
                Log.e(TAG, "[BackendSync] failed reason=${error.message.orEmpty()}", error)
            }
        }
    }

    /**
     * Stored under its own key, apart from the synced pair, and written only after a successful
     * registration.
     */
    private fun saveLastDeviceId(context: Context, deviceId: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_DEVICE_ID, deviceId)
            .apply()
    }

    /**
     * Example: " REPLACE_WITH_APP_KEY " trims to a value with the prefix, so it returns true; an
     * empty or all-space value also returns true.
     */
    private fun isPlaceholderConfig(value: String): Boolean {
        val trimmed = value.trim()
        return trimmed.isBlank() || trimmed.startsWith(PLACEHOLDER_PREFIX)
    }

}
