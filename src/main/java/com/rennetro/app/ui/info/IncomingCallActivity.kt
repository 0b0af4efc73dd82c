package com.rennetro.app.ui.info

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.PictureDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityIncomingCallBinding
import com.rennetro.app.model.FriendAPIService
import com.rennetro.app.model.IncomingCallNotificationHelper
import com.rennetro.app.ui.contacts.ContactsMemoryCache
import com.rennetro.app.ui.contacts.ContactsSQLiteStore

import kotlin.concurrent.thread

/**
 * Full-screen incoming-call screen. It rings and lets the user accept or decline. An audio call
 * joins the RTC channel here and switches to an in-call panel, while a video call is handed to
 * VideoCallActivity. The flags callAnswered, callEnded and callConnected only ever go from false
 * to true. Every exit path sets callEnded first, and the others return early once it is set, so at
 * most one path ends the session and writes the call record.
 */
class IncomingCallActivity : AppCompatActivity() {
    private lateinit var binding: ActivityIncomingCallBinding
    private lateinit var repository: FriendChatRepository
    private lateinit var friendAPIService: FriendAPIService
    /**
     * Bound to the main looper, so the timer and every delayed finish or hangup posted here run on
     * the UI thread, where they can touch the binding directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * These IDs and the token are filled once in onCreate from the intent extras and
     * AuthSessionStore, and an empty string means the value was absent.
     */
    private var callSessionId = ""
    private var callType = "audio"
    private var callerId = ""
    private var conversationId = ""
    private var currentUserId = ""
    private var sessionToken = ""
    private var callerName = ""
    private var ringtonePlayer: MediaPlayer? = null
    private var rtcEngine: com.ding.rtc.DingRtcEngine? = null
    private var isMuted = false
    /**
     * Starts true and is forced true again in switchToActiveCallUI, so every answered call begins
     * on speakerphone.
     */
    private var isSpeakerOn = true
    private var callAnswered = false
    private var callEnded = false
    private var callConnected = false
    /**
     * Set only when the remote user first comes online. While it is zero, hangup and onDestroy
     * report a duration of 0.
     */
    private var callStartTimeMs = 0L

    /**
     * Reposts itself every second while the call is connected and not ended. Once callEnded is
     * set, the next tick simply stops. For example, 125 s elapsed gives min 2 and sec 5, shown as
     * 02:05.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            if (callConnected && !callEnded) {
                val elapsed = (System.currentTimeMillis() - callStartTimeMs) / 1000
                val min = elapsed / 60
                val sec = elapsed % 60
                binding.tvCallStatus.text = String.format("%02d:%02d", min, sec)
                handler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Listens for the cancel broadcast, and only a broadcast carrying this screen's callSessionId
     * counts. It is ignored once the call is answered or already ended, so a late cancel cannot
     * override an accepted call.
     */
    private val callCanceledReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val callSessionId = intent?.getStringExtra("callSessionId").orEmpty()
            if (callSessionId != this@IncomingCallActivity.callSessionId) return
            if (callAnswered || callEnded) return
            // 主叫方取消了呼叫，关闭来电界面
            Log.d(TAG, "Call canceled by caller, dismissing")
            // Setting callEnded here makes onDestroy skip its own session end and record. The only
            // record for this call is therefore "canceled" with duration 0, and endCallSession is
            // not called on this path.
            callEnded = true
            stopRingtone()
            binding.tvCallStatus.text = "对方已取消"
            // The record is written on a separate thread, and runCatching discards any exception
            // so a failed write cannot crash the screen.
            thread {
                runCatching { repository.insertCallRecord(this@IncomingCallActivity, currentUserId, conversationId, callerId, callSessionId, "canceled", "incoming", 0, callType) }
            }
            // The canceled status stays visible for 1.5 s before the screen closes.
            handler.postDelayed({ finish() }, 1500)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These two calls exist only from API 27 on. The window flags below are added on every
        // version, so older devices still wake the screen and show over the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        binding = ActivityIncomingCallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The repository and the API service both use the same configured backend base URL. The
        // token and user ID below are read once and reused for every later request.
        repository = FriendChatRepository(AuthBackendConfig.baseUrl(this))
        friendAPIService = FriendAPIService(AuthBackendConfig.baseUrl(this))
        sessionToken = AuthSessionStore.currentAccessToken(this)
        currentUserId = AuthSessionStore.currentUserId(this)

