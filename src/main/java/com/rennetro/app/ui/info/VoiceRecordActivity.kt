/*
 * Records a single voice clip for a chat screen and hands the result back through setResult
 * extras. Recording starts as soon as microphone permission is present. A 200 ms ticker then
 * updates the time label and the waveform, and it stops the clip at the limit. Cancel, send,
 * transcription and onDestroy all go through stopRecording, the one place that stops the recorder
 * and fixes durationMs. Both result paths check durationMs against the one-second minimum.
 * Transcription runs on a worker thread and reports back on the UI thread, and the `converting`
 * flag blocks a second request while one is running.
 */
package com.rennetro.app.ui.info

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import java.io.File
import kotlin.concurrent.thread

/**
 * Records one voice clip (AAC in an .m4a file) from the moment it opens. Send returns the clip and
 * its length (friend chat); 转文字 returns the clip's text from the backend's speech-to-text
 * (extra_converted_text), which is all the model chat ("model_chat" usage mode) asks for.
 */
class VoiceRecordActivity : AppCompatActivity() {

    companion object {
        /**
         * The token used for transcription; a missing or blank value falls back to the stored
         * session token.
         */
        const val EXTRA_SESSION_TOKEN = "extra_session_token"
        const val EXTRA_USAGE_MODE = "extra_usage_mode"
        const val EXTRA_FILE_PATH = "extra_file_path"
        const val EXTRA_DURATION_MS = "extra_duration_ms"
        const val EXTRA_CONVERTED_TEXT = "extra_converted_text"
        private const val MODE_MODEL_CHAT = "model_chat"
        /**
         * Both send and convertToText reject clips shorter than this.
         */
        private const val MIN_DURATION_MS = 1_000L
        private const val MAX_DURATION_MS = 60_000L
        /**
         * Matched in onRequestPermissionsResult so that results of other requests are ignored.
         */
        private const val REQUEST_RECORD_AUDIO = 31

        /**
         * Only the token is set here, so callers that need the model chat mode must add
         * EXTRA_USAGE_MODE themselves.
         */
        fun createIntent(context: Context, sessionToken: String): Intent =
            Intent(context, VoiceRecordActivity::class.java).putExtra(EXTRA_SESSION_TOKEN, sessionToken)
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null from the start of setup until stopRecording clears it; a null value makes later
     * stops do nothing.
     */
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startedAtMs = 0L
    /**
     * Written only by stopRecording, so it is 0 until the recorder has been stopped once.
     */
    private var durationMs = 0L
    /**
     * True while a transcription request is running.
     */
    private var converting = false
    private lateinit var tvRecordingTime: TextView
    private lateinit var waveformView: ChatVoiceWaveformView

    private val ticker = object : Runnable {
        override fun run() {
            val elapsed = SystemClock.elapsedRealtime() - startedAtMs
            // The label shows minutes and zero-padded seconds; for example, 75,300 ms elapsed
            // shows as 1:15.
            tvRecordingTime.text = String.format("%d:%02d", elapsed / 60_000, elapsed / 1000 % 60)
            // maxAmplitude (0–32767) is scaled to 0–1, with a floor of 0.08 so silence still draws
            // bars. A call that throws is skipped.
            runCatching { recorder?.maxAmplitude }.getOrNull()?.let { waveformView.updateLevel((it / 32767f).coerceIn(0.08f, 1f)) }
            // A clip stops at one minute and is sent as it is.
            if (elapsed >= MAX_DURATION_MS) send() else handler.postDelayed(this, 200L)
        }
    }

    /**
     * Read from the intent each time it is used, not stored.
     */
    private val isModelChat get() = intent.getStringExtra(EXTRA_USAGE_MODE) == MODE_MODEL_CHAT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voice_record)
        tvRecordingTime = findViewById(R.id.tvRecordingTime)
        waveformView = findViewById(R.id.waveformView)
        findViewById<View>(R.id.btnCancel).setOnClickListener { cancel() }
        findViewById<View>(R.id.btnTextConvert).setOnClickListener { convertToText() }
        findViewById<View>(R.id.btnSend).apply {
            // The model chat takes text only, so it has no plain send.
            visibility = if (isModelChat) View.GONE else View.VISIBLE
            setOnClickListener { send() }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecording()
        } else {
            // The result arrives in onRequestPermissionsResult, which starts recording or closes
            // the screen.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_RECORD_AUDIO) return
        // An empty result, as when the request is interrupted, counts as a denial and closes the
        // screen.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startRecording()
        } else {
            Toast.makeText(this, "需要麦克风权限才能录音", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(ticker)
        // If the screen goes away while recording, this frees the microphone; it does nothing if
        // the clip was already stopped.
        stopRecording()
        super.onDestroy()
    }

    private fun startRecording() {
        // A timestamp name gives each recording its own file in the cache directory.
        val file = File(File(cacheDir, "voice_record").apply { mkdirs() }, "voice_${System.currentTimeMillis()}.m4a")
        val started = runCatching {
            MediaRecorder(this).apply {
                // The field is set before setup. If a later call throws, onDestroy's stopRecording
                // can still release this recorder.
                recorder = this
                // MediaRecorder requires source, format, encoder and output to be set in this
                // order before prepare and start.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(44_100)
                setAudioEncodingBitRate(64_000)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
        }
        started.onSuccess {
            recorder = it
            outputFile = file
            // Time is counted from after start() succeeds, so setup time is not part of the clip's
            // length.
            startedAtMs = SystemClock.elapsedRealtime()
            waveformView.startWaveform()
            handler.post(ticker)
        }.onFailure {
            Toast.makeText(this, "无法开始录音", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /** Stops the recorder once; the clip's length is the time it ran. */
    private fun stopRecording(): File? {
        // A repeated call keeps the first duration and just returns the same file.
        val active = recorder ?: return outputFile
        recorder = null
        handler.removeCallbacks(ticker)
        durationMs = SystemClock.elapsedRealtime() - startedAtMs
        // stop() throws if no audio was captured, for example right after start; the error is
        // swallowed so that release still runs.
        runCatching { active.stop() }
        active.release()
        waveformView.setStaticWaveform()
        return outputFile
    }

    private fun send() {
        // In model chat, both the send button and the one-minute limit lead to transcription.
        if (isModelChat) return convertToText()
        // A null file means recording never started.
        val file = stopRecording() ?: return finish()
        if (durationMs < MIN_DURATION_MS) {
            Toast.makeText(this, "说话时间太短", Toast.LENGTH_SHORT).show()
            file.delete()
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        // The path and the length in milliseconds, for example 4,520 for a 4.5-second clip.
        setResult(RESULT_OK, Intent().putExtra(EXTRA_FILE_PATH, file.absolutePath).putExtra(EXTRA_DURATION_MS, durationMs))
        finish()
    }

    private fun convertToText() {
        if (converting) return
        val file = stopRecording() ?: return finish()
        // The file check also covers a recorder that stopped without writing. The screen closes
        // without setting a result, so the caller sees the default cancel.
        if (durationMs < MIN_DURATION_MS || !file.exists()) {
            Toast.makeText(this, "说话时间太短", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        converting = true
        tvRecordingTime.text = "正在转文字…"
        val token = intent.getStringExtra(EXTRA_SESSION_TOKEN)?.takeIf { it.isNotBlank() }
            ?: AuthSessionStore.currentAccessToken(this)
        val repository = FriendChatRepository(AuthBackendConfig.baseUrl(this))
        // The network call runs off the UI thread; its Result is handled back on it.
        thread(name = "voice-record-transcribe") {
            val result = repository.transcribeVoice(token, file, durationMs.toInt())
            runOnUiThread {
                // After a failure the screen stays open. A new tap sends the same file again,
                // because stopRecording then returns the stored outputFile.
                converting = false
                result.onSuccess { text ->
                    file.delete()
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_CONVERTED_TEXT, text))
                    finish()
                }.onFailure {
                    Toast.makeText(this, it.message ?: "转文字失败", Toast.LENGTH_SHORT).show()
                    tvRecordingTime.text = "转文字失败"
                }
            }
        }
    }

    private fun cancel() {
        // Deletes the file when there is one; nothing is deleted if recording never started.
        stopRecording()?.delete()
        setResult(RESULT_CANCELED)
        finish()
    }
}
