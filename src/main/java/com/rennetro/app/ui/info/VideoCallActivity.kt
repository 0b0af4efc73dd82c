/*
 * Video call with a friend, placed from the chat (createIntent) or accepted on the incoming-call
 * screen (createIncomingIntent). An outgoing call creates a video call session, an accepted one
 * answers it; both then fetch RTC credentials and join the channel with the camera on. The call
 * counts as connected when the peer comes online, which starts the timer. Like the audio call, a
 * callEnded latch lets one end path tear the engine down, end the session and write the call
 * record, and the app's cancel broadcast for this session ends the call from the peer's side.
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
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.view.View
import android.widget.ImageButton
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
import com.rennetro.app.databinding.ActivityVideoCallBinding
import com.rennetro.app.model.FriendAPIService
import kotlin.concurrent.thread
import org.json.JSONObject

class VideoCallActivity : AppCompatActivity() {

    private lateinit var binding: ActivityVideoCallBinding
    private lateinit var repository: FriendChatRepository
    private var sessionToken = ""
    private var currentUserId = ""
    private var peerUserId = ""
    private var peerName = ""
    private var peerAvatarUrl = ""
    private var conversationId = ""
    private var isIncoming = false
    private var callSessionId: String? = null
    private var rtcEngine: DingRtcEngine? = null
    private var callConnected = false
    private var callEnded = false
    private var callStartTimeMs = 0L
    private var isMuted = false
    private var isSpeakerOn = true
    private var isCameraOn = true
    private val handler = Handler(Looper.getMainLooper())

    private val timerRunnable = object : Runnable {
        override fun run() {
            if (callConnected && !callEnded) {
                val elapsed = (System.currentTimeMillis() - callStartTimeMs) / 1000
                binding.tvCallTimer.text = String.format("%02d:%02d", elapsed / 60, elapsed % 60)
                handler.postDelayed(this, 1000)
            }
        }
    }

    private val callCanceledReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val canceledId = intent?.getStringExtra("callSessionId").orEmpty()
            if (canceledId == callSessionId && !callEnded) {
                // Before the call connects the peer's cancel is a rejection, after it a hang-up.
                if (callConnected) finishFromPeer("ended", "对方已挂断")
                else finishFromPeer(if (isIncoming) "canceled" else "rejected", if (isIncoming) "对方已取消" else "对方已拒绝")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVideoCallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        repository = FriendChatRepository(AuthBackendConfig.baseUrl(this))
        sessionToken = AuthSessionStore.currentAccessToken(this)
        currentUserId = AuthSessionStore.currentUserId(this)
        isIncoming = intent.getBooleanExtra(EXTRA_IS_INCOMING, false)
        callSessionId = intent.getStringExtra(EXTRA_CALL_SESSION_ID)?.takeIf { it.isNotBlank() }
        peerUserId = intent.getStringExtra(EXTRA_PEER_USER_ID).orEmpty()
        peerName = intent.getStringExtra(EXTRA_PEER_NAME).orEmpty()
        peerAvatarUrl = intent.getStringExtra(EXTRA_PEER_AVATAR_URL).orEmpty()
        conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID).orEmpty()

        binding.tvPeerName.text = peerName
        binding.tvCallStatus.text = if (isIncoming) "正在连接…" else "正在呼叫…"
        ContextCompat.registerReceiver(
            this,
            callCanceledReceiver,
            IntentFilter("com.rennetro.app.im.CALL_CANCELED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        showPeerAvatar()
        setupButtons()

        val missing = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) startCallFlow()
        else ActivityCompat.requestPermissions(this, missing.toTypedArray(), REQUEST_CALL_PERMISSIONS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CALL_PERMISSIONS) return
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startCallFlow()
        } else {
            Toast.makeText(this, "需要相机和麦克风权限才能进行视频通话", Toast.LENGTH_SHORT).show()
            // An accepted call that cannot go on is ended like a decline; an outgoing one has no
            // session yet.
            if (isIncoming) hangup("reject") else finish()
        }
    }

    /** Draws the peer's initial at once and swaps in the avatar when it downloads. */
    private fun showPeerAvatar() {
        val size = (100 * resources.displayMetrics.density).toInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF5B7FFF.toInt() }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.color = 0xFFFFFFFF.toInt()
        paint.textSize = size * 0.4f
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textAlign = Paint.Align.CENTER
        val fm = paint.fontMetrics
        canvas.drawText(peerName.firstOrNull()?.toString() ?: "?", size / 2f, size / 2f - (fm.ascent + fm.descent) / 2f, paint)
        binding.ivTopPeerAvatar.setImageBitmap(bitmap)
        if (peerAvatarUrl.isBlank() || sessionToken.isBlank()) return
        val service = FriendAPIService(AuthBackendConfig.baseUrl(this))
        val apply = { data: ByteArray ->
            BitmapFactory.decodeByteArray(data, 0, data.size)?.let { original ->
                val scaled = Bitmap.createScaledBitmap(original, size, size, true)
                val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                })
                binding.ivTopPeerAvatar.setImageBitmap(output)
            }
        }
        service.cachedAvatarData(this, peerAvatarUrl)?.let { apply(it); return }
        service.fetchAvatarData(this, sessionToken, peerAvatarUrl) { result -> result.onSuccess { apply(it) } }
    }

    private fun setupButtons() {
        binding.btnHangup.setOnClickListener { hangup() }
        binding.btnMic.setOnClickListener {
            isMuted = !isMuted
            rtcEngine?.muteLocalMic(isMuted, DingRtcEngine.DingRtcMuteLocalAudioMode.DingRtcMuteAllAudioMode)
            updateButtons()
        }
        binding.btnSpeaker.setOnClickListener {
            isSpeakerOn = !isSpeakerOn
            rtcEngine?.enableSpeakerphone(isSpeakerOn)
            updateButtons()
        }
        binding.btnCamera.setOnClickListener {
            isCameraOn = !isCameraOn
            rtcEngine?.enableLocalVideo(isCameraOn)
            rtcEngine?.publishLocalVideoStream(isCameraOn)
            updateButtons()
        }
        binding.btnSwitchCamera.setOnClickListener {
            if (isCameraOn) rtcEngine?.switchCamera()
        }
        binding.btnMinimize.setOnClickListener { enterPipMode() }
        setSvg(binding.btnMinimize, R.raw.suoxiao)
        setSvg(binding.btnSwitchCamera, R.raw.fanzhuanshexiangtou)
        setSvg(binding.btnHangup, R.raw.kuaduan)
        updateButtons()
    }

    private fun updateButtons() {
        setSvg(binding.btnMic, if (isMuted) R.raw.maikefeng_guanbi else R.raw.maikefeng_dakai)
        setSvg(binding.btnSpeaker, if (isSpeakerOn) R.raw.yangshengqi_dakai else R.raw.yangshengqi_guanbi)
        setSvg(binding.btnCamera, if (isCameraOn) R.raw.shexiangtou_dakai else R.raw.shexiangtou_guanbi)
        binding.tvCameraStatus.text = if (isCameraOn) "摄像头已开启" else "摄像头已关闭"
        binding.btnSwitchCamera.isEnabled = isCameraOn
        binding.btnSwitchCamera.alpha = if (isCameraOn) 1f else 0.4f
    }

    private fun setSvg(button: ImageButton, rawRes: Int) {
        runCatching {
            val svg = resources.openRawResource(rawRes).use { SVG.getFromInputStream(it) }
            button.setImageDrawable(PictureDrawable(svg.renderToPicture()))
        }.onFailure { Log.w(TAG, "Failed to load icon", it) }
    }

    /**
     * Off the main thread: an outgoing call creates its session (ending a stale one of its own
     * once, as the audio call does), an incoming one answers; both then fetch the join values.
     */
    private fun startCallFlow() {
        thread {
            try {
                val sessionId = if (isIncoming) {
                    val sid = callSessionId ?: throw IllegalStateException("无sessionId")
                    repository.answerCallSession(sessionToken, currentUserId, sid).getOrThrow()
                    sid
                } else {
                    createSession()
                }
                runOnUiThread {
                    // A call ended before its session id arrived still has its session ended here.
                    val endedBeforeId = callEnded && callSessionId == null
                    callSessionId = sessionId
                    if (endedBeforeId) reportEnd("canceled", "cancel", endSession = true)
                }
                val auth = repository.fetchCallRtcAuth(sessionToken, currentUserId, sessionId).getOrThrow()
                val data = auth.optJSONObject("data") ?: auth
                runOnUiThread { if (!callEnded) joinChannel(data) }
            } catch (err: Exception) {
                Log.e(TAG, "Call flow failed", err)
                runOnUiThread {
                    Toast.makeText(this, "${if (isIncoming) "接听" else "呼叫"}失败: ${err.message}", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    private fun createSession(): String {
        var response = repository.createCallSessionRaw(sessionToken, currentUserId, conversationId, "video")
        if (response.optString("code") == "CALL_ALREADY_ACTIVE") {
            val existing = response.optString("sessionId")
            if (existing.isNotBlank()) runCatching { repository.endCallSession(sessionToken, currentUserId, existing) }
            response = repository.createCallSessionRaw(sessionToken, currentUserId, conversationId, "video")
        }
        if (!response.optBoolean("ok", false)) {
            throw IllegalStateException(response.optString("error").ifBlank { "创建通话失败" })
        }
        return response.optJSONObject("session")?.optString("id").orEmpty()
            .ifBlank { response.optString("sessionId") }
            .ifBlank { response.optJSONObject("data")?.optString("sessionId").orEmpty() }
            .ifBlank { throw IllegalStateException("创建通话会话失败: 无sessionId") }
    }

    private fun joinChannel(data: JSONObject) {
        try {
            val engine = DingRtcEngine.create(applicationContext, "")
            rtcEngine = engine
            engine.enableLocalVideo(isCameraOn)
            engine.publishLocalVideoStream(isCameraOn)
            engine.enableSpeakerphone(isSpeakerOn)
            engine.muteLocalMic(isMuted, DingRtcEngine.DingRtcMuteLocalAudioMode.DingRtcMuteAllAudioMode)
            engine.setRtcEngineEventListener(object : DingRtcEngineEventListener() {
                override fun onJoinChannelResult(result: Int, channel: String?, userId: String?, elapsed: Int) {
                    runOnUiThread {
                        if (result == 0) {
                            if (!callConnected) binding.tvCallStatus.text = "等待对方加入…"
                        } else {
                            Toast.makeText(this@VideoCallActivity, "加入频道失败($result)", Toast.LENGTH_SHORT).show()
                            hangup()
                        }
                    }
                }

                override fun onRemoteUserOnLineNotify(userId: String?, elapsed: Int) {
                    runOnUiThread { onPeerJoined() }
                }

                override fun onRemoteUserOffLineNotify(userId: String?, reason: DingRtcEngine.DingRtcUserOfflineReason?) {
                    runOnUiThread { if (!callEnded) finishFromPeer("ended", "对方已挂断") }
                }

                override fun onBye(code: Int) {
                    runOnUiThread { if (!callEnded) finishFromPeer("ended", "通话已结束") }
                }
            })
            val authInfo = DingRtcAuthInfo()
            authInfo.appId = data.optString("appId")
            authInfo.channelId = data.optString("channelId")
            authInfo.userId = data.optString("userId").ifBlank { currentUserId }
            authInfo.token = data.optString("token")
            data.optString("gslb").ifBlank { data.optString("gslbServer") }.takeIf { it.isNotBlank() }?.let {
                authInfo.gslbServer = it
            }
            val rc = engine.joinChannel(authInfo, currentUserId)
            if (rc != 0) {
                Toast.makeText(this, "加入频道失败($rc)", Toast.LENGTH_SHORT).show()
                hangup()
            }
        } catch (err: Exception) {
            Log.e(TAG, "RTC engine init failed", err)
            Toast.makeText(this, "通话引擎初始化失败: ${err.message}", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /** The peer's video takes the big area, the local camera stays in the small one. */
    private fun onPeerJoined() {
        if (callConnected || callEnded) return
        callConnected = true
        callStartTimeMs = System.currentTimeMillis()
        binding.layoutWaiting.visibility = View.GONE
        binding.layoutBigVideo.visibility = View.VISIBLE
        binding.tvCallTimer.visibility = View.VISIBLE
        binding.tvCallTimer.text = "00:00"
        handler.post(timerRunnable)
    }

    private fun leaveEngine() {
        handler.removeCallbacks(timerRunnable)
        runCatching { rtcEngine?.leaveChannel() }
        runCatching { rtcEngine?.destroy() }
        rtcEngine = null
    }

    private fun durationSeconds(): Int =
        if (callConnected && callStartTimeMs > 0) ((System.currentTimeMillis() - callStartTimeMs) / 1000).toInt() else 0

    /**
     * Local end. A connected call ends as "ended"; an unconnected outgoing one is canceled, and an
     * accepted incoming one that never connected ends with the given reason ("reject" when the
     * permissions were refused).
     */
    private fun hangup(unconnectedReason: String = "") {
        if (callEnded) return
        callEnded = true
        leaveEngine()
        binding.tvCallStatus.text = "通话已结束"
        binding.btnHangup.isEnabled = false
        val status = when {
            callConnected -> "ended"
            isIncoming -> if (unconnectedReason == "reject") "rejected" else "ended"
            else -> "canceled"
        }
        val reason = if (callConnected) "" else if (isIncoming) unconnectedReason else "cancel"
        reportEnd(status, reason, endSession = true)
        handler.postDelayed({ finish() }, 1000)
    }

    private fun finishFromPeer(status: String, displayText: String) {
        if (callEnded) return
        callEnded = true
        leaveEngine()
        binding.layoutWaiting.visibility = View.VISIBLE
        binding.tvCallStatus.text = displayText
        binding.btnHangup.isEnabled = false
        reportEnd(status, "", endSession = false)
        handler.postDelayed({ finish() }, 1000)
    }

    private fun reportEnd(status: String, reason: String, endSession: Boolean) {
        val sid = callSessionId ?: return
        val duration = durationSeconds()
        val appContext = applicationContext
        thread {
            if (endSession) {
                runCatching { repository.endCallSession(sessionToken, currentUserId, sid, reason) }
                    .onFailure { Log.e(TAG, "endCallSession API error", it) }
            }
            runCatching {
                repository.insertCallRecord(
                    context = appContext,
                    userId = currentUserId,
                    conversationId = conversationId,
                    peerUserId = peerUserId,
                    callId = sid,
                    status = status,
                    direction = if (isIncoming) "incoming" else "outgoing",
                    durationSeconds = duration,
                    callType = "video",
                )
            }
        }
    }

    private fun enterPipMode() {
        if (callEnded) return
        runCatching {
            enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(9, 16)).build())
        }.onFailure { Log.w(TAG, "Failed to enter PIP", it) }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        val visibility = if (isInPictureInPictureMode) View.GONE else View.VISIBLE
        binding.layoutButtons.visibility = visibility
        binding.btnMinimize.visibility = visibility
        binding.layoutPipVideo.visibility = visibility
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (!callEnded) enterPipMode()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (!callEnded) hangup() else super.onBackPressed()
    }

    override fun onDestroy() {
        runCatching { unregisterReceiver(callCanceledReceiver) }
        if (!callEnded) {
            callEnded = true
            leaveEngine()
            reportEnd(if (callConnected) "ended" else if (isIncoming) "ended" else "canceled",
                if (callConnected || isIncoming) "" else "cancel", endSession = true)
        }
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "VideoCall"
        private const val REQUEST_CALL_PERMISSIONS = 1003
        private const val EXTRA_IS_INCOMING = "is_incoming"
        private const val EXTRA_CALL_SESSION_ID = "call_session_id"
        private const val EXTRA_PEER_USER_ID = "peer_user_id"
        private const val EXTRA_PEER_NAME = "peer_name"
        private const val EXTRA_PEER_AVATAR_URL = "peer_avatar_url"
        private const val EXTRA_CONVERSATION_ID = "conversation_id"

        /** An outgoing video call, with the same extras as AudioCallActivity.createIntent. */
        fun createIntent(
            context: Context,
            peerUserId: String,
            peerName: String,
            peerAvatarUrl: String,
            conversationId: String,
        ): Intent = Intent(context, VideoCallActivity::class.java)
            .putExtra(EXTRA_PEER_USER_ID, peerUserId)
            .putExtra(EXTRA_PEER_NAME, peerName)
            .putExtra(EXTRA_PEER_AVATAR_URL, peerAvatarUrl)
            .putExtra(EXTRA_CONVERSATION_ID, conversationId)

        /** A video call accepted on IncomingCallActivity; this screen answers the session. */
        fun createIncomingIntent(
            context: Context,
            callSessionId: String,
            callerId: String,
            callerName: String,
            avatarUrl: String,
            conversationId: String,
        ): Intent = createIntent(context, callerId, callerName, avatarUrl, conversationId)
            .putExtra(EXTRA_IS_INCOMING, true)
            .putExtra(EXTRA_CALL_SESSION_ID, callSessionId)
    }
}