        callSessionId = intent.getStringExtra(EXTRA_CALL_SESSION_ID).orEmpty()
        // A blank or missing call type falls back to "audio". Any value other than "video" then
        // takes the audio path in accept.
        callType = intent.getStringExtra(EXTRA_CALL_TYPE).orEmpty().ifBlank { "audio" }
        callerId = intent.getStringExtra(EXTRA_CALLER_ID).orEmpty()
        conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID).orEmpty()

        // 本地查找联系人名称
        callerName = resolveCallerName()
        // When no contact name is found, the first 8 characters of the caller ID are shown
        // instead.
        binding.tvPeerName.text = callerName.ifBlank { callerId.take(8) }
        binding.tvCallStatus.text = if (callType == "video") "视频来电…" else "语音来电…"

        // 取消通知
        IncomingCallNotificationHelper.cancel(this)

        // 注册广播接收器，监听主叫方取消通话
        ContextCompat.registerReceiver(this, callCanceledReceiver, IntentFilter("com.rennetro.app.im.CALL_CANCELED"), ContextCompat.RECEIVER_NOT_EXPORTED)

        // The letter avatar is drawn at once so the screen never shows an empty image.
        // loadCallerAvatar replaces it only if a download succeeds.
        showInitialAvatar()
        loadCallerAvatar()
        startRingtone()

        binding.btnDecline.setOnClickListener { decline() }
        binding.btnAccept.setOnClickListener { accept() }
        binding.btnMinimize.setOnClickListener { enterPipMode() }
        // 加载自定义缩小 SVG 图标
        try {
            val stream = resources.openRawResource(R.raw.suoxiao)
            val svg = SVG.getFromInputStream(stream)
            stream.close()
            val picture = svg.renderToPicture()
            binding.btnMinimize.setImageDrawable(PictureDrawable(picture))
            binding.btnMinimize.clearColorFilter()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load minimize icon", e)
        }

        // 检查接听意图
        if (intent.getBooleanExtra("auto_accept", false)) {
            accept()
        }
    }

    /**
     * Looks in the in-memory contact cache first, then scans this user's full contact list from
     * SQLite for a matching ID. A blank cached name falls through to SQLite, and the method
     * returns an empty string when either ID is missing.
     */
    private fun resolveCallerName(): String {
        if (currentUserId.isBlank() || callerId.isBlank()) return ""
        val cached = ContactsMemoryCache.contact(currentUserId, callerId)
        if (!cached?.name.orEmpty().trim().isEmpty()) return cached?.name.orEmpty().trim()
        val contact = ContactsSQLiteStore.getInstance(this).loadContacts(currentUserId).firstOrNull { it.id == callerId }
        return contact?.name.orEmpty().trim()
    }

    /**
     * Builds a 100 dp square bitmap with a filled circle and the first character of callerName in
     * white bold, or "?" when the name is empty. At density 3 that is 300 px, with 120 px text.
     */
    private fun showInitialAvatar() {
        val avatarSize = (100 * resources.displayMetrics.density).toInt()
        val letter = callerName.firstOrNull()?.toString() ?: "?"
        val bmp = android.graphics.Bitmap.createBitmap(avatarSize, avatarSize, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bmp)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        paint.color = 0xFF5B7FFF.toInt()
        canvas.drawCircle(avatarSize / 2f, avatarSize / 2f, avatarSize / 2f, paint)
        paint.color = 0xFFFFFFFF.toInt()
        paint.textSize = avatarSize * 0.4f
        paint.typeface = android.graphics.Typeface.DEFAULT_BOLD
        paint.textAlign = android.graphics.Paint.Align.CENTER
        val fm = paint.fontMetrics
        // Ascent is negative, so subtracting (ascent + descent) / 2 from the centre moves the
        // baseline down until the glyph sits vertically centred.
        canvas.drawText(letter, avatarSize / 2f, avatarSize / 2f - (fm.ascent + fm.descent) / 2f, paint)
        binding.ivAvatar.setImageBitmap(bmp)
    }

    /**
     * Needs both a caller ID and a token. The URL comes from the cache, or from SQLite only when
     * the cached contact or its avatarUrl is null. A cached blank URL stops at the blank check.
     */
    private fun loadCallerAvatar() {
        if (callerId.isBlank() || sessionToken.isBlank()) return
        val cached = ContactsMemoryCache.contact(currentUserId, callerId)
        val avatarUrl = cached?.avatarUrl?.trim()
            ?: ContactsSQLiteStore.getInstance(this).loadContacts(currentUserId).firstOrNull { it.id == callerId }?.avatarUrl?.trim().orEmpty()
        if (avatarUrl.isBlank()) return

        val avatarSize = (100 * resources.displayMetrics.density).toInt()
        // When the bytes download and decode, they are scaled to the avatar size and painted
        // through a BitmapShader into a circle, which gives a round image. A failed fetch or
        // undecodable bytes leave the letter avatar in place.
        friendAPIService.fetchAvatarData(this, sessionToken, avatarUrl) { result ->
            result.onSuccess { bytes ->
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                if (bitmap != null) {
                    val scaled = Bitmap.createScaledBitmap(bitmap, avatarSize, avatarSize, true)
                    // createScaledBitmap can return the same instance when the size already
                    // matches. The identity check keeps the bitmap that is still in use from being
                    // recycled.
                    if (scaled !== bitmap) bitmap.recycle()

                    val output = Bitmap.createBitmap(avatarSize, avatarSize, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(output)
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                    }
                    canvas.drawCircle(avatarSize / 2f, avatarSize / 2f, avatarSize / 2f, paint)
                    // The circle has already copied the pixels into output, so scaled is no longer
                    // needed.
                    scaled.recycle()
                    binding.ivAvatar.setImageBitmap(output)
                }
            }
        }
    }

    /**
     * MediaPlayer.create returns null when the player cannot be built. ringtonePlayer then stays
     * null and ?.apply skips setup. Ringtone usage attributes route the sound like a phone
     * ringtone, and it loops until stopRingtone runs.
     */
    private fun startRingtone() {
        try {
            ringtonePlayer = MediaPlayer.create(this, R.raw.ringtone)?.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                isLooping = true
                start()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to start ringtone", e)
        }
    }

    /**
     * Can be called any number of times, because the player is nulled after release. Later calls
     * from accept, decline, hangup or onDestroy then do nothing.
     */
    private fun stopRingtone() {
        try { ringtonePlayer?.stop(); ringtonePlayer?.release() } catch (_: Exception) {}
        ringtonePlayer = null
    }

    /**
     * Also runs when microphone permission is denied after accept. At that point callAnswered is
     * true but callEnded is still false, so the guard lets it through. It ends the session with
     * reason "reject" and records "rejected" with duration 0.
     */
    private fun decline() {
        if (callEnded) return
        callEnded = true
        stopRingtone()
        binding.tvCallStatus.text = "已拒绝"
        binding.btnAccept.isEnabled = false
        binding.btnDecline.isEnabled = false

        thread {
            runCatching { repository.endCallSession(sessionToken, currentUserId, callSessionId, "reject") }
            runCatching { repository.insertCallRecord(this, currentUserId, conversationId, callerId, callSessionId, "rejected", "incoming", 0, callType) }
        }
        handler.postDelayed({ finish() }, 1000)
    }

    private fun accept() {
        // A second tap, or an auto_accept after a cancel or decline, is ignored. The buttons are
        // disabled right away as well.
        if (callAnswered || callEnded) return
        callAnswered = true
        stopRingtone()
        binding.btnAccept.isEnabled = false
        binding.btnDecline.isEnabled = false

        if (callType == "video") {
            // 视频通话：标记结束后跳转到 VideoCallActivity（来电流程）
            callEnded = true
            val avatarUrl = ContactsMemoryCache.contact(currentUserId, callerId)?.avatarUrl?.trim()
                ?: ContactsSQLiteStore.getInstance(this).loadContacts(currentUserId).firstOrNull { it.id == callerId }?.avatarUrl?.trim().orEmpty()
            startActivity(VideoCallActivity.createIncomingIntent(this, callSessionId, callerId, callerName.ifBlank { callerId.take(8) }, avatarUrl, conversationId))
            finish()
            return
        }

        binding.tvCallStatus.text = "正在连接…"
        // Without RECORD_AUDIO the flow pauses here. It resumes in onRequestPermissionsResult,
        // which either continues with doAcceptFlow or declines.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO_PERMISSION)
        } else {
            doAcceptFlow()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_AUDIO_PERMISSION) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial
            // and declines the call.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doAcceptFlow()
            } else {
                Toast.makeText(this, "需要麦克风权限", Toast.LENGTH_SHORT).show()
                decline()
            }
        }
    }

    /**
     * Runs three steps in order on a background thread: answer the session, fetch RTC credentials,
     * then start the engine on the UI thread. getOrThrow turns any failed Result into an
     * exception. Any failure shows a toast and finishes. With callAnswered true and nothing
     * connected, onDestroy then records "ended" with an empty reason.
     */
    private fun doAcceptFlow() {
        thread {
            try {
                // 1. 调用 answer API
                repository.answerCallSession(sessionToken, currentUserId, callSessionId).getOrThrow()

                // 2. 获取 RTC Token
                var authData = repository.fetchCallRtcAuth(sessionToken, currentUserId, callSessionId).getOrThrow()
                // The credentials may be wrapped in a "data" object, and the top-level object is
                // used when it is not.
                authData = authData.optJSONObject("data") ?: authData

                // 3. 初始化 RTC 引擎
                val appId = authData.optString("appId")
                val channelId = authData.optString("channelId")
                // optString returns "" for missing keys. The RTC user ID then falls back to the
                // current user, and the gslb address accepts either key name.
                val rtcUserId = authData.optString("userId").ifBlank { currentUserId }
                val rtcToken = authData.optString("token")
                val gslbServer = authData.optString("gslb").ifBlank { authData.optString("gslbServer") }

                // initRtcEngine touches views and shows toasts, so it is handed to the UI thread.
                runOnUiThread { if (!callEnded) initRtcEngine(appId, channelId, rtcUserId, rtcToken, gslbServer) }
            } catch (e: Exception) {
                Log.e(TAG, "Accept flow failed", e)
                runOnUiThread {
                    Toast.makeText(this, "接听失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    /**
     * Creates the engine and turns off local video for an audio-only call. It applies the current
     * speaker state, installs the listener, and then joins the channel. A non-zero join return
     * leads to hangup. An exception instead finishes directly, leaving the call to be recorded in
     * onDestroy.
     */
    private fun initRtcEngine(appId: String, channelId: String, rtcUserId: String, rtcToken: String, gslbServer: String) {
        try {
            val engine = com.ding.rtc.DingRtcEngine.create(applicationContext, "")
            rtcEngine = engine

            // 音频通话不推视频流
            engine.publishLocalVideoStream(false)
            engine.enableLocalVideo(false)
            engine.enableSpeakerphone(isSpeakerOn)

            // Each callback switches to the UI thread with runOnUiThread before it reads the flags
            // or touches views.
            engine.setRtcEngineEventListener(object : com.ding.rtc.DingRtcEngineEventListener() {
                override fun onJoinChannelResult(result: Int, channel: String?, userId: String?, elapsed: Int) {
                    Log.d(TAG, "onJoinChannelResult: result=$result")
                    runOnUiThread {
                        // Zero means the local join succeeded. The call timer does not start until
                        // the remote user is seen online.
                        if (result == 0) {
                            binding.tvCallStatus.text = "已接听"
                            switchToActiveCallUI()
                        } else {
                            Toast.makeText(this@IncomingCallActivity, "加入频道失败($result)", Toast.LENGTH_SHORT).show()
                            hangup()
                        }
                    }
                }

                override fun onLeaveChannelResult(result: Int, stats: com.ding.rtc.DingRtcEngine.DingRtcStats?) {}

                override fun onRemoteUserOnLineNotify(userId: String?, elapsed: Int) {
                    Log.d(TAG, "onRemoteUserOnLineNotify: uid=$userId")
                    runOnUiThread {
                        // Only the first online notice starts the timer. Later ones, or ones after
                        // the call ended, are ignored.
                        if (!callConnected && !callEnded) {
                            callConnected = true
                            callStartTimeMs = System.currentTimeMillis()
                            binding.tvCallStatus.text = "00:00"
                            handler.post(timerRunnable)
                        }
                    }
                }

                override fun onRemoteUserOffLineNotify(userId: String?, reason: com.ding.rtc.DingRtcEngine.DingRtcUserOfflineReason?) {
                    Log.d(TAG, "onRemoteUserOffLineNotify: uid=$userId")
                    runOnUiThread {
                        // After 1.5 s this leads to hangup, whose own guard makes it do nothing if
                        // the user already hung up.
                        if (!callEnded) {
                            binding.tvCallStatus.text = "对方已挂断"
                            handler.postDelayed({ hangup() }, 1500)
                        }
                    }
                }

                override fun onBye(code: Int) {
                    Log.d(TAG, "onBye: code=$code")
                    runOnUiThread {
                        if (!callEnded) {
                            binding.tvCallStatus.text = "通话已结束"
                            handler.postDelayed({ hangup() }, 1000)
                        }
                    }
                }
            })

            val rtcAuthInfo = com.ding.rtc.DingRtcAuthInfo()
            rtcAuthInfo.appId = appId
            rtcAuthInfo.channelId = channelId
            rtcAuthInfo.userId = rtcUserId
            rtcAuthInfo.token = rtcToken
            // The gslb address is set only when one was returned. Otherwise the engine keeps its
            // default.
            if (gslbServer.isNotBlank()) {
                rtcAuthInfo.gslbServer = gslbServer
            }

            // Falls back to currentUserId when callerName is blank.
            val displayName = callerName.ifBlank { currentUserId }
            val joinResult = engine.joinChannel(rtcAuthInfo, displayName)
            Log.d(TAG, "joinChannel result=$joinResult")
            // The join call's direct return is checked here. The asynchronous outcome still
            // arrives later through onJoinChannelResult.
            if (joinResult != 0) {
                Toast.makeText(this, "加入频道失败($joinResult)", Toast.LENGTH_SHORT).show()
                hangup()
            }
        } catch (e: Exception) {
            Log.e(TAG, "RTC engine init failed", e)
            Toast.makeText(this, "通话引擎初始化失败", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * The controls are wired only here, after a successful join, because the active-call layout
     * was hidden until now. Speaker state is reset to on, and both buttons are redrawn to match
     * their flags.
     */
    private fun switchToActiveCallUI() {
        binding.layoutIncoming.visibility = View.GONE
        binding.layoutActiveCall.visibility = View.VISIBLE

        isSpeakerOn = true
        rtcEngine?.enableSpeakerphone(true)
        updateSpeakerButton()
        updateMicButton()

        binding.btnHangup.setOnClickListener { hangup() }
        binding.btnMic.setOnClickListener {
            isMuted = !isMuted
            // Mute uses the all-audio mode and follows isMuted, which toggles on each tap.
            rtcEngine?.muteLocalMic(isMuted, com.ding.rtc.DingRtcEngine.DingRtcMuteLocalAudioMode.DingRtcMuteAllAudioMode)
            updateMicButton()
        }
        binding.btnSpeaker.setOnClickListener {
            isSpeakerOn = !isSpeakerOn
            rtcEngine?.enableSpeakerphone(isSpeakerOn)
            updateSpeakerButton()
        }
    }

    /**
     * Muted shows the selected background with a dark tint, and unmuted shows the plain background
     * with a white tint. The label text changes to match.
     */
    private fun updateMicButton() {
        if (isMuted) {
            binding.btnMic.setBackgroundResource(R.drawable.bg_call_button_selected)
            binding.btnMic.setColorFilter(0xFF1C1C1E.toInt())
            binding.tvMicLabel.text = "已静音"
        } else {
            binding.btnMic.setBackgroundResource(R.drawable.bg_call_button)
            binding.btnMic.setColorFilter(Color.WHITE)
            binding.tvMicLabel.text = "静音"
        }
    }

    /**
     * Same scheme as updateMicButton, driven by isSpeakerOn.
     */
    private fun updateSpeakerButton() {
        if (isSpeakerOn) {
            binding.btnSpeaker.setBackgroundResource(R.drawable.bg_call_button_selected)
            binding.btnSpeaker.setColorFilter(0xFF1C1C1E.toInt())
            binding.tvSpeakerLabel.text = "免提开"
        } else {
            binding.btnSpeaker.setBackgroundResource(R.drawable.bg_call_button)
            binding.btnSpeaker.setColorFilter(Color.WHITE)
            binding.tvSpeakerLabel.text = "免提"
        }
    }

    /**
     * Asks for a square 1:1 picture-in-picture window and does nothing once the call has ended. A
     * failure is logged, and the screen stays full size.
     */
    private fun enterPipMode() {
        if (callEnded) return
        try {
            enterPictureInPictureMode(
                android.app.PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(1, 1))
                    .build()
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to enter PIP", e)
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The small window shows only the avatar and status, because the name, both control
        // layouts and the minimize button are hidden. On return, the layout that matches
        // callAnswered comes back.
        if (isInPictureInPictureMode) {
            binding.tvPeerName.visibility = View.GONE
            binding.layoutIncoming.visibility = View.GONE
            binding.layoutActiveCall.visibility = View.GONE
            binding.btnMinimize.visibility = View.GONE
        } else {
            binding.tvPeerName.visibility = View.VISIBLE
            binding.btnMinimize.visibility = View.VISIBLE
            if (callAnswered) binding.layoutActiveCall.visibility = View.VISIBLE
            else binding.layoutIncoming.visibility = View.VISIBLE
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Leaving the app moves to picture-in-picture only during an answered, unfinished call. A
        // call that is still ringing is left as is.
        if (callAnswered && !callEnded) {
            enterPipMode()
        }
    }

    /**
     * Stops the timer and ringtone, then leaves and destroys the engine. It ends the session with
     * no reason and records "ended" with the measured duration. The screen closes 1 s later.
     */
    private fun hangup() {
        if (callEnded) return
        callEnded = true
        handler.removeCallbacks(timerRunnable)
        stopRingtone()
        binding.tvCallStatus.text = "通话已结束"

        try { rtcEngine?.leaveChannel() } catch (_: Exception) {}
        // rtcEngine is nulled only when destroy returns normally inside this try.
        try { rtcEngine?.destroy(); rtcEngine = null } catch (_: Exception) {}

        // Whole seconds since the remote user came online. For example, 65,500 ms gives 65. A call
        // that never connected records 0.
        val durationSec = if (callConnected && callStartTimeMs > 0) {
            ((System.currentTimeMillis() - callStartTimeMs) / 1000).toInt()
        } else 0

        thread {
            runCatching { repository.endCallSession(sessionToken, currentUserId, callSessionId) }
            runCatching { repository.insertCallRecord(this, currentUserId, conversationId, callerId, callSessionId, "ended", "incoming", durationSec, callType) }
        }
        handler.postDelayed({ finish() }, 1000)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // While a call is ringing or live, Back declines or hangs up rather than leaving the call
        // open. Once it has ended, Back behaves normally.
        if (callEnded) { super.onBackPressed(); return }
        if (callAnswered) hangup() else decline()
    }

    /**
     * Covers the screen being destroyed with no exit path having run, such as after a failed
     * accept flow or an engine error. In that case it releases the engine and reports the call
     * itself.
     */
    override fun onDestroy() {
        try { unregisterReceiver(callCanceledReceiver) } catch (_: Exception) {}
        handler.removeCallbacks(timerRunnable)
        stopRingtone()
        if (!callEnded) {
            callEnded = true
            try { rtcEngine?.leaveChannel() } catch (_: Exception) {}
            try { rtcEngine?.destroy() } catch (_: Exception) {}
            rtcEngine = null
            val durationSec = if (callConnected && callStartTimeMs > 0) ((System.currentTimeMillis() - callStartTimeMs) / 1000).toInt() else 0
            // Never answered gives status "missed" with reason "missed". Answered, whether or not
            // it connected, gives "ended" with an empty reason.
            val status = if (callConnected) "ended" else if (callAnswered) "ended" else "missed"
            val reason = if (!callConnected && !callAnswered) "missed" else ""
            thread {
                runCatching { repository.endCallSession(sessionToken, currentUserId, callSessionId, reason) }
                runCatching { repository.insertCallRecord(this, currentUserId, conversationId, callerId, callSessionId, status, "incoming", durationSec, callType) }
            }
        }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "IncomingCall"
        /**
         * These extra keys are shared by createIntent, which writes them, and onCreate, which
         * reads them.
         */
        private const val EXTRA_CALL_SESSION_ID = "call_session_id"
        private const val EXTRA_CALL_TYPE = "call_type"
        private const val EXTRA_CALLER_ID = "caller_id"
        private const val EXTRA_CONVERSATION_ID = "conversation_id"
        /**
         * Only has to match the check in onRequestPermissionsResult.
         */
        private const val REQUEST_AUDIO_PERMISSION = 1002

        fun createIntent(context: Context, callSessionId: String, callType: String, callerId: String, conversationId: String): Intent {
            return Intent(context, IncomingCallActivity::class.java).apply {
                // NEW_TASK lets this screen be started from a context that is not an activity,
                // which Android requires in that case.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(EXTRA_CALL_SESSION_ID, callSessionId)
                putExtra(EXTRA_CALL_TYPE, callType)
                putExtra(EXTRA_CALLER_ID, callerId)
                putExtra(EXTRA_CONVERSATION_ID, conversationId)
            }
        }
    }
}
