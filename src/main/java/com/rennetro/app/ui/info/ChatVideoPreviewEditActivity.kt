/*
 * Shows a local video file on a TextureView, loops it with mute and play/pause controls, and
 * returns the path as an OK result when sent. The launching Intent from createIntent carries the
 * path, and onCreate finishes at once if the path is blank or the file is missing. Playback starts
 * only once the surface texture becomes available, which builds a fresh MediaPlayer in
 * startPlayback. Destroying the surface or the activity releases that player. isMuted and
 * isPlaying outlive player rebuilds, so a new player picks up the current volume, and its prepared
 * callback sets isPlaying back to true.
 */
package com.rennetro.app.ui.info

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Surface
import android.view.TextureView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.rennetro.app.R
import com.rennetro.app.databinding.ActivityChatVideoPreviewEditBinding
import java.io.File

class ChatVideoPreviewEditActivity : AppCompatActivity(), TextureView.SurfaceTextureListener {

    private lateinit var binding: ActivityChatVideoPreviewEditBinding
    private var mediaPlayer: MediaPlayer? = null
    private var videoPath: String = ""
    private var isMuted = false
    private var isPlaying = true
    private var surfaceReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws edge to edge behind black system bars. The inset listeners below add the bar sizes
        // back as padding so the controls stay clear of the bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.black)
        window.navigationBarColor = ContextCompat.getColor(this, android.R.color.black)
        // isNavigationBarContrastEnforced exists only from API 29, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        binding = ActivityChatVideoPreviewEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ViewCompat.setOnApplyWindowInsetsListener(binding.topBar) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Padding is in pixels: the status bar height plus 6, so a 72 px bar gives 78 px of
            // top padding.
            view.updatePadding(top = bars.top + 6)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(binding.controlsContainer) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(bottom = bars.bottom)
            insets
        }

        videoPath = intent.getStringExtra(EXTRA_VIDEO_PATH).orEmpty()
        // With nothing to play, the activity closes without setting a result, so the caller gets
        // the default cancelled result.
        if (videoPath.isBlank() || !File(videoPath).exists()) {
            finish()
            return
        }

        // Registering the listener lets onSurfaceTextureAvailable start playback once the view's
        // texture exists.
        binding.videoSurface.surfaceTextureListener = this
        binding.btnCancel.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        binding.btnMute.setOnClickListener {
            isMuted = !isMuted
            // Volume 0 silences both channels and 1 is full volume. With no player yet, only the
            // flag changes, and startPlayback applies it later.
            mediaPlayer?.setVolume(if (isMuted) 0f else 1f, if (isMuted) 0f else 1f)
            updateMuteIcon()
        }
        binding.btnPlayPause.setOnClickListener {
            // With no player (surface not ready, or setup failed), the tap does nothing.
            val player = mediaPlayer ?: return@setOnClickListener
            if (isPlaying) {
                player.pause()
                isPlaying = false
            } else {
                player.start()
                isPlaying = true
            }
            updatePlayPauseIcon()
        }
        binding.btnSend.setOnClickListener {
            // Frees the player before the path is handed back to the caller.
            releasePlayer()
            // The result carries the incoming path plus a video flag under literal keys that the
            // caller must read by the same strings.
            setResult(
                Activity.RESULT_OK,
                Intent()
                    .putExtra("extra_file_path", videoPath)
                    .putExtra("extra_is_video", true)
            )
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Nothing here resumes playback. It restarts on a play tap, or when a new surface leads to
        // startPlayback.
        mediaPlayer?.pause()
        isPlaying = false
        updatePlayPauseIcon()
    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        surfaceReady = true
        startPlayback(surface)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit

    /**
     * Returning true lets TextureView release the SurfaceTexture itself. The player is freed first
     * because it renders into that texture.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        releasePlayer()
        surfaceReady = false
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    private fun startPlayback(surfaceTexture: SurfaceTexture) {
        // Drops any earlier player so only one renders to the surface.
        releasePlayer()
        // Declared outside the try so the catch can release a player whose setup failed partway.
        var player: MediaPlayer? = null
        try {
            player = MediaPlayer()
            // mediaPlayer is assigned only after the whole apply block succeeds. If setDataSource
            // throws, the field stays null.
            mediaPlayer = player.apply {
                setDataSource(videoPath)
                setSurface(Surface(surfaceTexture))
                isLooping = true
                setVolume(if (isMuted) 0f else 1f, if (isMuted) 0f else 1f)
                // Runs when async preparation ends. It starts playback and forces isPlaying true,
                // even if the user tapped pause before preparation finished.
                setOnPreparedListener { preparedPlayer ->
                    preparedPlayer.start()
                    this@ChatVideoPreviewEditActivity.isPlaying = true
                    updatePlayPauseIcon()
                }
                // Preparation runs asynchronously, so errors during it go to the player's error
                // listener rather than to this catch.
                prepareAsync()
            }
        } catch (e: Exception) {
            player?.release()
            Log.e("ChatVideoPreview", "Playback failed", e)
        }
    }

    private fun releasePlayer() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun updateMuteIcon() {
        binding.btnMute.setImageResource(
            if (isMuted) R.drawable.ic_video_speaker_off else R.drawable.ic_video_speaker_on
        )
        mediaPlayer?.setVolume(if (isMuted) 0f else 1f, if (isMuted) 0f else 1f)
    }

    private fun updatePlayPauseIcon() {
        binding.btnPlayPause.setImageResource(
            if (isPlaying) R.drawable.ic_video_pause else R.drawable.ic_video_play
        )
    }

    companion object {
        private const val EXTRA_VIDEO_PATH = "extra_video_path"

        /**
         * The path must point to an existing file, or the activity closes immediately.
         */
        fun createIntent(context: Context, videoPath: String): Intent {
            return Intent(context, ChatVideoPreviewEditActivity::class.java)
                .putExtra(EXTRA_VIDEO_PATH, videoPath)
        }
    }
}
