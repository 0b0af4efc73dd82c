/*
 * Shows the result of a scanned code. It parses the raw text into a target user id or a search
 * keyword, then looks the user up on a background thread, then checks friendship before enabling
 * the action button. Screen state lives in four fields (scannedUser, isAlreadyFriend, isLoading,
 * loadingError), which renderState maps onto the status text and the button. All writes to those
 * fields happen on the UI thread, directly or through runOnUiThread. The button then opens a chat,
 * or sends a friend request after a confirmation dialog.
 */
package com.rennetro.app.ui.info

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.caverock.androidsvg.SVG
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityScanResultBinding
import kotlin.concurrent.thread

class ScanResultPlaceholderActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key for the raw scanned text; a missing extra becomes an empty string in
         * onCreate and is then treated as unrecognisable.
         */
        const val EXTRA_SCANNED_CODE = "scanned_code"
    }

    private lateinit var binding: ActivityScanResultBinding
    private lateinit var repository: ScanResultRepository
    /**
     * Both session values are assigned in onCreate before loadScanResult starts, so every
     * background call sees them initialised.
     */
    private lateinit var sessionToken: String
    private lateinit var currentUserId: String
    /**
     * Set only after a successful lookup; handlePrimaryAction does nothing while it is null.
     */
    private var scannedUser: ScanResultRepository.ScannedUser? = null
    private var isAlreadyFriend = false
    /**
     * renderState checks isLoading first, then loadingError, then isAlreadyFriend, so a pending
     * load hides any earlier error.
     */
    private var isLoading = false
    private var loadingError: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Edge-to-edge drawing; the insets listener below pads the root by the system bar heights
        // so content does not sit under them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_white)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_white)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        binding = ActivityScanResultBinding.inflate(layoutInflater)
        setContentView(binding.root)

        repository = ScanResultRepository(AuthBackendConfig.baseUrl(this))
        sessionToken = AuthSessionStore.currentAccessToken(this)
        currentUserId = AuthSessionStore.currentUserId(this)

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.root.updatePadding(top = bars.top, bottom = bars.bottom)
            insets
        }

        val scannedCode = intent.getStringExtra(EXTRA_SCANNED_CODE).orEmpty()

        binding.btnBack.setOnClickListener { finish() }
        binding.tvTitle.text = "扫描结果"
        binding.btnAction.setOnClickListener { handlePrimaryAction() }

        // renderInitial shows placeholders with the button disabled, and loadScanResult then
        // replaces the status and button through renderState.
        renderInitial(scannedCode)
        loadScanResult(scannedCode)
    }

    private data class ParsedScanContent(
        val isValid: Boolean,
        val targetUserId: String?,
        val keyword: String?
    )

    /**
     * Tries, in order, a URI query parameter, an email, a phone-like number, and finally the raw
     * text as a user id. Only empty input is invalid. The elvis chain stops at the first parameter
     * that is present even if blank, so "?targetUserId=&uid=5" skips uid and ends with the whole
     * string as the id. Opaque URIs make getQueryParameter throw, which runCatching absorbs.
     */
    private fun parseScanContent(raw: String): ParsedScanContent {
        val content = raw.trim()
        if (content.isEmpty()) return ParsedScanContent(false, null, null)

        runCatching {
            val uri = Uri.parse(content)
            val targetUserId = uri.getQueryParameter("targetUserId")
                ?: uri.getQueryParameter("userId")
                ?: uri.getQueryParameter("uid")
                ?: uri.getQueryParameter("id")
            if (!targetUserId.isNullOrBlank()) {
                return ParsedScanContent(true, targetUserId.trim(), null)
            }
        }

        if (Patterns.EMAIL_ADDRESS.matcher(content).matches()) {
            return ParsedScanContent(true, null, content)
        }

        /**
         * Only spaces and hyphens are stripped: "138-0013-8000" becomes "13800138000", which has
         * 11 digits. It is a keyword, but the unstripped text is what gets sent.
         */
        val sanitized = content.replace(" ", "").replace("-", "")
        if (sanitized.length >= 11 && sanitized.all { it.isDigit() || it == '+' }) {
            return ParsedScanContent(true, null, content)
        }

        /**
         * Any other non-empty text is taken as a user id as it stands.
         */
        return ParsedScanContent(true, content, null)
    }

    private fun renderInitial(scannedCode: String) {
        binding.tvUserName.text = "扫描结果"
        binding.tvStatus.text = ""
        binding.tvPhone.text = "待识别"
        // Until the lookup returns, the email field shows the scanned text itself.
        binding.tvEmail.text = displayValue(scannedCode.ifBlank { "无法识别该二维码" })
        binding.tvCompany.text = ""
        binding.tvAddress.text = ""
        binding.btnAction.text = "加载中..."
        binding.btnAction.isEnabled = false
    }

    private fun loadScanResult(scannedCode: String) {
        val parsed = parseScanContent(scannedCode)
        if (!parsed.isValid) {
            loadingError = "无法识别该二维码"
            isLoading = false
            renderState()
            return
        }

        // The self check applies only to id matches; a keyword that resolves to the current user
        // is not caught here.
        if (!parsed.targetUserId.isNullOrBlank() && parsed.targetUserId == currentUserId) {
            loadingError = "不能添加自己为好友"
            isLoading = false
            renderState()
            return
        }

        isLoading = true
        loadingError = null
        renderState()

        // lookupUser returns a Result; success with a null user means no match, and is shown as an
        // error rather than a failure.
        Thread {
            val result = repository.lookupUser(
                sessionToken,
                parsed.targetUserId,
                parsed.keyword
            )

            runOnUiThread {
                result.onSuccess { user ->
                    if (user == null) {
                        loadingError = "未找到该用户"
                        isLoading = false
                        renderState()
                        return@onSuccess
                    }

                    scannedUser = user
                    binding.tvUserName.text = preferredName(user)
                    binding.tvPhone.text = displayValue(user.phone)
                    // With no email, the user id is shown in its place.
                    binding.tvEmail.text = displayValue(user.email.ifBlank { user.id })
                    binding.tvCompany.text = ""
                    binding.tvAddress.text = ""
                    binding.tvStatus.text = ""

                    // The avatar loads in parallel with the relationship check and never touches
                    // the loading state.
                    loadAvatarIfNeeded(user.avatarUrl)
                    // isLoading stays true from the earlier assignment until this second request
                    // answers, so the button stays disabled until both calls finish.
                    Thread {
                        val relationship = repository.checkFriendRelationship(sessionToken, user.id)
                        runOnUiThread {
                            relationship.onSuccess { isFriend ->
                                isAlreadyFriend = isFriend
                                isLoading = false
                                loadingError = null
                                renderState()
                            }.onFailure { error ->
                                isLoading = false
                                // The user details stay on screen, but the error disables the
                                // button with "无法添加".
                                loadingError = error.message ?: getString(R.string.network_error)
                                renderState()
                            }
                        }
                    }.start()
                }.onFailure { error ->
                    isLoading = false
                    loadingError = error.message ?: getString(R.string.network_error)
                    renderState()
                }
            }
        }.start()
    }

    /**
     * A blank URL or a failed fetch leaves the avatar unchanged. Bytes are tried as a raster image
     * first, then as SVG, and if neither decodes the thread ends without updating the view.
     */
    private fun loadAvatarIfNeeded(avatarUrl: String) {
        if (avatarUrl.isBlank()) return

        thread {
            repository.fetchAvatar(sessionToken, avatarUrl).onSuccess { bytes ->
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: decodeSvgAvatar(bytes)
                    ?: return@thread
                runOnUiThread {
                    binding.ivAvatar.setImageBitmap(bitmap)
                }
            }
        }
    }

    private fun decodeSvgAvatar(bytes: ByteArray): Bitmap? {
        // Sniffs at most the first 256 bytes, lowercased, for "<svg"; a file whose tag appears
        // later is not treated as SVG.
        val header = bytes.copyOfRange(0, minOf(bytes.size, 256))
            .toString(Charsets.UTF_8)
            .lowercase()
        if (!header.contains("<svg")) return null

        return runCatching {
            val svg = SVG.getFromString(bytes.toString(Charsets.UTF_8))
            // A non-positive document size falls back to 67 pixels on that axis.
            val width = if (svg.documentWidth > 0f) svg.documentWidth.toInt() else 67
            val height = if (svg.documentHeight > 0f) svg.documentHeight.toInt() else 67
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Writing the integer sizes back makes the render match the bitmap dimensions exactly.
            // Any parse or render exception yields null through runCatching.
            svg.documentWidth = width.toFloat()
            svg.documentHeight = height.toFloat()
            svg.renderToCanvas(canvas)
            bitmap
        }.getOrNull()
    }

    /**
     * Taps are ignored while a request is pending, after any error, or before a user is loaded.
     */
    private fun handlePrimaryAction() {
        if (isLoading) return

        val error = loadingError
        if (error != null) {
            // do nothing, loading failed
            return
        }

        val user = scannedUser ?: return

        if (isAlreadyFriend) {
            startActivity(FriendChatActivity.createIntent(this, user.id, preferredName(user), user.avatarUrl))
            return
        }

        // Confirmation is required before sending; cancelling leaves the state untouched.
        MaterialAlertDialogBuilder(
            this,
            R.style.ThemeOverlay_RenneTro_MaterialAlertDialog
        )
            .setTitle("添加好友")
            .setMessage("确认添加该用户为好友？")
            .setNegativeButton("取消", null)
            .setPositiveButton("确认") { _, _ ->
                submitFriendRequest(user)
            }
            .show()
    }

    /**
     * Disables the button for the duration of the request.
     */
    private fun submitFriendRequest(user: ScanResultRepository.ScannedUser) {
        isLoading = true
        loadingError = null
        renderState()

        Thread {
            // Request target: email, then phone, then id as fallback
            val username = displayValue(user.email)
                .ifBlank { displayValue(user.phone) }
                .ifBlank { user.id }

            val result = repository.sendFriendRequest(
                sessionToken,
                username,
                user.id,
                null
            )

            runOnUiThread {
                // The activity may have closed while the request ran; its views and dialogs are
                // then left alone.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // renderState is not called on success, so the button keeps its loading look until
                // the dialog's button finishes the activity.
                result.onSuccess {
                    isLoading = false
                    MaterialAlertDialogBuilder(
                        this,
                        R.style.ThemeOverlay_RenneTro_MaterialAlertDialog
                    )
                        .setTitle("成功")
                        .setMessage("好友申请已发送")
                        .setPositiveButton("确定") { _, _ ->
                            if (!isFinishing) finish()
                        }
                        .show()
                }.onFailure { error ->
                    isLoading = false
                    val errMsg = error.message ?: getString(R.string.network_error)
                    // Storing the error leaves the button disabled as "无法添加", so the request
                    // cannot be retried from this screen.
                    loadingError = errMsg
                    renderState()
                    MaterialAlertDialogBuilder(
                        this,
                        R.style.ThemeOverlay_RenneTro_MaterialAlertDialog
                    )
                        .setTitle("提示")
                        .setMessage(errMsg)
                        .setPositiveButton("确定", null)
                        .show()
                }
            }
        }.start()
    }

    private fun renderState() {
        if (isLoading) {
            binding.tvStatus.text = "加载中..."
            binding.btnAction.text = "加载中..."
            binding.btnAction.isEnabled = false
            binding.btnAction.alpha = 0.7f
        } else if (loadingError != null) {
            binding.tvStatus.text = loadingError
            binding.btnAction.text = "无法添加"
            binding.btnAction.isEnabled = false
            binding.btnAction.alpha = 0.7f
        } else if (isAlreadyFriend) {
            binding.tvStatus.text = ""
            binding.btnAction.text = "去聊天"
            binding.btnAction.isEnabled = true
            binding.btnAction.alpha = 1f
        } else {
            binding.tvStatus.text = ""
            binding.btnAction.text = "添加好友"
            binding.btnAction.isEnabled = true
            binding.btnAction.alpha = 1f
        }
    }

    /**
     * Falls back through name, username, email, phone, then "用户". ifBlank does not skip the text
     * "null": a name of "null" with username "amy" becomes "" after displayValue and ends as "用户".
     */
    private fun preferredName(user: ScanResultRepository.ScannedUser): String {
        val raw = user.name.ifBlank {
            user.username.ifBlank { user.email.ifBlank { user.phone.ifBlank { "用户" } } }
        }
        return displayValue(raw).ifBlank { "用户" }
    }

    /**
     * Trims, and maps "null" in any case, e.g. " NULL ", to an empty string.
     */
    private fun displayValue(value: String): String {
        val trimmed = value.trim()
        return if (trimmed.equals("null", ignoreCase = true)) "" else trimmed
    }
}
