/*
 * Runs one app-wide meeting audio recording session and a stored upload queue for finished
 * recordings. startSession takes audio focus, a foreground service and a wake lock, sets up a
 * MediaRecorder and starts two main-thread tickers. The lifecycle callbacks move a floating widget
 * into whichever activity is current. finishSession, cancelSession or an interruption (recorder
 * error or lost audio focus) release those resources. A finished or salvaged file is checked for
 * size and duration, queued as JSON in shared preferences and uploaded on a worker thread, whose
 * results return to the main thread as listener callbacks. initialize must run first, since the
 * application and repository are lateinit.
 */
package com.rennetro.app.ui.assistant

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.Toast
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object MeetingRecorderManager : Application.ActivityLifecycleCallbacks {
    /**
     * Immutable snapshot of the session flags, built by currentState and passed to every listener,
     * so a listener never reads live fields that later change.
     */
    data class State(
        val meetingId: String?,
        val mode: String?,
        val isRecording: Boolean,
        val isPaused: Boolean,
        val isUploading: Boolean,
        val elapsedSeconds: Int
    )

    /**
     * Callbacks are always invoked from the code paths shown here: state changes after every
     * transition and tick, and per-meeting outcomes once an upload batch finishes on the main
     * thread.
     */
    interface Listener {
        fun onRecorderStateChanged(state: State)
        fun onRecordingPersisted(meetingId: String)
        fun onRecordingPersistFailed(meetingId: String, message: String)
    }

    /**
     * Shared preferences file and key under which the upload queue is stored as a JSON array, so
     * queued recordings outlive the process and are retried by initialize.
     */
    private const val PREFS_RECORDER = "meeting_recorder_pending"
    private const val KEY_PENDING_RECORDINGS = "pending_recordings"

    private lateinit var app: Application
    private lateinit var repository: MeetingDetailRepository
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write set, so listeners may register or unregister while a notification loop is
     * iterating without a concurrent modification error.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()

    private var widget: MeetingFloatingRecorderView? = null
    /**
     * Weak reference to the top activity from the lifecycle callbacks, so holding it in this
     * process-wide object does not keep a destroyed activity alive.
     */
    private var currentActivityRef: WeakReference<Activity>? = null
    private var mediaRecorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private var activeMeetingId: String? = null
    private var activeMode: String? = null
    private var isRecording = false
    private var isPaused = false
    private var isUploading = false
    private var elapsedSeconds = 0
    /**
     * Set by the recorder error or info listener, or by an interruption. A non-blank value makes
     * stopRecorder fail without calling stop.
     */
    private var recorderFailureMessage: String? = null
    /**
     * File and duration of a recording that has been stopped and verified but not yet confirmed
     * uploaded. Cleared once an upload of the same path succeeds or salvage fails.
     */
    private var pendingFinishedFile: File? = null
    private var pendingFinishedDuration: Int = 0
    private var pendingRetryStarted = false
    /**
     * Overrides the default success toast for the next successful upload batch, so a salvaged
     * recording reports that only the earlier part was kept.
     */
    private var pendingSuccessToastMessage: String? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    @Suppress("DEPRECATION")
    private var legacyAudioFocusChangeListener: AudioManager.OnAudioFocusChangeListener? = null
    private var recordingWakeLock: PowerManager.WakeLock? = null
    /**
     * Guards every read-modify-write of the preferences queue, because the main thread enqueues
     * while the upload thread removes entries.
     */
    private val pendingRecordingsLock = Any()

    /**
     * Counts session seconds by main-looper ticks rather than from the file. While paused it keeps
     * rescheduling without counting, and it stops rescheduling itself once isRecording is false.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            if (isRecording && !isPaused) {
                elapsedSeconds += 1
                widget?.updateTime(elapsedSeconds)
                notifyStateChanged()
            }
            if (isRecording) {
                mainHandler.postDelayed(this, 1000L)
            }
        }
    }

    /**
     * Feeds the widget level meter every 80 ms. maxAmplitude, at most 32767, is scaled to 0..1 and
     * floored at 0.06, so silence still shows a sliver. For example, 16384 gives about 0.5.
     */
    private val amplitudeRunnable = object : Runnable {
        override fun run() {
            if (isRecording && !isPaused) {
                // maxAmplitude can throw if the recorder is in the wrong state, so any failure
                // reads as silence.
                val amp = runCatching { mediaRecorder?.maxAmplitude ?: 0 }.getOrDefault(0)
                widget?.updateLevel((amp / 32767f).coerceIn(0.06f, 1f))
            }
            if (isRecording) {
                mainHandler.postDelayed(this, 80L)
            }
        }
    }

    /**
     * Idempotent: a second call returns before re-registering callbacks or creating another
     * repository. The first call also schedules one retry of uploads left over from an earlier
     * run.
     */
    fun initialize(application: Application) {
        if (::app.isInitialized) return
        app = application
        repository = MeetingDetailRepository(application.applicationContext)
        application.registerActivityLifecycleCallbacks(this)
        retryPendingRecordings()
    }

    /**
     * The new listener immediately gets the current snapshot, so it does not have to wait for the
     * next tick or transition.
     */
    fun registerListener(listener: Listener) {
        listeners += listener
        listener.onRecorderStateChanged(currentState())
    }

    fun unregisterListener(listener: Listener) {
        listeners -= listener
    }

    fun currentState(): State {
        return State(
            meetingId = activeMeetingId,
            mode = activeMode,
            isRecording = isRecording,
            isPaused = isPaused,
            isUploading = isUploading,
            elapsedSeconds = elapsedSeconds
        )
    }

    fun isRecordingFor(meetingId: String): Boolean {
        return activeMeetingId == meetingId && isRecording
    }

    /**
     * Returns the verified, not yet uploaded file only when it belongs to the given meeting.
     * Otherwise it returns null, including while a different meeting is active.
     */
    fun pendingFinishedRecordingFor(meetingId: String): Pair<File, Int>? {
        val file = pendingFinishedFile ?: return null
        if (activeMeetingId != meetingId) return null
        return file to pendingFinishedDuration
    }

    /**
     * Returns a failure instead of throwing. Any exception during setup rolls back every resource
     * taken so far, so a failed start leaves no focus, service, wake lock or recorder behind.
     */
    fun startSession(meetingId: String, mode: String): Result<Unit> {
        if (isRecording) {
            return Result.failure(IllegalStateException("已有录音进行中"))
        }
        // Files are named by start time in milliseconds inside app-private storage. The .m4a
        // extension later selects the audio/mp4 mime type in enqueuePendingRecording.
        val dir = File(app.filesDir, "meeting_recordings").apply { mkdirs() }
        val file = File(dir, "meeting_${System.currentTimeMillis()}.m4a")
        return runCatching {
            // Focus is requested before anything else. A refusal aborts the start before the
            // foreground service or wake lock is acquired.
            if (!requestRecordingAudioFocus()) {
                throw IllegalStateException("当前有其他语音应用占用音频，请稍后再开始录音")
            }
            RecordingForegroundService.startForRecording(app, meetingId)
            acquireRecordingWakeLock()
            // From Android S the constructor takes a context; older releases only have the
            // deprecated no-argument form.
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(app)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            mediaRecorder = recorder
            // MediaRecorder needs this order: source, then output format, then encoder and its
            // parameters, then output file, then prepare and start. Moving a call out of order
            // throws IllegalStateException. The settings give 16 kHz mono AAC at 64 kbps.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setAudioSamplingRate(16_000)
            recorder.setAudioChannels(1)
            recorder.setAudioEncodingBitRate(64_000)
            recorder.setOutputFile(file.absolutePath)
            // A recorder error records a message and ends the session on the main thread, trying
            // to keep what was already written.
            recorder.setOnErrorListener { _, what, extra ->
                recorderFailureMessage = "录音发生错误($what/$extra)"
                mainHandler.post {
                    interruptAndPersistIfPossible(
                        interruptionReason = recorderFailureMessage ?: "录音发生错误",
                        successToast = "录音被中断，前面已录到的内容已保存",
                        failureMessage = "录音被中断，未能保存已录内容"
                    )
                }
            }
            // An unknown info event only marks the session as failed. Recording continues, but a
            // later finish is routed to salvage instead of a normal stop.
            recorder.setOnInfoListener { _, what, extra ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN) {
                    recorderFailureMessage = "录音状态异常($what/$extra)"
                }
            }
            recorder.prepare()
            recorder.start()
            // The other session fields are assigned only after start succeeds, so the failure
            // branch never sees a half-started recorder marked as recording.
            mediaRecorder = recorder
            recordingFile = file
            pendingFinishedFile = null
            pendingFinishedDuration = 0
            activeMeetingId = meetingId
            activeMode = mode
            elapsedSeconds = 0
            isPaused = false
            isRecording = true
            recorderFailureMessage = null
            pendingSuccessToastMessage = null
            // Removing before posting keeps exactly one instance of each ticker in the queue, even
            // if an old one was still scheduled.
            mainHandler.removeCallbacks(timerRunnable)
            mainHandler.removeCallbacks(amplitudeRunnable)
            mainHandler.postDelayed(timerRunnable, 1000L)
            mainHandler.post(amplitudeRunnable)
            ensureWidget().apply {
                updateTime(0)
                setRecordingPaused(false)
                show(mode)
            }
            // Attaching now, on the next main-loop pass and again after 120 ms re-reads the
            // content view and window insets. rootWindowInsets is null until the decor view is
            // attached, so a later pass can pick up the status bar height.
            attachToCurrentActivity()
            mainHandler.post { attachToCurrentActivity() }
            mainHandler.postDelayed({ attachToCurrentActivity() }, 120L)
            notifyStateChanged()
        }.onFailure {
            file.delete()
            releaseRecorder()
            recordingFile = null
            pendingFinishedFile = null
            pendingFinishedDuration = 0
            activeMeetingId = null
            activeMode = null
            elapsedSeconds = 0
            isPaused = false
            isRecording = false
            recorderFailureMessage = null
            pendingSuccessToastMessage = null
            abandonRecordingAudioFocus()
            RecordingForegroundService.stop(app)
            releaseRecordingWakeLock()
        }
    }

    /**
     * No-op without a recorder. Flags and widget change only after pause or resume returns, so if
     * the platform call throws, the exception is swallowed and the state stays as it was.
     */
    fun pauseOrResume() {
        val recorder = mediaRecorder ?: return
        runCatching {
            if (isPaused) {
                recorder.resume()
                isPaused = false
                widget?.setRecordingPaused(false)
            } else {
                recorder.pause()
                isPaused = true
                widget?.setRecordingPaused(true)
            }
            notifyStateChanged()
        }
    }

    /**
     * Discards the session. The recorder is stopped and released, and the file is deleted. The
     * active meeting id and mode are left as they were.
     */
    fun cancelSession() {
        if (!isRecording) return
        mainHandler.removeCallbacks(timerRunnable)
        mainHandler.removeCallbacks(amplitudeRunnable)
        runCatching { mediaRecorder?.stop() }
        releaseRecorder()
        recordingFile?.delete()
        recordingFile = null
        pendingFinishedFile = null
        pendingFinishedDuration = 0
        recorderFailureMessage = null
        pendingSuccessToastMessage = null
        isRecording = false
        isPaused = false
        abandonRecordingAudioFocus()
        RecordingForegroundService.stop(app)
        releaseRecordingWakeLock()
        widget?.hideRecorder()
        notifyStateChanged()
    }

    /**
     * Fails early when nothing is recording or fewer than 3 ticked seconds have passed. In those
     * cases the recorder keeps running, so the user can carry on.
     */
    fun finishSession(): Result<Unit> {
        if (!isRecording) {
            return Result.failure(IllegalStateException("当前没有录音"))
        }
        if (elapsedSeconds < 3) {
            return Result.failure(IllegalStateException("录音时长太短，至少 3 秒"))
        }
        val file = recordingFile ?: return Result.failure(IllegalStateException("录音文件不存在"))
        mainHandler.removeCallbacks(timerRunnable)
        mainHandler.removeCallbacks(amplitudeRunnable)
        // stopRecorder has to run before releaseRecorder, because stop finalises the MP4 file and
        // release makes the recorder unusable.
        val stopResult = stopRecorder()
        releaseRecorder()
        isRecording = false
        isPaused = false
        abandonRecordingAudioFocus()
        RecordingForegroundService.stop(app)
        releaseRecordingWakeLock()
        widget?.hideRecorder()
        // The timer count is not trusted: after a clean stop the file's real duration is read.
        // Only a verified file becomes the pending finished recording.
        val durationResult = when {
            stopResult.isSuccess -> runCatching {
                verifyCompletedRecording(file).also {
                    pendingFinishedFile = file
                    pendingFinishedDuration = it
                }
            }
            else -> Result.failure(stopResult.exceptionOrNull()!!)
        }
        notifyStateChanged()
        // On success the file is queued and an upload begins. The method still returns as soon as
        // queuing is done, because the upload runs on its own thread.
        if (durationResult.isSuccess) {
            val duration = durationResult.getOrThrow()
            persistFinishedRecording(file, duration)
        }
        // When stopping or verifying fails, salvage re-checks the file. Its exception, if any,
        // becomes the failure returned here, and a successful salvage counts as success.
        return durationResult
            .recoverCatching {
                salvageInterruptedRecording(
                    file = file,
                    successToast = "录音收尾异常，已保存前面已录到的内容",
                    failureMessage = "录音结束失败，未能保存已录内容"
                )
            }
            .map { }
    }

    /**
     * Uploads only when the file could be queued, which needs an active meeting id. Without one
     * the file is neither queued nor uploaded.
     */
    private fun persistFinishedRecording(file: File, durationSeconds: Int) {
        val queued = enqueuePendingRecording(file, durationSeconds) ?: return
        uploadPendingRecordings(showUserFeedback = true)
    }

    /**
     * Only one batch runs at a time. The batch works on a snapshot of the queue taken here, and
     * its ids are remembered so items added during the upload can be picked up afterwards.
     */
    private fun uploadPendingRecordings(showUserFeedback: Boolean) {
        if (isUploading) return
        val queue = loadPendingRecordings()
        if (queue.isEmpty()) return
        val queueIds = queue.map { it.id }.toSet()

        isUploading = true
        notifyStateChanged()
        thread(name = "meeting-recorder-persist", start = true) {
            val successes = mutableListOf<PendingRecording>()
            val failures = mutableListOf<Pair<PendingRecording, String>>()
            // Items are handled one by one. A failed item stays queued for a later retry, and a
            // missing or empty file is dropped from the queue because retrying cannot help.
            queue.forEach { item ->
                val file = File(item.filePath)
                if (!file.exists() || file.length() <= 0L) {
                    removePendingRecording(item.id)
                    failures += item to "录音本地文件不存在，无法上传"
                    return@forEach
                }
                val uploadResult = repository.uploadMeetingRecording(item.meetingId, file, item.mimeType)
                // Saving needs both a successful upload and a returned url. Size and mime type
                // fall back to local values when the upload response leaves them null.
                val saveResult = if (uploadResult.isSuccess) {
                    runCatching {
                        val upload = uploadResult.getOrThrow()
                        val url = upload.url ?: throw IllegalStateException("上传后未返回文件地址")
                        repository.saveMeetingRecording(
                            item.meetingId,
                            url,
                            upload.size ?: safeFileSizeInt(file),
                            upload.mimeType ?: item.mimeType,
                            item.mode,
                            item.durationSeconds
                        ).getOrThrow()
                        true
                    }
                } else {
                    Result.failure(uploadResult.exceptionOrNull()!!)
                }
                // Only after a successful save is the entry removed and the local file deleted. A
                // crash between the two leaves the entry queued, and the next run drops it because
                // the file is gone.
                if (saveResult.isSuccess) {
                    removePendingRecording(item.id)
                    file.delete()
                    successes += item
                } else {
                    failures += item to (saveResult.exceptionOrNull()?.message ?: "录音上传失败")
                }
            }
            // All results are applied on the main thread, so session fields, toasts and listener
            // calls are not touched from the worker.
            mainHandler.post {
                isUploading = false
                if (successes.isNotEmpty()) {
                    // Clears pending state only when the uploaded file is the one from the current
                    // session. Uploads of older queued files leave the current session alone.
                    val finishedPath = recordingFile?.absolutePath
                    if (finishedPath != null && successes.any { it.filePath == finishedPath }) {
                        pendingFinishedFile = null
                        pendingFinishedDuration = 0
                        recordingFile = null
                        recorderFailureMessage = null
                    }
                    notifyStateChanged()
                    if (showUserFeedback) {
                        val message = pendingSuccessToastMessage ?: "会议录音成功保存"
                        pendingSuccessToastMessage = null
                        Toast.makeText(
                            app,
                            message,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // A meeting with several uploaded files gets one persisted callback, because
                    // ids are made distinct first.
                    successes
                        .map { it.meetingId }
                        .distinct()
                        .forEach { meetingId ->
                            listeners.forEach { listener -> listener.onRecordingPersisted(meetingId) }
                        }
                }
                if (failures.isNotEmpty()) {
                    notifyStateChanged()
                    pendingSuccessToastMessage = null
                    val lostFileMessage = "录音本地文件不存在，无法上传"
                    val retryMessage = "录音已保存在本地，网络恢复后会继续上传"
                    if (showUserFeedback) {
                        val toastMessage = if (failures.all { it.second == lostFileMessage }) lostFileMessage else retryMessage
                        Toast.makeText(app, toastMessage, Toast.LENGTH_SHORT).show()
                    }
                    failures
                        .map { it.first.meetingId }
                        .distinct()
                        .forEach { meetingId ->
                            val allLost = failures
                                .filter { it.first.meetingId == meetingId }
                                .all { it.second == lostFileMessage }
                            listeners.forEach { listener ->
                                listener.onRecordingPersistFailed(
                                    meetingId,
                                    if (allLost) lostFileMessage else retryMessage
                                )
                            }
                        }
                }
                // Entries queued while this batch ran are not in the snapshot. If any exist,
                // another batch starts without toasts, since the user already got feedback.
                if (loadPendingRecordings().any { it.id !in queueIds }) {
                    uploadPendingRecordings(showUserFeedback = false)
                }
            }
        }
    }

    /**
     * Runs at most once per process. Posting defers the first queue read until initialize has
     * returned.
     */
    private fun retryPendingRecordings() {
        if (pendingRetryStarted) return
        pendingRetryStarted = true
        mainHandler.post { uploadPendingRecordings(showUserFeedback = false) }
    }

    /**
     * The id joins the meeting id and enqueue time in milliseconds. The mode is normalised to
     * screen or mic, and an entry with the same file path is replaced instead of duplicated.
     */
    private fun enqueuePendingRecording(file: File, durationSeconds: Int): PendingRecording? {
        val meetingId = activeMeetingId ?: return null
        val item = PendingRecording(
            id = "${meetingId}_${System.currentTimeMillis()}",
            meetingId = meetingId,
            mode = if (activeMode == "screen") "screen" else "mic",
            filePath = file.absolutePath,
            mimeType = if (file.extension.equals("m4a", ignoreCase = true)) "audio/mp4" else "audio/webm",
            durationSeconds = durationSeconds,
            createdAtMillis = System.currentTimeMillis()
        )
        synchronized(pendingRecordingsLock) {
            val queue = loadPendingRecordingsLocked()
                .filterNot { it.filePath == item.filePath }
            savePendingRecordingsLocked(queue + item)
        }
        return item
    }

    /**
     * Locked wrapper for callers not already holding pendingRecordingsLock. The Locked variants
     * must only be called inside the lock.
     */
    private fun loadPendingRecordings(): List<PendingRecording> =
        synchronized(pendingRecordingsLock) {
            loadPendingRecordingsLocked()
        }

    /**
     * Tolerant read: a missing key reads as an empty array, and unparsable JSON yields an empty
     * list. optString gives an empty string for absent fields, so entries without id, meeting id
     * or path are skipped. A blank mode becomes mic and a blank mime type becomes audio/mp4.
     */
    private fun loadPendingRecordingsLocked(): List<PendingRecording> {
        val raw = recorderPrefs().getString(KEY_PENDING_RECORDINGS, "[]").orEmpty()
        val arr = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        val result = mutableListOf<PendingRecording>()
        for (index in 0 until arr.length()) {
            val item = arr.optJSONObject(index) ?: continue
            val recording = PendingRecording(
                id = item.optString("id"),
                meetingId = item.optString("meetingId"),
                mode = item.optString("mode").ifBlank { "mic" },
                filePath = item.optString("filePath"),
                mimeType = item.optString("mimeType").ifBlank { "audio/mp4" },
                durationSeconds = item.optInt("durationSeconds"),
                createdAtMillis = item.optLong("createdAtMillis")
            )
            if (recording.id.isBlank() || recording.meetingId.isBlank() || recording.filePath.isBlank()) continue
            result += recording
        }
        return result
    }

    /**
     * Rewrites the whole array each time. apply() updates the in-memory preferences at once and
     * writes to disk asynchronously.
     */
    private fun savePendingRecordingsLocked(items: List<PendingRecording>) {
        val arr = JSONArray()
        items.forEach { item ->
            arr.put(
                JSONObject()
                    .put("id", item.id)
                    .put("meetingId", item.meetingId)
                    .put("mode", item.mode)
                    .put("filePath", item.filePath)
                    .put("mimeType", item.mimeType)
                    .put("durationSeconds", item.durationSeconds)
                    .put("createdAtMillis", item.createdAtMillis)
            )
        }
        recorderPrefs().edit().putString(KEY_PENDING_RECORDINGS, arr.toString()).apply()
    }

    private fun removePendingRecording(id: String) {
        synchronized(pendingRecordingsLock) {
            val queue = loadPendingRecordingsLocked().filterNot { it.id == id }
            savePendingRecordingsLocked(queue)
        }
    }

    private fun recorderPrefs() = app.getSharedPreferences(PREFS_RECORDER, Context.MODE_PRIVATE)

    private data class PendingRecording(
        val id: String,
        val meetingId: String,
        val mode: String,
        val filePath: String,
        val mimeType: String,
        val durationSeconds: Int,
        val createdAtMillis: Long
    )

    /**
     * Clamps so the size fits the Int parameter. A 3 GB file reports Int.MAX_VALUE instead of
     * overflowing to a negative number.
     */
    private fun safeFileSizeInt(file: File): Int = file.length().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    private fun notifyStateChanged() {
        val state = currentState()
        listeners.forEach { it.onRecorderStateChanged(state) }
    }

    /**
     * Created once with the application context and then reused across activities. It is moved
     * between content frames, never recreated.
     */
    private fun ensureWidget(): MeetingFloatingRecorderView {
        widget?.let { return it }
        val view = MeetingFloatingRecorderView(app)
        view.setListener(object : MeetingFloatingRecorderView.Listener {
            // Confirmation is asked only when a live activity can host the dialog. Otherwise the
            // session is cancelled at once.
            override fun onCancel() {
                val activity = currentActivityRef?.get()
                if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                    AlertDialog.Builder(activity)
                        .setTitle("取消录音")
                        .setMessage("确定取消？录音内容将不会保存。")
                        .setNegativeButton("继续录音", null)
                        .setPositiveButton("取消录音") { _, _ -> cancelSession() }
                        .show()
                } else {
                    cancelSession()
                }
            }

            override fun onPauseResume() {
                pauseOrResume()
            }

            override fun onFinish() {
                finishSession().onFailure { error ->
                    error.message?.let { Toast.makeText(app, it, Toast.LENGTH_SHORT).show() }
                }
            }
        })
        widget = view
        return view
    }

    /**
     * Moves the widget into the current activity's content frame when it sits elsewhere.
     * removeView comes first because a view with a parent cannot be added again. The widget is
     * then refreshed from the session fields.
     */
    private fun attachToCurrentActivity() {
        val activity = currentActivityRef?.get() ?: return
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val view = ensureWidget()
        val previousParent = view.parent as? ViewGroup
        if (previousParent !== content) {
            previousParent?.removeView(view)
            content.addView(
                view,
                FrameLayout.LayoutParams(view.currentWidgetWidth(), view.currentWidgetHeight())
            )
        }
        // On Android R and later the widget is pushed below the system bars' top inset. Earlier
        // releases use an inset of 0.
        val statusBarHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.window
                .decorView
                .rootWindowInsets
                ?.getInsets(WindowInsets.Type.systemBars())
                ?.top
                ?: 0
        } else {
            0
        }
        view.setTopInset(statusBarHeight)
        view.show(activeMode ?: "mic")
        view.updateTime(elapsedSeconds)
        view.setRecordingPaused(isPaused)
    }

    private fun releaseRecorder() {
        runCatching { mediaRecorder?.release() }
        mediaRecorder = null
    }

    /**
     * Skipped when a lock is already held. Turning off reference counting means the single release
     * in releaseRecordingWakeLock frees it, however acquire was reached.
     */
    private fun acquireRecordingWakeLock() {
        if (recordingWakeLock?.isHeld == true) return
        val powerManager = app.getSystemService(PowerManager::class.java)
        recordingWakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "${app.packageName}:MeetingRecorder"
        ).apply {
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun releaseRecordingWakeLock() {
        if (recordingWakeLock?.isHeld == true) {
            runCatching { recordingWakeLock?.release() }
        }
        recordingWakeLock = null
    }

    /**
     * Requests exclusive transient focus for speech with delayed gain turned off, so the answer is
     * either granted now or false. The request is kept so it can be abandoned later.
     */
    private fun requestRecordingAudioFocus(): Boolean {
        val audioManager = app.getSystemService(AudioManager::class.java)
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAcceptsDelayedFocusGain(false)
            .setOnAudioFocusChangeListener { focusChange ->
                if (
                    focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                    focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                ) {
                    mainHandler.post {
                        interruptAndPersistIfPossible(
                            interruptionReason = "录音被其他语音应用中断",
                            successToast = "录音被中断，前面已录到的内容已保存",
                            failureMessage = "录音被中断，未能保存已录内容"
                        )
                    }
                }
            }
            .build()
        audioFocusRequest = request
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun abandonRecordingAudioFocus() {
        val audioManager = app.getSystemService(AudioManager::class.java)
        audioFocusRequest?.let {
            audioManager.abandonAudioFocusRequest(it)
        }
        audioFocusRequest = null
    }

    /**
     * A recorded failure message returns failure without calling stop. The caller then releases
     * the recorder without stopping it and sends the file to salvage.
     */
    private fun stopRecorder(): Result<Unit> {
        val failureMessage = recorderFailureMessage
        if (!failureMessage.isNullOrBlank()) {
            return Result.failure(IllegalStateException(failureMessage))
        }
        // MediaRecorder.stop throws a RuntimeException when no valid data was captured. The cause
        // is kept inside the wrapped exception.
        return runCatching {
            mediaRecorder?.stop()
        }.fold(
            onSuccess = { Result.success(Unit) },
            onFailure = { error ->
                Result.failure(
                    IllegalStateException(
                        "录音结束失败，当前录音未能完整保存",
                        error
                    )
                )
            }
        )
    }

    /**
     * Throws for a missing or zero-length file, or a real duration under 3 seconds. Otherwise it
     * returns the rounded-up duration in seconds.
     */
    private fun verifyCompletedRecording(file: File): Int {
        if (!file.exists() || file.length() <= 0L) {
            throw IllegalStateException("录音文件为空，当前录音未能完整保存")
        }
        val duration = readAudioDurationSeconds(file)
        if (duration < 3) {
            throw IllegalStateException("录音文件过短，当前录音未能完整保存")
        }
        return duration
    }

    /**
     * On success it marks the file pending, sets the salvage toast and queues the upload. On
     * failure it clears pending state, deletes the file, tells listeners for the active meeting
     * and rethrows with the failure message.
     */
    private fun salvageInterruptedRecording(
        file: File,
        successToast: String,
        failureMessage: String
    ): Int {
        return runCatching {
            verifyCompletedRecording(file).also { duration ->
                pendingFinishedFile = file
                pendingFinishedDuration = duration
                pendingSuccessToastMessage = successToast
                persistFinishedRecording(file, duration)
            }
        }.getOrElse {
            pendingFinishedFile = null
            pendingFinishedDuration = 0
            pendingSuccessToastMessage = null
            recordingFile = null
            recorderFailureMessage = null
            file.delete()
            activeMeetingId?.let { meetingId ->
                listeners.forEach { listener ->
                    listener.onRecordingPersistFailed(meetingId, failureMessage)
                }
            }
            throw IllegalStateException(failureMessage)
        }
    }

    /**
     * Returns early unless a session is live, so an error and a focus loss arriving together are
     * handled once. The message is stored so any later stopRecorder fails fast.
     */
    private fun interruptAndPersistIfPossible(
        interruptionReason: String,
        successToast: String,
        failureMessage: String
    ) {
        if (!isRecording) return
        mainHandler.removeCallbacks(timerRunnable)
        mainHandler.removeCallbacks(amplitudeRunnable)
        val file = recordingFile ?: return
        recorderFailureMessage = interruptionReason
        runCatching { mediaRecorder?.stop() }
        releaseRecorder()
        isRecording = false
        isPaused = false
        abandonRecordingAudioFocus()
        RecordingForegroundService.stop(app)
        releaseRecordingWakeLock()
        widget?.hideRecorder()
        notifyStateChanged()
        runCatching {
            salvageInterruptedRecording(
                file = file,
                successToast = successToast,
                failureMessage = failureMessage
            )
        }.onFailure {
            // Salvage has already told listeners, and this toast tells the user directly.
            Toast.makeText(app, failureMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Rounds milliseconds up to whole seconds. 2001 ms becomes (2001 + 999) / 1000 = 3, but 2000
     * ms becomes 2 and is rejected by verifyCompletedRecording. The retriever is released whether
     * or not reading succeeds.
     */
    private fun readAudioDurationSeconds(file: File): Int {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?: throw IllegalStateException("无法读取录音时长")
            ((durationMs + 999L) / 1000L).toInt()
        } finally {
            runCatching { retriever.release() }
        }
    }

    /**
     * After start the content view exists, but attaching is posted so the activity's own start
     * work runs first.
     */
    override fun onActivityStarted(activity: Activity) {
        currentActivityRef = WeakReference(activity)
        if (isRecording) mainHandler.post { attachToCurrentActivity() }
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivityRef = WeakReference(activity)
        if (isRecording) attachToCurrentActivity()
    }

    /**
     * Clears the reference only if the destroyed activity is still the tracked one. Another
     * activity may already have started.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (currentActivityRef?.get() === activity) currentActivityRef = null
        val view = widget
        val parent = view?.parent as? ViewGroup
        if (parent != null && parent === activity.findViewById<ViewGroup>(android.R.id.content)) {
            parent.removeView(view)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
