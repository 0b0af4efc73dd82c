/*
 * Shows one incoming friend request and lets the user accept or reject it. All request fields
 * arrive as Intent extras: createIntent writes them and readIntent reads them back with the same
 * keys, so a new field must be added to both. The screen shows the requester's name and contact
 * lines, and an avatar loaded the same way as on the list screen at 80dp. Accept and Reject each
 * open a confirm dialog. The repository call then runs on a background thread, and its result
 * returns to the UI thread. That result either shows a success dialog that closes the screen or
 * shows a toast. The shared getDp helper multiplies by the system display density and drops the
 * fraction.
 */
package com.rennetro.app.ui.contacts

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import com.caverock.androidsvg.SVG
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityRequesterDetailBinding
import com.rennetro.app.model.FriendAPIService
import java.util.Locale
import kotlin.concurrent.thread

/** Converts a dp value to pixels using the system display density. */
fun getDp(value: Int): Int = (value * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Holds no request data of its own beyond the Intent. Recreating the activity rebuilds requestItem
 * from the same extras.
 */
class RequesterDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRequesterDetailBinding
    private lateinit var repository: ContactsRepository
    private lateinit var friendAPIService: FriendAPIService
    private var currentUserId: String = ""
    private var sessionToken: String = ""
    // Set in onCreate before bindContent or any click handler can read it.
    private lateinit var requestItem: ContactsRepository.FriendRequestItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_white)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_white)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        binding = ActivityRequesterDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        repository = ContactsRepository(AuthBackendConfig.baseUrl(this))
        friendAPIService = FriendAPIService(AuthBackendConfig.baseUrl(this))
        currentUserId = AuthSessionStore.currentUserId(this)
        sessionToken = AuthSessionStore.currentAccessToken(this)
        // Missing extras become empty strings, so every field is non-null. handleRequest then
        // checks for a blank id.
        requestItem = readIntent(intent)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnAccept.setOnClickListener { confirmHandle(accept = true) }
        binding.btnReject.setOnClickListener { confirmHandle(accept = false) }

        // Unlike the list screen, the bottom inset goes onto the button container. The buttons
        // then sit above the navigation bar and not under it.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.topBar.updateLayoutParams {
                height = getDp(48) + systemBars.top
            }
            binding.topBar.setPadding(binding.topBar.paddingLeft, systemBars.top, binding.topBar.paddingRight, binding.topBar.paddingBottom)
            binding.buttonContainer.setPadding(binding.buttonContainer.paddingLeft, binding.buttonContainer.paddingTop, binding.buttonContainer.paddingRight, systemBars.bottom)
            insets
        }

        bindContent()
    }

    // region Content Binding

    private fun bindContent() {
        binding.tvName.text = requestItem.requesterName

        // The greeting line is always present. The phone and email lines are only added when they
        // are not blank, so the text has one to three lines.
        val details = buildList {
            add("我是${requestItem.requesterName}，正在请求添加您为好友")
            if (requestItem.requesterPhone.isNotBlank()) add("手机号：${requestItem.requesterPhone}")
            if (requestItem.requesterEmail.isNotBlank()) add("邮箱：${requestItem.requesterEmail}")
        }
        binding.tvDetail.text = details.joinToString("\n")
        binding.btnAccept.text = "验证通过"
        binding.btnReject.text = "拒绝申请"
        loadAvatar()
    }

    // endregion

    // region Avatar Loading

    private fun loadAvatar() {
        val fallbackAvatar = makeInitialAvatar(requestItem.requesterName, getDp(80), getDp(80))
        binding.ivAvatar.setImageBitmap(fallbackAvatar)

        val avatarUrl = requestItem.requesterAvatarUrl
        // The initial placeholder shown above stays in place when there is no avatar URL or no
        // session token.
        if (avatarUrl.isBlank() || sessionToken.isBlank()) return

        val cachedData = friendAPIService.cachedAvatarData(this, avatarUrl)
        // If the cached bytes fail to decode, the code falls through to a network fetch.
        if (cachedData != null) {
            decodeAvatar(cachedData)?.let {
                binding.ivAvatar.setImageBitmap(it)
                return
            }
        }

        // Unlike the list screen, there is no tag check here, because this single ImageView is
        // never rebound to another request. A failure leaves the placeholder.
        friendAPIService.fetchAvatarData(this, sessionToken, avatarUrl) { result ->
            result.onSuccess { data ->
                decodeAvatar(data)?.let { bitmap ->
                    binding.ivAvatar.setImageBitmap(bitmap)
                }
            }
        }
    }

    private fun decodeAvatar(data: ByteArray): Bitmap? {
        // Raster formats decode first. Only data that BitmapFactory rejects is tried as SVG.
        BitmapFactory.decodeByteArray(data, 0, data.size)?.let { return it }
        // The SVG is forced to an 80dp square document size so it fills the bitmap. Any exception
        // from parsing or rendering gives null.
        return runCatching {
            val svg = SVG.getFromString(String(data, Charsets.UTF_8))
            val size = getDp(80)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            svg.documentWidth = size.toFloat()
            svg.documentHeight = size.toFloat()
            svg.renderToCanvas(canvas)
            bitmap
        }.getOrNull()
    }

    private fun makeInitialAvatar(name: String, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF3389F5.toInt()
        }
        canvas.drawOval(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            textAlign = Paint.Align.CENTER
            textSize = width * 0.42f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // Same rule as on the list screen: the first trimmed character, upper-cased, or "?" when
        // the name is blank.
        val initial = name.trim().ifBlank { "?" }.take(1).uppercase(Locale.ROOT)
        // Half the sum of ascent, which is negative, and descent is taken away so the text's
        // middle sits on height / 2.
        val centerY = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(initial, width / 2f, centerY, textPaint)
        return bitmap
    }

    // endregion

    // region Actions

    private fun confirmHandle(accept: Boolean) {
        // Cancel does nothing. Only the positive button goes on to handleRequest, with the same
        // accept flag.
        MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_RenneTro_MaterialAlertDialog)
            .setTitle(if (accept) "确认添加好友" else "拒绝添加好友")
            .setMessage(if (accept) "是否同意添加对方为好友？" else "拒绝对方的好友请求？")
            .setNegativeButton("取消", null)
            .setPositiveButton(if (accept) "同意" else "确定") { _, _ -> handleRequest(accept) }
            .show()
    }

    private fun handleRequest(accept: Boolean) {
        // With no session token, the action silently does nothing.
        if (sessionToken.isBlank()) return
        // A blank id means the extras lacked a request id. The user sees a fixed error message and
        // no call is made.
        if (requestItem.id.isBlank()) {
            MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_RenneTro_MaterialAlertDialog)
                .setMessage("请求参数异常")
                .setPositiveButton("确定", null)
                .show()
            return
        }
        // Both buttons stay disabled until the background call returns, so the same request cannot
        // be sent twice while it is in flight.
        binding.btnAccept.isEnabled = false
        binding.btnReject.isEnabled = false
        // acceptRequest and rejectRequest return a Result directly, so they are called off the
        // main thread here.
        thread {
            val result = if (accept) {
                repository.acceptRequest(this, sessionToken, currentUserId, requestItem.id)
            } else {
                repository.rejectRequest(this, sessionToken, currentUserId, requestItem.id)
            }
            // The buttons are re-enabled on both success and failure. After a failure, the user
            // can try again.
            runOnUiThread {
                binding.btnAccept.isEnabled = true
                binding.btnReject.isEnabled = true
                result.onSuccess {
                    if (accept) {
                        // After an accept, a contacts fetch is started and its callback ignores
                        // the result.
                        repository.fetchContactsCached(this, sessionToken, currentUserId) {}
                    }
                    // The dialog cannot be dismissed any other way. Its only button closes the
                    // screen, and the list screen then reloads in onResume.
                    MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_RenneTro_MaterialAlertDialog)
                        .setTitle("成功")
                        .setMessage(if (accept) "已同意好友申请" else "已拒绝好友申请")
                        .setPositiveButton("确定") { _, _ -> finish() }
                        .setCancelable(false)
                        .show()
                }
                result.onFailure { error ->
                    Toast.makeText(this, error.message ?: getString(R.string.network_error), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // endregion

    // region Intent

    private fun readIntent(intent: Intent) = ContactsRepository.FriendRequestItem(
        id = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty(),
        requesterId = intent.getStringExtra(EXTRA_REQUESTER_ID).orEmpty(),
        requesterName = intent.getStringExtra(EXTRA_REQUESTER_NAME).orEmpty(),
        requesterPhone = intent.getStringExtra(EXTRA_REQUESTER_PHONE).orEmpty(),
        requesterEmail = intent.getStringExtra(EXTRA_REQUESTER_EMAIL).orEmpty(),
        requesterAvatarUrl = intent.getStringExtra(EXTRA_REQUESTER_AVATAR).orEmpty(),
        status = intent.getStringExtra(EXTRA_REQUEST_STATUS).orEmpty()
    )

    // endregion

    // region Companion

    companion object {
        // These keys are private, so other screens must build the Intent through createIntent.
        private const val EXTRA_REQUEST_ID = "extra_request_id"
        private const val EXTRA_REQUESTER_ID = "extra_requester_id"
        private const val EXTRA_REQUESTER_NAME = "extra_requester_name"
        private const val EXTRA_REQUESTER_PHONE = "extra_requester_phone"
        private const val EXTRA_REQUESTER_EMAIL = "extra_requester_email"
        private const val EXTRA_REQUESTER_AVATAR = "extra_requester_avatar"
        private const val EXTRA_REQUEST_STATUS = "extra_request_status"

        // Copies every FriendRequestItem field into the Intent. readIntent rebuilds the same item
        // from these keys.
        fun createIntent(context: Context, item: ContactsRepository.FriendRequestItem): Intent =
            Intent(context, RequesterDetailActivity::class.java)
                .putExtra(EXTRA_REQUEST_ID, item.id)
                .putExtra(EXTRA_REQUESTER_ID, item.requesterId)
                .putExtra(EXTRA_REQUESTER_NAME, item.requesterName)
                .putExtra(EXTRA_REQUESTER_PHONE, item.requesterPhone)
                .putExtra(EXTRA_REQUESTER_EMAIL, item.requesterEmail)
                .putExtra(EXTRA_REQUESTER_AVATAR, item.requesterAvatarUrl)
                .putExtra(EXTRA_REQUEST_STATUS, item.status)
    }

    // endregion
}
