/*
 * Runs a full-screen CameraX capture screen that saves a JPEG on a tap, or an MP4 while the
 * capture button is held, into the cache directory. It then opens a preview screen for result with
 * the file path. onCreate wires the controls and checks permissions, and startCamera binds
 * preview, photo and video use cases to the activity lifecycle. releaseCamera unbinds everything
 * before a preview opens and whenever the activity stops. A RESULT_OK from the preview is passed
 * on as this activity's result and the screen finishes, while any other result reopens the camera.
 * The usage-mode extra decides whether video recording and the microphone permission are used at
 * all.
 */
package com.rennetro.app.ui.info

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.common.util.concurrent.ListenableFuture
import com.rennetro.app.R
import com.rennetro.app.databinding.ActivityChatCaptureBinding
import java.io.File
import java.util.concurrent.Executors

class ChatCaptureActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ChatCapture"
        const val EXTRA_FILE_PATH = "extra_file_path"
        const val EXTRA_IS_VIDEO = "extra_is_video"
        /**
         * Read once in onCreate, where a missing or blank value falls back to USAGE_MODE_CHAT;
         * only USAGE_MODE_MODEL_CHAT turns video recording off.
         */
        const val EXTRA_USAGE_MODE = "extra_usage_mode"
        const val USAGE_MODE_CHAT = "chat"
        const val USAGE_MODE_MODEL_CHAT = "model_chat"

        /**
         * The returned Intent carries no usage mode, so the screen opened with it runs in chat
         * mode with video enabled.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, ChatCaptureActivity::class.java)
        }
    }

    private lateinit var binding: ActivityChatCaptureBinding
    /**
     * Receives the photo-saved callbacks, which therefore hop back to the main thread for UI work;
     * it is shut down in onDestroy.
     */
    private val cameraExecutor = Executors.newSingleThreadExecutor()

    /**
     * Replaced on every startCamera and cleared by releaseCamera; if it is cleared before the
     * provider listener runs, that listener reads null and binds nothing.
     */
    private var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    private var imageCapture: ImageCapture? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Non-null only after a successful bind; onResume treats null as "camera not running", and the
     * torch controls read flash and torch state from it.
     */
    private var activeCamera: Camera? = null
    private var activeRecording: Recording? = null

    private var lensFacing = CameraSelector.LENS_FACING_BACK
    private var usageMode = USAGE_MODE_CHAT
    /**
     * Set before a recording starts and cleared only by the Finalize event, so taps cannot take a
     * photo and a second long press cannot start another recording in between.
     */
    private var isRecording = false

    /**
     * A request may hold only RECORD_AUDIO, in which case perms has no CAMERA entry and the
     * self-check decides; a denied microphone alone never blocks the camera.
     */
    private val requestPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        if (perms[Manifest.permission.CAMERA] == true ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        } else {
            showPermissionDeniedAlert()
        }
    }

    /**
     * Shared by the photo and video previews: OK forwards their data and closes, while back or
     * cancel rebinds the camera that was released before launch.
     */
    private val previewLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, result.data)
            finish()
        } else {
            startCamera()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws edge to edge behind black system bars; on Q and later the navigation-bar contrast
        // scrim is turned off as well.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.black)
        window.navigationBarColor = ContextCompat.getColor(this, android.R.color.black)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        binding = ActivityChatCaptureBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra becomes "" via orEmpty and then "chat" via ifBlank, so usageMode is
        // never null or blank.
        usageMode = intent.getStringExtra(EXTRA_USAGE_MODE).orEmpty().ifBlank { USAGE_MODE_CHAT }

        // Only the bottom padding follows the system-bar inset, keeping the controls above the
        // navigation bar; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.controlBar) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, sys.bottom)
            insets
        }

        // A tap on the stage outside the controls cancels the whole capture.
        binding.cameraStage.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        binding.btnCapture.setOnClickListener {
            if (!isRecording) {
                capturePhoto()
            }
        }

        // Returning true consumes the long press so no click follows; in model-chat mode it only
        // shows the alert.
        binding.btnCapture.setOnLongClickListener {
            if (!supportsVideoRecording()) {
                showUnsupportedVideoAlert()
                return@setOnLongClickListener true
            }
            startVideoRecording()
            true
        }

        // Releasing the capture button ends a long-press recording.
        binding.btnCapture.setOnTouchListener { _, event ->
            if (isRecording && event.action == MotionEvent.ACTION_UP) {
                stopVideoRecording()
            }
            // Returning false lets the button still detect clicks and long presses from the same
            // touch stream.
            false
        }

        binding.btnFlashlight.setOnClickListener {
            toggleTorch()
        }

        binding.btnSwitchCamera.setOnClickListener {
            switchCamera()
        }

        ensureCameraAccessAndStart()
    }

    /**
     * Restarts the camera after onStop released it, for example when returning from settings with
     * the permission now granted.
     */
    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            && activeCamera == null) {
            startCamera()
        }
    }

    /**
     * Releasing here frees the camera while another activity, such as a preview, is in front.
     */
    override fun onStop() {
        super.onStop()
        releaseCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseCamera()
        cameraExecutor.shutdown()
    }

    /**
     * In model-chat mode audio counts as granted. Example in chat mode: camera granted, audio not,
     * so RECORD_AUDIO is requested and the camera starts at once; the request callback then calls
     * startCamera again because CAMERA is held.
     */
    private fun ensureCameraAccessAndStart() {
        val cameraPermissionGranted =
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val audioPermissionGranted =
            !supportsVideoRecording() ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

        when {
            cameraPermissionGranted && audioPermissionGranted -> startCamera()
            cameraPermissionGranted && !audioPermissionGranted && supportsVideoRecording() -> {
                requestPermissions.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
                startCamera()
            }
            // The system reports a rationale after an earlier camera denial, so the settings
            // dialog is shown instead of a new request.
            shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) -> {
                showPermissionDeniedAlert()
            }
            else -> {
                val permissions = if (supportsVideoRecording()) {
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                } else {
                    arrayOf(Manifest.permission.CAMERA)
                }
                requestPermissions.launch(permissions)
            }
        }
    }

    /**
     * Capture stays disabled and a status line shows until binding succeeds, because imageCapture
     * is not usable before then.
     */
    private fun startCamera() {
        binding.tvStatus.text = "正在打开相机..."
        binding.tvStatus.visibility = View.VISIBLE
        binding.btnCapture.isEnabled = false

        cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture?.addListener({
            // The listener runs on the main executor and may arrive after the activity is closing,
            // when binding to its lifecycle is skipped.
            if (isDestroyed || isFinishing) {
                return@addListener
            }

            // Yields null, and so binds nothing, when the future was cleared or get throws.
            val cameraProvider = runCatching { cameraProviderFuture?.get() }.getOrNull() ?: return@addListener
            val preview = Preview.Builder().build().apply {
                setSurfaceProvider(binding.previewView.surfaceProvider)
            }

            imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetRotation(binding.previewView.display?.rotation ?: 0)
                .build()

            val recorder = Recorder.Builder()
                .setQualitySelector(QualitySelector.from(Quality.HIGHEST))
                .build()
            videoCapture = VideoCapture.withOutput(recorder)

            val cameraSelector = CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build()

            try {
                // Unbinding first lets a rebind, for example after switchCamera, replace the old
                // use cases instead of adding to them.
                cameraProvider.unbindAll()
                // Preview, photo and video are bound together; if the chosen lens cannot serve
                // this combination or is absent, the exception lands in the catch below.
                activeCamera = cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageCapture,
                    videoCapture
                )
                binding.tvStatus.visibility = View.GONE
                binding.btnCapture.isEnabled = true
                updateTorchAvailability()
            } catch (e: Exception) {
                Log.e(TAG, "Camera start failed", e)
                if (!isDestroyed && !isFinishing) {
                    binding.tvStatus.text = "相机启动失败"
                    binding.tvStatus.visibility = View.VISIBLE
                    binding.btnCapture.isEnabled = false
                }
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Every step tolerates state that is already cleared, so onStop, onDestroy and the capture
     * callbacks can each call this in turn.
     */
    private fun releaseCamera() {
        activeRecording?.stop()
        activeRecording = null
        runCatching {
            ProcessCameraProvider.getInstance(this).get().unbindAll()
        }
        cameraProviderFuture = null
        activeCamera = null
        imageCapture = null
        videoCapture = null
    }

    private fun capturePhoto() {
        val imageCapture = imageCapture ?: return
        // Files are named by the current milliseconds and written to cacheDir, the path later
        // handed to the preview.
        val outputFile = File(cacheDir, "chat_capture_${System.currentTimeMillis()}.jpg")
        val outputOptions = ImageCapture.OutputFileOptions.Builder(outputFile).build()

        // Blocks repeat taps until the save ends; on error it is re-enabled here, otherwise the
        // next startCamera enables it.
        binding.btnCapture.isEnabled = false
        imageCapture.takePicture(
            outputOptions,
            cameraExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    // The camera is released before the preview launches so it is free while the
                    // preview is shown.
                    runOnUiThread {
                        if (isDestroyed || isFinishing) return@runOnUiThread
                        releaseCamera()
                        previewLauncher.launch(
                            ChatCapturePreviewActivity.createIntent(this@ChatCaptureActivity, outputFile.absolutePath)
                        )
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    Log.e(TAG, "Photo capture failed", exception)
                    runOnUiThread {
                        binding.btnCapture.isEnabled = true
                        binding.tvStatus.text = exception.message ?: "拍照失败"
                        binding.tvStatus.visibility = View.VISIBLE
                    }
                }
            }
        )
    }

    private fun startVideoRecording() {
        // Model-chat mode, an unbound camera, or a recording already running each make this call
        // do nothing.
        if (!supportsVideoRecording()) return
        val videoCapture = videoCapture ?: return
        if (isRecording) return

        val outputFile = File(cacheDir, "chat_capture_${System.currentTimeMillis()}.mp4")
        val outputOptions = FileOutputOptions.Builder(outputFile).build()

        // The UI switches to recording mode before start; only the Finalize event below switches
        // it back.
        isRecording = true
        binding.tvModeLabel.text = "RECORDING"
        binding.tvModeLabel.setTextColor(0xFFFF4747.toInt())
        binding.btnCapture.visibility = View.INVISIBLE
        binding.recordingProgress.startAnimation()

        activeRecording = videoCapture.output
            .prepareRecording(this, outputOptions)
            .apply {
                // Audio is added only if the microphone is granted when recording begins;
                // otherwise the MP4 has no sound.
                if (ContextCompat.checkSelfPermission(this@ChatCaptureActivity, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    withAudioEnabled()
                }
            }
            .start(ContextCompat.getMainExecutor(this)) { event ->
                when (event) {
                    is VideoRecordEvent.Finalize -> {
                        isRecording = false
                        binding.tvModeLabel.text = "PHOTO"
                        binding.tvModeLabel.setTextColor(0xFFF7D615.toInt())
                        binding.btnCapture.visibility = View.VISIBLE
                        binding.recordingProgress.stopAnimation()
                        // On success, unless the screen is closing, the camera is released and the
                        // video preview opens; on error the failure is only logged and the camera
                        // stays bound for another try.
                        if (!event.hasError()) {
                            if (isDestroyed || isFinishing) return@start
                            releaseCamera()
                            previewLauncher.launch(
                                ChatVideoPreviewEditActivity.createIntent(
                                    this,
                                    outputFile.absolutePath
                                )
                            )
                        } else {
                            Log.e(TAG, "Video recording error: ${event.cause?.message}")
                        }
                    }
                }
            }
    }

    private fun stopVideoRecording() {
        // Stopping ends the recording asynchronously; isRecording stays true until the Finalize
        // event arrives.
        if (!supportsVideoRecording()) return
        activeRecording?.stop()
        activeRecording = null
    }

    private fun supportsVideoRecording(): Boolean {
        return usageMode != USAGE_MODE_MODEL_CHAT
    }

    private fun showUnsupportedVideoAlert() {
        MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_RenneTro_MaterialAlertDialog)
            .setMessage("模型对话暂不支持视频拍摄")
            .setPositiveButton("知道了", null)
            .show()
    }

    /**
     * Only the back lens with a flash unit toggles; a torch state that has not yet been reported
     * counts as off.
     */
    private fun toggleTorch() {
        val camera = activeCamera ?: return
        if (camera.cameraInfo.hasFlashUnit() && lensFacing == CameraSelector.LENS_FACING_BACK) {
            val current = camera.cameraInfo.torchState.value == TorchState.ON
            camera.cameraControl.enableTorch(!current)
            // The requested state is passed directly because the torch state updates only after
            // enableTorch completes.
            updateFlashlightIcon(!current)
        }
    }

    /**
     * Flips between back and front and rebinds through startCamera, which also refreshes torch
     * availability.
     */
    private fun switchCamera() {
        lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }
        startCamera()
    }

    private fun updateTorchAvailability() {
        val hasFlash = activeCamera?.cameraInfo?.hasFlashUnit() == true
        val available = lensFacing == CameraSelector.LENS_FACING_BACK && hasFlash
        binding.btnFlashlight.isEnabled = available
        // A disabled button is dimmed to 0.35 alpha instead of hidden.
        binding.btnFlashlight.alpha = if (available) 1f else 0.35f
        updateFlashlightIcon()
    }

    private fun updateFlashlightIcon(isOn: Boolean? = null) {
        // With no argument the state is read from the camera; the "on" icon needs the button to be
        // enabled too.
        val torchOn = isOn ?: (activeCamera?.cameraInfo?.torchState?.value == TorchState.ON)
        binding.btnFlashlight.setImageResource(
            if (torchOn && binding.btnFlashlight.isEnabled) {
                R.drawable.ic_avatar_capture_flashlight_on
            } else {
                R.drawable.ic_avatar_capture_flashlight
            }
        )
    }

    /**
     * Cancel closes the screen; the settings button leaves it open, so onResume starts the camera
     * if access was granted there.
     */
    private fun showPermissionDeniedAlert() {
        MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_RenneTro_MaterialAlertDialog)
            .setTitle("需要您开启相机使用权限")
            .setMessage("请前往设置中开启相机权限")
            .setNegativeButton("取消") { _, _ -> finish() }
            .setPositiveButton("去设置") { _, _ ->
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null)
                    )
                )
            }
            .show()
    }
}
