/*
 * Places an outgoing audio-only call. Once the microphone permission is granted, it creates a call
 * session on the backend on a worker thread, fetches RTC credentials for that session, and then
 * creates and joins an RTC channel on the main thread. The call counts as connected when the first
 * remote user comes online; that stops the looping ringtone and starts a once-per-second elapsed
 * timer. The callEnded latch lets only one of hangup, finishFromPeerTerminal or onDestroy tear
 * down the engine and write a call record. A broadcast carrying a matching callSessionId lets the
 * peer's cancellation end the call.
 */
package com.rennetro.app.ui.info

import android.Manifest
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.PictureDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.caverock.androidsvg.SVG
import com.ding.rtc.DingRtcAuthInfo
import com.ding.rtc.DingRtcEngine
import com.ding.rtc.DingRtcEngineEventListener
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityAudioCallBinding
import com.rennetro.app.model.FriendAPIService

/**
 * Audio-only call activity using the DingRTC SDK.
 * Shows avatar, timer, and control buttons; supports picture-in-picture mode.
 */
class AudioCallActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAudioCallBinding
    private lateinit var repository: FriendChatRepository
    private lateinit var friendAPIService: FriendAPIService
    private var sessionToken: String = ""
    private var currentUserId: String = ""
    private var peerUserId: String = ""
    private var peerName: String = ""
    private var peerAvatarUrl: String = ""
    private var conversationId: String = ""
    /**
     * Null until the backend returns a session id. The cancel receiver compares against it, and
     * every end path skips backend work while it is null or blank.
     */
    private var callSessionId: String? = null
    /**
     * Created in initRtcEngine and reset to null after destroy. The mute and speaker handlers use
     * safe calls, so a tap before the engine exists only changes the local flag and the button
     * look.
     */
    private var rtcEngine: DingRtcEngine? = null
    private var ringtonePlayer: MediaPlayer? = null
    /**
     * Becomes true when the remote user first comes online. It decides whether an end path reports
     * a duration and which status and cancel text it uses.
     */
    private var callConnected = false
    /**
     * Latch that lets each end path run only once. It also stops the timer loop and blocks
     * entering picture-in-picture.
     */
    private var callEnded = false
    private var remoteTerminalStatus: String? = null
    /**
     * Wall-clock start of the connected call. Zero means the call never connected, and durations
     * are only computed when it is positive.
     */
    private var callStartTimeMs: Long = 0
    private var isMuted = false
    private var isSpeakerOn = false
    /**
     * Bound to the main looper, so the timer ticks and the delayed finish run on the UI thread and
     * may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Re-posts itself every second while the call is connected and not ended, so setting callEnded
     * or calling removeCallbacks stops the loop. It renders whole elapsed seconds as mm:ss: 125 s
     * shows 02:05, and because minutes are not wrapped, 3725 s shows 62:05.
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
     * Reacts to the app-internal cancel broadcast only when its callSessionId extra equals this
     * call's id and the call is still live. A missing extra becomes an empty string.
     */
    private val callCanceledReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val canceledCallSessionId = intent?.getStringExtra("callSessionId").orEmpty()
            if (canceledCallSessionId == callSessionId && !callEnded) {
                // Before the call connects, the peer's cancel is treated as a rejection and
                // recorded as "rejected". After it connects, it is treated as the peer hanging up
                // and recorded as "ended".
                val displayText = if (callConnected) "对方已挂断" else "对方已拒绝"
                val endStatus = if (callConnected) "ended" else "rejected"
                finishFromPeerTerminal(endStatus, displayText)
            }
        }
    }

    /**
     * Reads the signed-in session and the intent extras first, because later steps depend on them.
     * It registers the cancel receiver before the call starts, so a cancel arriving during setup
     * is still seen. It draws a placeholder avatar, starts loading the real one, then runs the
     * permission check, which is what starts the call.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAudioCallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        repository = FriendChatRepository(AuthBackendConfig.baseUrl(this))
        friendAPIService = FriendAPIService(AuthBackendConfig.baseUrl(this))
        sessionToken = AuthSessionStore.currentAccessToken(this)
        currentUserId = AuthSessionStore.currentUserId(this)

        peerUserId = intent.getStringExtra(EXTRA_PEER_USER_ID).orEmpty()
        peerName = intent.getStringExtra(EXTRA_PEER_NAME).orEmpty()
        peerAvatarUrl = intent.getStringExtra(EXTRA_PEER_AVATAR_URL).orEmpty()
        conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID).orEmpty()

        binding.tvPeerName.text = peerName
        binding.tvCallStatus.text = "正在呼叫…"

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The receiver is
        // unregistered in onDestroy.
        ContextCompat.registerReceiver(
            this,
            callCanceledReceiver,
            IntentFilter("com.rennetro.app.im.CALL_CANCELED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Show initial avatar while loading
        showInitialAvatar()
        loadPeerAvatar()
        setupButtons()
        checkPermissionAndStart()
    }

    /**
     * 100 dp converted to pixels, so a density of 3.0 gives 300 px. A "?" is drawn when the peer
     * name is empty.
     */
    private fun showInitialAvatar() {
        val size = (100 * resources.displayMetrics.density).toInt()
        val initial = peerName.firstOrNull()?.toString() ?: "?"
        binding.ivAvatar.setImageBitmap(makeCircleInitialAvatar(initial, size))
    }

    /**
     * Leaves the placeholder in place when either the URL or the token is blank. A cached entry
     * that fails to decode falls through to the network fetch. A failed fetch or undecodable bytes
     * also keep the placeholder.
     */
    private fun loadPeerAvatar() {
        if (peerAvatarUrl.isBlank() || sessionToken.isBlank()) return
        val size = (100 * resources.displayMetrics.density).toInt()

        // Try cache first
        val cached = friendAPIService.cachedAvatarData(this, peerAvatarUrl)
        if (cached != null) {
            val bitmap = decodeCircleAvatar(cached, size)
            if (bitmap != null) {
                binding.ivAvatar.setImageBitmap(bitmap)
                return
            }
        }

        // Fetch from network
        friendAPIService.fetchAvatarData(this, sessionToken, peerAvatarUrl) { result ->
            result.onSuccess { data ->
                val bitmap = decodeCircleAvatar(data, size)
                if (bitmap != null) {
                    binding.ivAvatar.setImageBitmap(bitmap)
                }
            }
        }
    }

    /**
     * Fills a disc covering the whole square, then draws the letter centred at 40% of the side, so
     * a 300 px avatar gets 120 px text.
     */
    private fun makeCircleInitialAvatar(initial: String, size: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF5B7FFF.toInt()
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.color = 0xFFFFFFFF.toInt()
        paint.textSize = size * 0.4f
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textAlign = Paint.Align.CENTER
        val textBounds = paint.fontMetrics
        // Ascent is negative and descent positive, so subtracting their mean from the centre puts
        // the glyph's visual middle on the centre. For example, with ascent -40, descent 10 and
        // centre 150, the baseline is y = 150 + 15 = 165.
        val y = size / 2f - (textBounds.ascent + textBounds.descent) / 2f
        canvas.drawText(initial, size / 2f, y, paint)
        return bitmap
    }

    /**
     * Returns null when the bytes are not a decodable image. Otherwise it stretches the image to a
     * size×size square without keeping the aspect ratio and paints it through a clamped shader, so
     * only the inscribed circle shows.
     */
    private fun decodeCircleAvatar(data: ByteArray, size: Int): Bitmap? {
        val original = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null
        val scaled = Bitmap.createScaledBitmap(original, size, size, true)
        // createScaledBitmap can hand back the same instance when the image already has the target
        // size, so the original is only recycled when a new bitmap was made.
        if (scaled != original) {
            original.recycle()
        }
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        // The scaled source can be recycled here because the circle has already been drawn into
        // output.
        scaled.recycle()
        return output
    }

    /**
     * MediaPlayer.create returns null when the resource cannot be prepared. In that case no tone
     * plays and ringtonePlayer stays null. The tone loops until stopRingtone runs.
     */
    private fun startRingtone() {
        try {
            val player = MediaPlayer.create(this, R.raw.ringtone)
            if (player != null) {
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                player.isLooping = true
                player.start()
            }
            ringtonePlayer = player
        } catch (e: Exception) {
            Log.w(TAG, "Failed to start ringtone", e)
        }
    }

    /**
     * Called from every end path and from onDestroy, so it must tolerate repeats. The field is
     * cleared even when stop or release throws, which makes later calls no-ops.
     */
    private fun stopRingtone() {
        try {
            ringtonePlayer?.stop()
            ringtonePlayer?.release()
        } catch (e: Exception) {
            // Player may already be released
        }
        ringtonePlayer = null
    }

    /**
     * Each toggle flips its flag first, passes the flag to the engine if one exists, then redraws
     * the button from the flag.
     */
    private fun setupButtons() {
        binding.btnHangup.setOnClickListener { hangup() }

        binding.btnMic.setOnClickListener {
            isMuted = !isMuted
            rtcEngine?.muteLocalMic(isMuted, DingRtcEngine.DingRtcMuteLocalAudioMode.DingRtcMuteAllAudioMode)
            updateMicButton()
        }

        binding.btnSpeaker.setOnClickListener {
            isSpeakerOn = !isSpeakerOn
            rtcEngine?.enableSpeakerphone(isSpeakerOn)
            updateSpeakerButton()
        }

        binding.btnMinimize.setOnClickListener {
            enterPipMode()
        }

        loadMinimizeIcon()
    }

    /**
     * Renders the SVG resource to a Picture-backed drawable. Clearing the color filter removes any
     * tint so the SVG's own colours show. On failure the button keeps the image set in the layout.
     */
    private fun loadMinimizeIcon() {
        try {
            val inputStream = resources.openRawResource(R.raw.suoxiao)
            val svg = SVG.getFromInputStream(inputStream)
            inputStream.close()
            val picture = svg.renderToPicture()
            val drawable = PictureDrawable(picture)
            binding.btnMinimize.setImageDrawable(drawable)
            binding.btnMinimize.setColorFilter(null)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load minimize icon", e)
        }
    }

    /**
     * The selected state uses the highlighted background with a dark icon tint and the muted
     * label. The unselected state restores the normal background and a white tint.
     */
    private fun updateMicButton() {
        if (isMuted) {
            binding.btnMic.setBackgroundResource(R.drawable.bg_call_button_selected)
            binding.btnMic.setColorFilter(0xFF1C1C1E.toInt())
            binding.tvMicLabel.text = "已静音"
        } else {
            binding.btnMic.setBackgroundResource(R.drawable.bg_call_button)
            binding.btnMic.setColorFilter(0xFFFFFFFF.toInt())
            binding.tvMicLabel.text = "静音"
        }
    }

    /**
     * Same two-state styling as the mic button, driven by isSpeakerOn. initRtcEngine calls it
     * after switching the speaker on by default.
     */
    private fun updateSpeakerButton() {
        if (isSpeakerOn) {
            binding.btnSpeaker.setBackgroundResource(R.drawable.bg_call_button_selected)
            binding.btnSpeaker.setColorFilter(0xFF1C1C1E.toInt())
            binding.tvSpeakerLabel.text = "免提开"
        } else {
            binding.btnSpeaker.setBackgroundResource(R.drawable.bg_call_button)
            binding.btnSpeaker.setColorFilter(0xFFFFFFFF.toInt())
            binding.tvSpeakerLabel.text = "免提"
        }
    }

    /**
     * Requests a square 1:1 window. It does nothing after the call has ended. Exceptions from the
     * platform request are logged and the activity stays full screen.
     */
    private fun enterPipMode() {
        if (callEnded) return
        try {
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(1, 1))
                .build()
            enterPictureInPictureMode(params)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to enter PIP", e)
        }
    }

    /**
     * In the small window, the name, the control row and the minimize button are hidden, leaving
     * the avatar and the status or timer text. They are all restored on return.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) {
            binding.tvPeerName.visibility = View.GONE
            binding.layoutButtons.visibility = View.GONE
            binding.btnMinimize.visibility = View.GONE
        } else {
            binding.tvPeerName.visibility = View.VISIBLE
            binding.layoutButtons.visibility = View.VISIBLE
            binding.btnMinimize.visibility = View.VISIBLE
        }
    }

    /**
     * Leaving with Home during a live call shrinks it to picture-in-picture instead of simply
     * going to the background.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (!callEnded) {
            enterPipMode()
        }
    }

    /**
     * The call flow starts only with RECORD_AUDIO granted. Otherwise it waits for
     * onRequestPermissionsResult.
     */
    private fun checkPermissionAndStart() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                REQUEST_AUDIO_PERMISSION,
            )
        } else {
            startCallFlow()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_AUDIO_PERMISSION) {
            // An empty grantResults, as when the request is interrupted, is treated like a denial:
            // a toast is shown and the activity closes before any session exists.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCallFlow()
            } else {
                Toast.makeText(this, "需要麦克风权限才能进行通话", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * Backend requests run on a plain background thread. Engine setup and all UI work are posted
     * back with runOnUiThread.
     */
    private fun startCallFlow() {
        binding.tvCallStatus.text = "正在呼叫…"
        startRingtone()

        Thread {
            try {
                Log.d(TAG, "Creating call session, conversationId=$conversationId")
                var createResp = repository.createCallSessionRaw(
                    sessionToken,
                    currentUserId,
                    conversationId,
                    "audio",
                )

                // When the backend reports an active call already exists, it ends that session
                // best-effort and retries creation once. The retry's response then goes through
                // the same checks as a first attempt.
                if (createResp.optString("code") == "CALL_ALREADY_ACTIVE") {
                    val existingSessionId = createResp.optString("sessionId")
                    Log.d(TAG, "Existing active call found: $existingSessionId, ending it first")
                    if (existingSessionId.isNotBlank()) {
                        runCatching {
                            repository.endCallSession(sessionToken, currentUserId, existingSessionId)
                        }
                    }
                    createResp = repository.createCallSessionRaw(
                        sessionToken,
                        currentUserId,
                        conversationId,
                        "audio",
                    )
                }

                // A missing "ok" counts as failure. The backend's error text, or a fallback,
                // becomes the exception message shown in the failure toast.
                if (!createResp.optBoolean("ok", false)) {
                    val errMsg = createResp.optString("error").ifBlank { "创建通话失败" }
                    throw IllegalStateException(errMsg)
                }

                // The session id is accepted in three shapes, checked in order: session.id, then
                // top-level sessionId, then data.sessionId. The first non-blank one wins, and if
                // all are blank an exception is thrown.
                val sessionId = createResp.optJSONObject("session")?.optString("id").orEmpty()
                    .ifBlank { createResp.optString("sessionId") }
                    .ifBlank { createResp.optJSONObject("data")?.optString("sessionId").orEmpty() }
                    .ifBlank {
                        val errMsg = createResp.optString("error").ifBlank { "无sessionId" }
                        throw IllegalStateException("创建通话会话失败: $errMsg")
                    }
                // Written on the background thread. It is later read on the main thread by the
                // cancel receiver and the end paths.
                callSessionId = sessionId
                Log.d(TAG, "Call session created: $sessionId")

                Log.d(TAG, "Fetching RTC auth for session=$sessionId")
                // getOrThrow turns a failed Result into an exception that lands in the catch
                // below.
                val rtcResp = repository.fetchCallRtcAuth(
                    sessionToken,
                    currentUserId,
                    sessionId,
                ).getOrThrow()

                // Credentials may be nested under "data" or sit at the top level. The RTC user id
                // falls back to the signed-in user, and the gslb address is read from either key
                // name.
                val rtcData = rtcResp.optJSONObject("data") ?: rtcResp
                val appId = rtcData.optString("appId")
                val channelId = rtcData.optString("channelId")
                val rtcUserId = rtcData.optString("userId").ifBlank { currentUserId }
                val token = rtcData.optString("token")
                val gslbServer = rtcData.optString("gslb").ifBlank {
                    rtcData.optString("gslbServer")
                }

                Log.d(TAG, "RTC auth: appId=$appId channelId=$channelId userId=$rtcUserId gslb=$gslbServer")

                runOnUiThread {
                    if (callEnded) {
                        Thread {
                            runCatching {
                                repository.endCallSession(sessionToken, currentUserId, sessionId, "cancel")
                            }.onFailure { Log.e(TAG, "endCallSession API error", it) }
                        }.start()
                        return@runOnUiThread
                    }
                    initRtcEngine(appId, channelId, rtcUserId, token, gslbServer)
                }
            } catch (err: Exception) {
                // Any failure while creating the session or fetching credentials stops the tone,
                // shows the message and closes the screen. It does not go through hangup, so no
                // call record is written.
                Log.e(TAG, "Call flow failed", err)
                runOnUiThread {
                    stopRingtone()
                    Toast.makeText(this, "呼叫失败: ${err.message}", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }.start()
    }

    /**
     * Runs on the main thread. Video is disabled and the speaker switched on before joining. The
     * listener is installed before joinChannel so the asynchronous join result is not missed.
     */
    private fun initRtcEngine(
        appId: String,
        channelId: String,
        userId: String,
        token: String,
        gslbServer: String,
    ) {
        try {
            val engine = DingRtcEngine.create(applicationContext, "")
            rtcEngine = engine

            // Audio-only: disable video publishing
            engine.publishLocalVideoStream(false)
            engine.enableLocalVideo(false)

            // Enable speakerphone by default for call
            engine.enableSpeakerphone(true)
            // Keeps the flag in step with the engine, so the first tap on the speaker button turns
            // it off.
            isSpeakerOn = true
            updateSpeakerButton()
            engine.muteLocalMic(isMuted, DingRtcEngine.DingRtcMuteLocalAudioMode.DingRtcMuteAllAudioMode)

            engine.setRtcEngineEventListener(object : DingRtcEngineEventListener() {
                // A result of 0 means the channel was joined and the UI moves to waiting for an
                // answer. Any other value ends the call through hangup, which also closes the
                // backend session.
                override fun onJoinChannelResult(result: Int, channel: String?, uid: String?, elapsed: Int) {
                    Log.d(TAG, "onJoinChannelResult: result=$result channel=$channel elapsed=$elapsed")
                    // Listener callbacks are moved onto the UI thread before they touch views or
                    // the call-state flags.
                    runOnUiThread {
                        // A call the peer already ended keeps its final status.
                        if (callEnded) return@runOnUiThread
                        if (result == 0) {
                            binding.tvCallStatus.text = "等待接听…"
                        } else {
                            Toast.makeText(this@AudioCallActivity, "加入频道失败($result)", Toast.LENGTH_SHORT).show()
                            hangup()
                        }
                    }
                }

                override fun onLeaveChannelResult(result: Int, stats: DingRtcEngine.DingRtcStats?) {
                    Log.d(TAG, "onLeaveChannelResult: result=$result")
                }

                // The first remote user coming online marks the call connected. The guard stops
                // later notifications, or ones arriving after the end, from restarting the tone
                // state or the timer.
                override fun onRemoteUserOnLineNotify(uid: String?, elapsed: Int) {
                    Log.d(TAG, "onRemoteUserOnLineNotify: uid=$uid")
                    runOnUiThread {
                        if (callConnected || callEnded) return@runOnUiThread
                        stopRingtone()
                        callConnected = true
                        callStartTimeMs = System.currentTimeMillis()
                        binding.tvCallStatus.text = "00:00"
                        handler.post(timerRunnable)
                    }
                }

                // A remote user going offline ends the call as a peer termination with status
                // "ended", even if the call never connected.
                override fun onRemoteUserOffLineNotify(
                    uid: String?,
                    reason: DingRtcEngine.DingRtcUserOfflineReason?,
                ) {
                    Log.d(TAG, "onRemoteUserOffLineNotify: uid=$uid reason=$reason")
                    runOnUiThread {
                        if (!callEnded) {
                            finishFromPeerTerminal("ended", "对方已挂断")
                        }
                    }
                }

                // A bye from the engine is handled the same way as the remote user going offline.
                override fun onBye(code: Int) {
                    Log.d(TAG, "onBye: code=$code")
                    runOnUiThread {
                        if (!callEnded) {
                            finishFromPeerTerminal("ended", "对方已挂断")
                        }
                    }
                }
            })

            val authInfo = DingRtcAuthInfo()
            authInfo.appId = appId
            authInfo.channelId = channelId
            authInfo.userId = userId
            authInfo.token = token
            // A blank gslb value is not copied, which leaves the auth info's own value in place.
            if (gslbServer.isNotBlank()) {
                authInfo.gslbServer = gslbServer
            }

            val rc = engine.joinChannel(authInfo, peerName.ifBlank { currentUserId })
            Log.d(TAG, "joinChannel result=$rc channelId=$channelId")
            // A non-zero return is a synchronous join failure. It is handled the same way as a
            // failed asynchronous join result.
            if (rc != 0) {
                Toast.makeText(this, "加入频道失败($rc)", Toast.LENGTH_SHORT).show()
                hangup()
            }
        } catch (err: Exception) {
            Log.e(TAG, "RTC engine init failed", err)
            stopRingtone()
            Toast.makeText(this, "通话引擎初始化失败: ${err.message}", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Local end of the call. It latches callEnded, stops the timer and tone, leaves and destroys
     * the engine, then, if a session exists, ends it on the backend and writes a local record on a
     * background thread. A connected call is reported as "ended" with its duration, for example 90
     * s for a start at 10:00:00 and a hang-up at 10:01:30.9. An unconnected call is reported as
     * "canceled" with reason "cancel" and duration 0.
     */
    private fun hangup() {
        if (callEnded) return
        callEnded = true

        handler.removeCallbacks(timerRunnable)
        stopRingtone()

        binding.tvCallStatus.text = "通话已结束"
        binding.btnHangup.isEnabled = false

        try {
            rtcEngine?.leaveChannel()
        } catch (e: Exception) {
            Log.e(TAG, "leaveChannel error", e)
        }

        try {
            rtcEngine?.destroy()
            rtcEngine = null
        } catch (e: Exception) {
            Log.e(TAG, "destroy engine error", e)
        }

        val sid = callSessionId
        if (!sid.isNullOrBlank()) {
            val durationSeconds = if (callConnected && callStartTimeMs > 0) {
                ((System.currentTimeMillis() - callStartTimeMs) / 1000).toInt()
            } else 0
            val callStatus = if (callConnected) "ended" else "canceled"
            val reason = if (callConnected) "" else "cancel"
            Thread {
                runCatching {
                    repository.endCallSession(sessionToken, currentUserId, sid, reason)
                }.onFailure { Log.e(TAG, "endCallSession API error", it) }
                runCatching {
                    repository.insertCallRecord(
                        context = this,
                        userId = currentUserId,
                        conversationId = conversationId,
                        peerUserId = peerUserId,
                        callId = sid,
                        status = callStatus,
                        direction = "outgoing",
                        durationSeconds = durationSeconds,
                        callType = "audio",
                    )
                }
            }.start()
        }

        // Finishing one second later leaves the final status visible. The background reporting
        // thread is not waited for.
        handler.postDelayed({ finish() }, 1000)
    }

    /**
     * Peer-side end, reached from the cancel receiver and from the offline and bye callbacks.
     * Teardown matches hangup, but the status and text come from the caller and only the local
     * call record is written; no endCallSession request is sent.
     */
    private fun finishFromPeerTerminal(status: String, displayText: String) {
        if (callEnded) return
        callEnded = true
        remoteTerminalStatus = status

        handler.removeCallbacks(timerRunnable)
        stopRingtone()

        binding.tvCallStatus.text = displayText
        binding.btnHangup.isEnabled = false

        try {
            rtcEngine?.leaveChannel()
        } catch (e: Exception) {
            Log.e(TAG, "leaveChannel error", e)
        }

        try {
            rtcEngine?.destroy()
            rtcEngine = null
        } catch (e: Exception) {
            Log.e(TAG, "destroy engine error", e)
        }

        val sid = callSessionId
        if (!sid.isNullOrBlank()) {
            val durationSeconds = if (callConnected && callStartTimeMs > 0) {
                ((System.currentTimeMillis() - callStartTimeMs) / 1000).toInt()
            } else 0
            Thread {
                runCatching {
                    repository.insertCallRecord(
                        context = this,
                        userId = currentUserId,
                        conversationId = conversationId,
                        peerUserId = peerUserId,
                        callId = sid,
                        status = status,
                        direction = "outgoing",
                        durationSeconds = durationSeconds,
                        callType = "audio",
                    )
                }
            }.start()
        }

        handler.postDelayed({ finish() }, 1000)
    }

    /**
     * Back during a live call hangs up instead of leaving. After the end, including the one-second
     * delay before finish, Back behaves normally.
     */
    override fun onBackPressed() {
        if (!callEnded) {
            hangup()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Covers destruction with the call still live, such as the system closing the activity. It
     * repeats hangup's engine teardown and backend reporting without UI updates or a delayed
     * finish. The unregister is wrapped because unregisterReceiver throws when the receiver is not
     * registered.
     */
    override fun onDestroy() {
        try {
            unregisterReceiver(callCanceledReceiver)
        } catch (e: Exception) {
            // Receiver may not be registered
        }
        handler.removeCallbacks(timerRunnable)
        stopRingtone()
        if (!callEnded) {
            callEnded = true
            try {
                rtcEngine?.leaveChannel()
            } catch (e: Exception) {
                // Ignored during teardown
            }
            try {
                rtcEngine?.destroy()
            } catch (e: Exception) {
                // Ignored during teardown
            }
            rtcEngine = null
            val sid = callSessionId
            if (!sid.isNullOrBlank()) {
                val durationSeconds = if (callConnected && callStartTimeMs > 0) {
                    ((System.currentTimeMillis() - callStartTimeMs) / 1000).toInt()
                } else 0
                val callStatus = if (callConnected) "ended" else "canceled"
                val reason = if (callConnected) "" else "cancel"
                Thread {
                    runCatching { repository.endCallSession(sessionToken, currentUserId, sid, reason) }
                    runCatching {
                        repository.insertCallRecord(
                            context = this@AudioCallActivity,
                            userId = currentUserId,
                            conversationId = conversationId,
                            peerUserId = peerUserId,
                            callId = sid,
                            status = callStatus,
                            direction = "outgoing",
                            durationSeconds = durationSeconds,
                            callType = "audio",
                        )
                    }
                }.start()
            }
        }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "AudioCall"
        /**
         * Request code matched in onRequestPermissionsResult to recognise the microphone request.
         */
        private const val REQUEST_AUDIO_PERMISSION = 1001
        private const val EXTRA_PEER_USER_ID = "peer_user_id"
        private const val EXTRA_PEER_NAME = "peer_name"
        private const val EXTRA_PEER_AVATAR_URL = "peer_avatar_url"
        private const val EXTRA_CONVERSATION_ID = "conversation_id"

        /**
         * Builds the intent carrying the four extras that onCreate reads. Any extra left out
         * arrives there as an empty string.
         */
        fun createIntent(
            context: Context,
            peerUserId: String,
            peerName: String,
            peerAvatarUrl: String,
            conversationId: String,
        ): Intent = Intent(context, AudioCallActivity::class.java).apply {
            putExtra(EXTRA_PEER_USER_ID, peerUserId)
            putExtra(EXTRA_PEER_NAME, peerName)
            putExtra(EXTRA_PEER_AVATAR_URL, peerAvatarUrl)
            putExtra(EXTRA_CONVERSATION_ID, conversationId)
        }
    }
}
