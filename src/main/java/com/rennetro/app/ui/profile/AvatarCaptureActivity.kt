/*
 * Captures a profile photo with CameraX. A preview and an ImageCapture use case are bound to this
 * activity's lifecycle, starting with the front lens. Each shot is written to one fixed cache
 * file, and showCaptured then switches between the live preview and the decoded photo. Retake only
 * switches the view back and does not rebind. Changing lens rebinds the camera and resets the
 * torch. Errors show in a status text and leave the screen open.
 */
package com.rennetro.app.ui.profile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.rennetro.app.R
import java.io.File

/**
 * Takes a new profile photo with the camera. "Use photo" finishes with RESULT_OK and the JPEG's
 * path in [EXTRA_PHOTO_PATH]; the profile tab uploads it.
 */
class AvatarCaptureActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_PHOTO_PATH = "photo_path"
    }

    /**
     * Set only after a bind succeeds; until then capture() does nothing.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * The camera from the latest bind; toggleTorch uses its controls.
     */
    private var camera: Camera? = null
    private var lensFacing = CameraSelector.LENS_FACING_FRONT
    /**
     * Reset on every bind, because a newly bound camera starts with the torch off.
     */
    private var torchOn = false
    /**
     * Every shot overwrites the same file; lazy because cacheDir can't be read before the activity
     * has its context.
     */
    private val photoFile by lazy { File(cacheDir, "avatar_capture.jpg") }

    /**
     * Registered while the object is built, because registerForActivityResult must run before the
     * activity is started. A denial only shows the message.
     */
    private val cameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startCamera() else showStatus("需要相机权限才能拍摄头像")
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_avatar_capture)
        findViewById<View>(R.id.btnCancelCapture).setOnClickListener { finish() }
        findViewById<View>(R.id.cancelTapArea).setOnClickListener { finish() }
        findViewById<View>(R.id.btnCapture).setOnClickListener { capture() }
        findViewById<View>(R.id.btnRetake).setOnClickListener { showCaptured(false) }
        findViewById<View>(R.id.btnUsePhoto).setOnClickListener {
            setResult(RESULT_OK, Intent().putExtra(EXTRA_PHOTO_PATH, photoFile.absolutePath))
            finish()
        }
        findViewById<View>(R.id.btnSwitchCamera).setOnClickListener {
            lensFacing = if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                CameraSelector.LENS_FACING_BACK
            } else {
                CameraSelector.LENS_FACING_FRONT
            }
            // Rebinds with the other lens; the unbindAll inside startCamera releases the previous
            // one.
            startCamera()
        }
        findViewById<ImageButton>(R.id.btnFlashlight).setOnClickListener { toggleTorch() }
        // Sets the UI to live-preview mode before the camera is ready.
        showCaptured(false)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        // The provider arrives asynchronously; the listener runs on the main thread, so views can
        // be updated inside it.
        future.addListener({
            // If the provider can't be obtained, the message is shown and no use case is bound.
            val provider = runCatching { future.get() }.getOrNull() ?: return@addListener showStatus("无法打开相机")
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(findViewById<PreviewView>(R.id.previewView).surfaceProvider)
            }
            val capture = ImageCapture.Builder().build()
            runCatching {
                // Earlier use cases are unbound first so that only one lens is bound at a time.
                provider.unbindAll()
                // Tied to this activity's lifecycle, so the camera closes and reopens with it. A
                // lens the device lacks ends up in onFailure.
                camera = provider.bindToLifecycle(this, CameraSelector.Builder().requireLensFacing(lensFacing).build(), preview, capture)
                imageCapture = capture
                torchOn = false
                findViewById<ImageButton>(R.id.btnFlashlight).setImageResource(R.drawable.ic_avatar_capture_flashlight)
                // Hides any earlier error once a bind succeeds.
                findViewById<TextView>(R.id.tvCameraStatus).visibility = View.GONE
            }.onFailure { showStatus("无法打开相机") }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun capture() {
        val capture = imageCapture ?: return
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(photoFile).build(),
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                // Callbacks run on the main executor, so the UI can be changed directly; the photo
                // is shown only after the file is fully written.
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) = showCaptured(true)

                // On error the live preview stays, so the user can shoot again.
                override fun onError(exception: ImageCaptureException) = showStatus("拍摄失败，请重试")
            }
        )
    }

    private fun toggleTorch() {
        // Does nothing until a camera has been bound.
        val control = camera?.cameraControl ?: return
        torchOn = !torchOn
        // The returned future is not checked, so the icon follows the requested state.
        control.enableTorch(torchOn)
        findViewById<ImageButton>(R.id.btnFlashlight).setImageResource(
            if (torchOn) R.drawable.ic_avatar_capture_flashlight_on else R.drawable.ic_avatar_capture_flashlight
        )
    }

    /** Switches between the live preview with the shutter and the taken photo with retake/use. */
    private fun showCaptured(captured: Boolean) {
        val preview = findViewById<ImageView>(R.id.capturedPreview)
        preview.visibility = if (captured) View.VISIBLE else View.GONE
        // Decodes the saved file at full size; passing null while previewing releases the previous
        // photo.
        preview.setImageBitmap(if (captured) BitmapFactory.decodeFile(photoFile.absolutePath) else null)
        // INVISIBLE rather than GONE keeps the preview's layout space while the photo covers it.
        findViewById<View>(R.id.cameraPreviewHost).visibility = if (captured) View.INVISIBLE else View.VISIBLE
        findViewById<View>(R.id.btnCapture).visibility = if (captured) View.GONE else View.VISIBLE
        findViewById<View>(R.id.btnRetake).visibility = if (captured) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btnUsePhoto).visibility = if (captured) View.VISIBLE else View.GONE
    }

    private fun showStatus(message: String) {
        findViewById<TextView>(R.id.tvCameraStatus).apply {
            text = message
            visibility = View.VISIBLE
        }
    }
}
