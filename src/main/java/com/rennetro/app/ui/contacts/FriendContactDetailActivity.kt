/*
 * Shows one friend's details, built from intent extras, and lets the user mute, pin, set a remark,
 * search the chat record, open the chat or delete the friend. Each server call runs on a plain
 * background thread and posts its result back with runOnUiThread, where it is dropped if the
 * activity is finishing or destroyed. The syncingSwitches flag is raised while code sets a switch,
 * so the change listeners send updates only for user taps. The contact field is an immutable copy
 * that is replaced after successful replies, and the views are refreshed from it. The avatar
 * starts as a drawn initial and is replaced by a cached or downloaded image.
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
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams

import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityFriendContactDetailBinding
import com.rennetro.app.model.FriendAPIService
import com.rennetro.app.ui.info.FriendChatActivity
import com.rennetro.app.ui.info.SearchChatRecordActivity

import java.util.Locale

import kotlin.concurrent.thread

// Converts a dp value to pixels using the system display density.
private val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

class FriendContactDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFriendContactDetailBinding
    private lateinit var friendAPIService: FriendAPIService
    private lateinit var contactsRepository: ContactsRepository
    // This is replaced through copy rather than mutated; the remark dialog and delete action read
    // whichever copy is current.
    private lateinit var contact: ContactsRepository.ContactItem
    // This stays null until the server setting arrives, which happens after the first bindContent.
    private var currentFriendSetting: ContactsRepository.FriendSetting? = null

    private var sessionToken: String = ""
    private var currentUserId: String = ""
    // While true, both switch listeners return at once. Each programmatic isChecked change is
    // wrapped in true and then false so that it does not send a server update.
    private var syncingSwitches: Boolean = false
    private var hideMessageEntry: Boolean = false
    // The value is trimmed, and an empty or whitespace-only extra becomes null; for example, " abc
    // " becomes "abc".
    private var conversationId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window draws edge to edge; the insets listener below moves the top bar and the
        // scroll content clear of the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_white)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_white)
        // isNavigationBarContrastEnforced exists only from API 29, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        binding = ActivityFriendContactDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        friendAPIService = FriendAPIService(AuthBackendConfig.baseUrl(this))
        contactsRepository = ContactsRepository(AuthBackendConfig.baseUrl(this))
        // A blank token or user id makes every server action below return early or fail.
        sessionToken = AuthSessionStore.currentAccessToken(this)
        currentUserId = AuthSessionStore.currentUserId(this)

        contact = readContact(intent)
        hideMessageEntry = intent.getBooleanExtra(EXTRA_HIDE_MESSAGE_ENTRY, false)
        conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID)?.trim()?.takeIf { it.isNotEmpty() }

        binding.btnBack.setOnClickListener { finish() }
        binding.rowRemark.setOnClickListener { presentRemarkInputDialog() }
        binding.switchMute.setOnCheckedChangeListener(::onMuteCheckedChanged)
        binding.switchPin.setOnCheckedChangeListener(::onPinCheckedChanged)
        binding.rowSearchChat.setOnClickListener {
            startActivity(SearchChatRecordActivity.createIntent(this, contact, conversationId))
        }
        binding.rowDelete.setOnClickListener { presentDeleteFriendConfirmation() }

        binding.rowMessage.setOnClickListener {
            startActivity(
                FriendChatActivity.createIntent(
                    this,
                    contact.id,
                    contact.name,
                    contact.avatarUrl
                )
            )
        }

        // For example, at density 2 with a top inset of 24 px, the top bar becomes 96 + 24 = 120
        // px tall with 24 px of top padding. The scroll content gets 48 px plus the bottom inset
        // as its bottom padding.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            // The height is recomputed from a fixed 48 dp on each inset pass rather than added to
            // the current height, so repeated passes do not grow the bar.
            binding.topBar.updateLayoutParams<ViewGroup.LayoutParams> {
                height = 48.dp + systemBars.top
            }
            binding.topBar.setPadding(
                binding.topBar.paddingLeft,
                systemBars.top,
                binding.topBar.paddingRight,
                binding.topBar.paddingBottom
            )

            binding.scrollContent.setPadding(
                binding.scrollContent.paddingLeft,
                binding.scrollContent.paddingTop,
                binding.scrollContent.paddingRight,
                24.dp + systemBars.bottom
            )
            insets
        }

        // Intent data is shown first; initializeMuteSwitchState may later overwrite the switches
        // and name with the server setting.
        bindContent()
        initializeMuteSwitchState()
    }

    private fun bindContent() {
        binding.tvName.text = contact.name
        binding.tvRemark.text = displayText(contact.remark)
        syncingSwitches = true
        // On the first bind currentFriendSetting is null, so mute starts unchecked and pin falls
        // back to the intent flag.
        binding.switchMute.isChecked = currentFriendSetting?.isMuted ?: false
        syncingSwitches = true
        binding.switchPin.isChecked = currentFriendSetting?.isPinned == true || contact.isPinned
        syncingSwitches = false
        binding.rowMessage.visibility = if (hideMessageEntry) View.GONE else View.VISIBLE
        loadAvatar()
    }

    private fun initializeMuteSwitchState() {
        // Without credentials or a contact id, no request is made and mute is forced off under the
        // guard.
        if (sessionToken.isBlank() || currentUserId.isBlank() || contact.id.isBlank()) {
            syncingSwitches = true
            binding.switchMute.isChecked = false
            syncingSwitches = false
            return
        }

        thread(name = "friend-setting-load") {
            val settingResult = contactsRepository.fetchFriendSetting(
                sessionToken,
                currentUserId,
                contact.id
            )

            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // On success the setting is applied. On failure only mute is reset to unchecked,
                // and pin keeps its intent value.
                settingResult.getOrNull()?.let { applySettingToUi(it) }
                if (settingResult.isFailure) {
                    syncingSwitches = true
                    binding.switchMute.isChecked = false
                    syncingSwitches = false
                }
            }
        }
    }

    private fun applySettingToUi(setting: ContactsRepository.FriendSetting?) {
        if (setting == null) return
        currentFriendSetting = setting
        // Only a non-blank trimmed remark replaces the shown name. For example, " Bob " shows
        // "Bob" as both name and remark, while a blank remark keeps the current name.
        val remark = setting.remark?.trim() ?: ""
        contact = contact.copy(
            isMuted = setting.isMuted,
            isPinned = setting.isPinned
        )
        if (remark.isNotEmpty()) {
            contact = contact.copy(name = remark, remark = remark)
            binding.tvName.text = remark
            binding.tvRemark.text = displayText(remark)
        }
        // The switches follow the server's values, which may differ from what the user tapped.
        syncingSwitches = true
        binding.switchMute.isChecked = setting.isMuted
        binding.switchPin.isChecked = setting.isPinned
        syncingSwitches = false
    }

    // The switch already shows the new state when this runs. The server reply either confirms it
    // through applySettingToUi or reverts it below.
    private fun onMuteCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        if (syncingSwitches) return
        val targetFriendId = contact.id.trim()
        if (sessionToken.isBlank() || currentUserId.isBlank() || targetFriendId.isBlank()) return

        thread(name = "friend-mute-update") {
            val updateResult = contactsRepository.updateFriendMuted(
                sessionToken,
                currentUserId,
                targetFriendId,
                isChecked
            )

            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // The state returned by the server, not the tapped value, is saved locally and
                // then drawn.
                updateResult.onSuccess { setting ->
                    contactsRepository.persistFriendMutedState(
                        this,
                        currentUserId,
                        targetFriendId,
                        setting.isMuted
                    )
                    applySettingToUi(setting)
                }
                updateResult.onFailure { throwable ->
                    syncingSwitches = true
                    // The switch is flipped back under the guard so that the revert does not send
                    // another update.
                    button.isChecked = !isChecked
                    syncingSwitches = false
                    androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage(throwable.message ?: "设置失败")
                        .setPositiveButton("确定", null)
                        .show()
                }
            }
        }
    }

    // This follows the same flow as onMuteCheckedChanged, but for the pinned flag and its own
    // update and persist calls.
    private fun onPinCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        if (syncingSwitches) return
        val targetFriendId = contact.id.trim()
        if (sessionToken.isBlank() || currentUserId.isBlank() || targetFriendId.isBlank()) return

        thread(name = "friend-pin-update") {
            val updateResult = contactsRepository.updateFriendPinned(
                sessionToken,
                currentUserId,
                targetFriendId,
                isChecked
            )

            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                updateResult.onSuccess { setting ->
                    contactsRepository.persistFriendPinnedState(
                        this,
                        currentUserId,
                        targetFriendId,
                        setting.isPinned
                    )
                    applySettingToUi(setting)
                }
                updateResult.onFailure { throwable ->
                    syncingSwitches = true
                    button.isChecked = !isChecked
                    syncingSwitches = false
                    androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage(throwable.message ?: "设置失败")
                        .setPositiveButton("确定", null)
                        .show()
                }
            }
        }
    }

    private fun loadAvatar() {
        // The initial-letter placeholder is drawn first, so something shows while a fetch runs or
        // when there is no URL.
        val placeholder = makeInitialAvatar(contact.name, 80.dp, 80.dp)
        binding.ivAvatar.setImageBitmap(placeholder)

        val avatarUrl = contact.avatarUrl
        if (avatarUrl.isBlank() || sessionToken.isBlank()) return

        val cachedData = friendAPIService.cachedAvatarData(this, avatarUrl)
        // Cached bytes that fail to decode fall through to a network fetch.
        val cachedBitmap = cachedData?.let { decodeAvatar(it) }
        if (cachedBitmap != null) {
            binding.ivAvatar.setImageBitmap(cachedBitmap)
            return
        }

        friendAPIService.fetchAvatarData(this, sessionToken, avatarUrl) { result ->
            result.onSuccess { data ->
                val bitmap = decodeAvatar(data)
                // Data that cannot be decoded leaves the placeholder in place.
                if (bitmap != null) {
                    binding.ivAvatar.setImageBitmap(bitmap)
                }
            }
        }
    }

    private fun decodeAvatar(data: ByteArray): Bitmap? {
        // Raster formats are tried first, since decodeByteArray returns null for anything it
        // cannot read. The bytes are then read as UTF-8 SVG text and rendered into an 80 dp
        // square, and any SVG failure yields null.
        return BitmapFactory.decodeByteArray(data, 0, data.size) ?: runCatching {
            val svg = SVG.getFromString(String(data, Charsets.UTF_8))
            val size = 80.dp
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { bitmap ->
                val canvas = Canvas(bitmap)
                svg.documentWidth = size.toFloat()
                svg.documentHeight = size.toFloat()
                svg.renderToCanvas(canvas)
            }
        }.getOrNull()
    }

    // The initial is the first UTF-16 char of the trimmed name, uppercased, with "?" for a blank
    // name; for example, " alice" becomes "A".
    private fun makeInitialAvatar(name: String, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF3389F5.toInt()
        }
        canvas.drawOval(0f, 0f, width.toFloat(), height.toFloat(), circlePaint)

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            textAlign = Paint.Align.CENTER
            // The text size is 42% of the width; for example, an 80 dp avatar at density 2 is 160
            // px, which gives a 67.2 px text size.
            textSize = width * 0.42f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val text = name.trim().ifBlank { "?" }.take(1).uppercase(Locale.ROOT)
        // Ascent is negative and descent positive, so this centres the glyph box vertically. For
        // example, with height 160, ascent -60 and descent 15, y = 80 + 22.5 = 102.5.
        val y = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(text, width / 2f, y, textPaint)
        return bitmap
    }

    private fun displayText(value: String): String = value.ifBlank { "未设置" }

    private fun presentRemarkInputDialog() {
        val editText = android.widget.EditText(this).apply {
            hint = "输入备注名称"
            setText(contact.remark)
            // The cursor is placed after the prefilled remark; the length is 0 when there is no
            // text.
            setSelection(text?.length ?: 0)
        }

        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("为好友添加备注名称")
            .setView(editText)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val remarkName = editText.text?.toString().orEmpty()
                // Only an empty string is skipped; a whitespace-only remark is still submitted.
                if (remarkName.isNotEmpty()) {
                    submitRemarkUpdate(remarkName)
                }
            }
            .show()
    }

    private fun submitRemarkUpdate(remarkName: String) {
        // The failure toast is shown without making any request when credentials or the contact id
        // are missing.
        if (sessionToken.isBlank() || currentUserId.isBlank() || contact.id.isBlank()) {
            Toast.makeText(this, "备注更新失败", Toast.LENGTH_SHORT).show()
            return
        }

        thread(name = "friend-remark-update") {
            val updateResult = contactsRepository.updateFriendRemark(
                this,
                sessionToken,
                currentUserId,
                contact.id,
                remarkName
            )

            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Only name and remark are taken from the returned contact; the other fields,
                // including the mute and pin flags, are kept.
                updateResult.onSuccess { updatedContact ->
                    contact = contact.copy(
                        name = updatedContact.name,
                        remark = updatedContact.remark
                    )
                    binding.tvName.text = updatedContact.name
                    binding.tvRemark.text = displayText(updatedContact.remark)
                }
                updateResult.onFailure { throwable ->
                    Toast.makeText(
                        this,
                        throwable.message ?: "备注更新失败",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun presentDeleteFriendConfirmation() {
        // The id is trimmed, and a blank id shows no dialog; a blank name uses a fixed fallback in
        // the message.
        val targetId = contact.id.trim()
        if (targetId.isEmpty()) return
        val targetName = contact.name.trim().ifBlank { "该联系人" }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("删除联系人")
            .setMessage("确定删除${targetName}吗？删除后将解除好友关系。")
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                performDeleteFriend(targetId)
            }
            .show()
    }

    private fun performDeleteFriend(friendId: String) {
        // Missing credentials end the action silently, with no message.
        if (sessionToken.isBlank() || currentUserId.isBlank()) return
        thread(name = "friend-delete") {
            val result = contactsRepository.deleteFriend(
                this,
                sessionToken,
                currentUserId,
                friendId
            )
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                result.onSuccess {
                    // On success the screen closes, and no result is passed back to the caller.
                    finish()
                }
                result.onFailure { throwable ->
                    androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage(throwable.message ?: "删除联系人失败")
                        .setPositiveButton("确定", null)
                        .show()
                }
            }
        }
    }

    // Missing string extras become empty strings, and missing flags become false.
    private fun readContact(intent: Intent): ContactsRepository.ContactItem {
        return ContactsRepository.ContactItem(
            id = intent.getStringExtra(EXTRA_ID).orEmpty(),
            name = intent.getStringExtra(EXTRA_NAME).orEmpty(),
            phone = intent.getStringExtra(EXTRA_PHONE).orEmpty(),
            email = intent.getStringExtra(EXTRA_EMAIL).orEmpty(),
            company = intent.getStringExtra(EXTRA_COMPANY).orEmpty(),
            address = intent.getStringExtra(EXTRA_ADDRESS).orEmpty(),
            avatarUrl = intent.getStringExtra(EXTRA_AVATAR).orEmpty(),
            updatedAt = intent.getStringExtra(EXTRA_UPDATED_AT).orEmpty(),
            remark = intent.getStringExtra(EXTRA_REMARK).orEmpty(),
            isMuted = intent.getBooleanExtra(EXTRA_IS_MUTED, false),
            isPinned = intent.getBooleanExtra(EXTRA_IS_PINNED, false)
        )
    }

    companion object {
        private const val EXTRA_ID = "extra_id"
        private const val EXTRA_NAME = "extra_name"
        private const val EXTRA_PHONE = "extra_phone"
        private const val EXTRA_EMAIL = "extra_email"
        private const val EXTRA_COMPANY = "extra_company"
        private const val EXTRA_ADDRESS = "extra_address"
        private const val EXTRA_AVATAR = "extra_avatar"
        private const val EXTRA_UPDATED_AT = "extra_updated_at"
        private const val EXTRA_REMARK = "extra_remark"
        private const val EXTRA_IS_MUTED = "extra_is_muted"
        private const val EXTRA_IS_PINNED = "extra_is_pinned"
        private const val EXTRA_HIDE_MESSAGE_ENTRY = "extra_hide_message_entry"
        private const val EXTRA_CONVERSATION_ID = "extra_conversation_id"

        /**
         * createIntent writes the same keys that readContact reads, so a field added to
         * ContactItem must be added in both places. A null conversationId is stored as a null
         * extra, and onCreate reads it back as null.
         */
        fun createIntent(
            context: Context,
            item: ContactsRepository.ContactItem,
            hideMessageEntry: Boolean = false,
            conversationId: String? = null
        ): Intent {
            return Intent(context, FriendContactDetailActivity::class.java)
                .putExtra(EXTRA_ID, item.id)
                .putExtra(EXTRA_NAME, item.name)
                .putExtra(EXTRA_PHONE, item.phone)
                .putExtra(EXTRA_EMAIL, item.email)
                .putExtra(EXTRA_COMPANY, item.company)
                .putExtra(EXTRA_ADDRESS, item.address)
                .putExtra(EXTRA_AVATAR, item.avatarUrl)
                .putExtra(EXTRA_UPDATED_AT, item.updatedAt)
                .putExtra(EXTRA_REMARK, item.remark)
                .putExtra(EXTRA_IS_MUTED, item.isMuted)
                .putExtra(EXTRA_IS_PINNED, item.isPinned)
                .putExtra(EXTRA_HIDE_MESSAGE_ENTRY, hideMessageEntry)
                .putExtra(EXTRA_CONVERSATION_ID, conversationId)
        }
    }
}
