/*
 * Lets the user look up another user by a typed or preset keyword and send that user a friend
 * request. performLookup records the keyword, clears the preview and runs the repository lookup on
 * a background thread. Results come back on the UI thread and feed renderState, which draws the
 * single result row from the shared fields searchKeyword, previewUser, isLookingUp and isSending.
 * A found user's avatar is fetched and decoded separately. Tapping the row opens a dialog that
 * sends the request with an optional message. onCreate must set repository and sessionToken before
 * any lookup runs.
 */
package com.rennetro.app.ui.info

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.caverock.androidsvg.SVG
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivitySearchPhoneBinding
import java.util.Locale
import kotlin.concurrent.thread

class SearchPhoneActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra holding a keyword; if it is non-blank after trimming, onCreate fills the
         * search box and starts a lookup at once.
         */
        const val EXTRA_PRESET_KEYWORD = "preset_keyword"
    }

    private lateinit var binding: ActivitySearchPhoneBinding
    private lateinit var repository: FriendSearchRepository
    private lateinit var sessionToken: String

    /**
     * Last keyword passed to performLookup; it is the target of a friend request and the check for
     * stale lookup results, and while it is blank the result row stays hidden.
     */
    private var searchKeyword: String = ""
    private var previewUser: FriendSearchRepository.FriendCandidate? = null
    private var isLookingUp = false
    private var isSending = false
    /**
     * Makes onResume focus the search box and show the keyboard only the first time, not on every
     * return to this screen.
     */
    private var isFirstAppear = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Draws edge to edge; the insets listener below pads contentHost so content clears the
        // system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_white)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_white)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        binding = ActivitySearchPhoneBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val baseUrl = AuthBackendConfig.baseUrl(this)
        repository = FriendSearchRepository(baseUrl)
        sessionToken = AuthSessionStore.currentAccessToken(this)

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Keeps the horizontal padding and takes top and bottom from the system bars; the
            // insets are returned unconsumed so child views still receive them.
            binding.contentHost.setPadding(binding.contentHost.paddingLeft, bars.top,
                binding.contentHost.paddingRight, bars.bottom)
            insets
        }

        binding.btnBack.setOnClickListener { finish() }

        // Treats IME GO or a hardware Enter key-down as a submit; returning isEnter consumes those
        // events even when the trimmed text is empty and no lookup starts.
        binding.etSearch.setOnEditorActionListener { _, actionId, event ->
            val isEnter = actionId == EditorInfo.IME_ACTION_GO ||
                (event?.keyCode == android.view.KeyEvent.KEYCODE_ENTER &&
                    event.action == android.view.KeyEvent.ACTION_DOWN)
            if (isEnter) {
                val k = binding.etSearch.text?.toString()?.trim().orEmpty()
                if (k.isNotEmpty()) {
                    hideKeyboard()
                    performLookup(k)
                }
            }
            isEnter
        }

        binding.resultRow.setOnClickListener { sendFriendRequest() }
        binding.root.setOnClickListener { hideKeyboard() }

        // A preset keyword starts a lookup before the first onResume; without one, renderState
        // hides the result row because searchKeyword is blank.
        val name = intent.getStringExtra(EXTRA_PRESET_KEYWORD)?.trim().orEmpty()
        if (name.isNotEmpty()) {
            binding.etSearch.setText(name)
            performLookup(name)
        } else {
            renderState()
        }
    }

    override fun onResume() {
        super.onResume()
        if (isFirstAppear) {
            isFirstAppear = false
            binding.etSearch.requestFocus()
            // Posted so the keyboard request runs after the focus request has been handled.
            binding.etSearch.post {
                val imm = getSystemService(InputMethodManager::class.java)
                imm?.showSoftInput(binding.etSearch, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    // ── Logic ────────────────────────────────────────────

    private fun performLookup(keyword: String) {
        val k = keyword.trim()
        if (k.isEmpty()) return
        // Set before the thread starts so renderState shows the keyword with the querying subtitle
        // straight away.
        searchKeyword = k
        previewUser = null
        isLookingUp = true
        renderState()

        thread {
            val result = repository.lookupCandidate(sessionToken, k)
            runOnUiThread {
                // Drops a result whose keyword no longer matches, so an older lookup that finishes
                // late cannot overwrite a newer search.
                if (searchKeyword != k) return@runOnUiThread
                isLookingUp = false
                // A failed lookup leaves previewUser null, and the row falls back to the raw
                // keyword with the send prompt.
                previewUser = result.getOrNull()
                renderState()
                val user = previewUser
                if (user != null) {
                    // A blank URL counts as no avatar, so the generated initial stays.
                    val avatarUrl = user.avatarUrl?.takeIf { it.isNotBlank() }
                    if (avatarUrl != null) {
                        loadAvatar(avatarUrl)
                    }
                }
            }
        }
    }

    private fun loadAvatar(avatarUrl: String) {
        thread {
            val bytesResult = repository.fetchAvatar(sessionToken, avatarUrl)
            // On a fetch failure, or when neither decoder yields a bitmap, the initial avatar set
            // by renderState stays.
            bytesResult.onSuccess { bytes ->
                // Try decoding as bitmap (PNG/JPEG), then fall back to SVG
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: decodeSvgAvatar(bytes)
                    ?: return@onSuccess
                runOnUiThread {
                    // Applies the bitmap only while the preview still has this URL, so an avatar
                    // from an earlier lookup is not shown for a newer one.
                    if (previewUser?.avatarUrl == avatarUrl) binding.ivAvatar.setImageBitmap(bmp)
                }
            }
        }
    }

    private fun decodeSvgAvatar(bytes: ByteArray): Bitmap? {
        // Check if SVG
        val header = bytes.copyOfRange(0, minOf(bytes.size, 256))
        val headerStr = String(header, Charsets.UTF_8).lowercase(Locale.ROOT)
        if (!headerStr.contains("<svg")) return null
        // Any parse or render exception yields null, and loadAvatar then keeps the initial avatar.
        return kotlin.runCatching {
            val svg = SVG.getFromString(String(bytes, Charsets.UTF_8))
            // Missing or zero document sizes fall back to 36 pixels; the result is raw pixels, not
            // dp.
            val w = if (svg.documentWidth > 0f) svg.documentWidth.toInt() else 36
            val h = if (svg.documentHeight > 0f) svg.documentHeight.toInt() else 36
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            // Sets the document size to the truncated integers, for example 24.7 becomes 24, so
            // the rendering matches the bitmap bounds.
            svg.documentWidth = w.toFloat()
            svg.documentHeight = h.toFloat()
            svg.renderToCanvas(canvas)
            bmp
        }.getOrNull()
    }

    private fun sendFriendRequest() {
        // Blocks a request with no keyword and a second tap while one is in flight.
        if (searchKeyword.isBlank() || isSending) return

        val input = EditText(this).apply {
            hint = "附言（可选）"
            setTextColor(ContextCompat.getColor(this@SearchPhoneActivity, R.color.text_primary))
            setHintTextColor(ContextCompat.getColor(this@SearchPhoneActivity, R.color.text_secondary))
            setPadding(32, 24, 32, 24)
        }

        MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_RenneTro_MaterialAlertDialog)
            .setTitle("发送好友申请")
            .setMessage("向 $searchKeyword 发送好友申请？")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("发送") { _, _ ->
                isSending = true
                // isSending shows the progress bar and makes the guard above reject repeat taps
                // until the reply arrives.
                renderState()
                thread {
                    val token = sessionToken
                    val keyword = searchKeyword
                    // Null when the lookup failed or is still running, in which case only the
                    // keyword and message identify the target.
                    val friendId = previewUser?.id
                    val msg = input.text?.toString().orEmpty()
                    val result = repository.sendFriendRequest(token, keyword, friendId, msg)
                    runOnUiThread {
                        // Skips UI updates once the activity is closing, so no dialog is shown on
                        // a dead window.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        isSending = false
                        renderState()
                        result.onSuccess {
                            showAlert("成功", "好友申请已发送")
                        }.onFailure {
                            showAlert("提示", it.message ?: "发送失败")
                        }
                    }
                }
            }
            .show()
    }

    // ── Render ───────────────────────────────────────────

    private fun renderState() {
        // The progress bar reflects only sending; lookup progress is shown through the subtitle
        // text instead.
        binding.progressBar.visibility = if (isSending) View.VISIBLE else View.GONE

        if (searchKeyword.isBlank()) {
            binding.resultRow.visibility = View.GONE
            return
        }

        binding.resultRow.visibility = View.VISIBLE

        val user = previewUser
        if (user != null) {
            val name = preferredName(user)
            binding.tvResultTitle.text = name
            val parts = mutableListOf<String>()
            // Blank fields are left out, so a user with an email and no phone shows the email, the
            // separator and then the prompt.
            if (user.email.isNotBlank()) parts.add(user.email)
            if (user.phone.isNotBlank()) parts.add(user.phone)
            parts.add("点击发送好友申请")
            binding.tvResultSubtitle.text = parts.joinToString("  ·  ")
            // Resets to the initial avatar on every render; loadAvatar replaces it afterwards when
            // an image arrives.
            binding.ivAvatar.setImageBitmap(makeInitialAvatar(name))
        } else {
            binding.tvResultTitle.text = searchKeyword
            binding.tvResultSubtitle.text = if (isLookingUp) "正在查询用户信息..." else "点击发送好友申请"
            binding.ivAvatar.setImageBitmap(makeInitialAvatar(searchKeyword))
        }
    }

    // ── Helpers ──────────────────────────────────────────

    private fun preferredName(user: FriendSearchRepository.FriendCandidate): String =
        user.name.ifBlank { user.username.ifBlank { user.email.ifBlank { user.phone.ifBlank { searchKeyword } } } }

    private fun makeInitialAvatar(name: String): Bitmap {
        // 36 dp in pixels, for example 99 at a density of 2.75.
        val size = dp(36)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(this@SearchPhoneActivity, R.color.primary_blue)
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, bgPaint)

        // Uses the first character uppercased, so "  alice" gives "A", and a blank name gives "?".
        val letter = name.trim().ifBlank { "?" }.take(1).uppercase()
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(this@SearchPhoneActivity, R.color.bg_white)
            textAlign = Paint.Align.CENTER
            textSize = size * 0.46f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // Ascent is negative and descent positive, so subtracting their average puts the glyph's
        // visual center at the circle's center.
        val baseline = size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(letter, size / 2f, baseline, textPaint)
        return bmp
    }

    /**
     * Truncates toward zero, so fractional pixels are dropped.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    private fun hideKeyboard() {
        // Does nothing when no view has focus.
        currentFocus?.let { focused ->
            val imm = getSystemService(InputMethodManager::class.java)
            imm?.hideSoftInputFromWindow(focused.windowToken, 0)
        }
    }

    /**
     * One-button dialog that reports the outcome of a friend request.
     */
    private fun showAlert(title: String, message: String) {
        MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_RenneTro_MaterialAlertDialog)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("确定", null)
            .show()
    }
}
