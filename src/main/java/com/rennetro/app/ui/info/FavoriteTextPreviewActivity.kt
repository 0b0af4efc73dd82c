/*
 * Shows one favorited text message passed in through intent extras, rendering sender, time, an
 * optional tag and the body, and offers an overflow menu to forward, retag or delete it.
 * createIntent packs the item's fields into extras, and the activity's intent then acts as the
 * screen's state: onCreate reads it, updateTag writes the new tag back into it, and the action
 * methods read it again. Repository work runs on plain background threads, and results are posted
 * back with runOnUiThread, where toasts report the outcome. Forwarding opens a chat picker, and
 * each peer id it returns gets an ensure-conversation call followed by a send.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityFavoriteTextPreviewBinding
import com.rennetro.app.ui.assistant.SvgIconLoader
import kotlin.concurrent.thread

class FavoriteTextPreviewActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_ITEM_ID = "extra_item_id"
        private const val EXTRA_SENDER = "extra_sender"
        private const val EXTRA_TIME = "extra_time"
        private const val EXTRA_TAG = "extra_tag"
        private const val EXTRA_BODY = "extra_body"
        private const val EXTRA_SUBTITLE = "extra_subtitle"

        /**
         * Copies id, sender, time, tag, body and subtitle into extras under the keys above; every
         * reader in this class uses the same keys, so a key change stays consistent only if it is
         * made here.
         */
        fun createIntent(context: Context, item: FavoriteRepository.Item): Intent {
            return Intent(context, FavoriteTextPreviewActivity::class.java).apply {
                putExtra(EXTRA_ITEM_ID, item.id)
                putExtra(EXTRA_SENDER, item.senderName)
                putExtra(EXTRA_TIME, item.timeText)
                putExtra(EXTRA_TAG, item.tagText)
                putExtra(EXTRA_BODY, item.bodyText)
                putExtra(EXTRA_SUBTITLE, item.subtitle)
            }
        }
    }

    private lateinit var binding: ActivityFavoriteTextPreviewBinding

    /**
     * Built on first access, which happens only inside updateTag or deleteFavorite.
     */
    private val repository by lazy { FavoriteRepository(this) }
    /**
     * Holds the open overflow menu so a new menu can replace it, a row click can close it and
     * onDestroy can dismiss it; the popup's dismiss listener resets it to null.
     */
    private var morePopup: PopupWindow? = null
    /**
     * Multiplies by screen density and truncates, e.g. at density 2.75, 2.dp is 5.5 and becomes 5
     * px.
     */
    private val Int.dp: Int
        get() = (this * resources.displayMetrics.density).toInt()

    private val friendChatRepository by lazy { FriendChatRepository(AuthBackendConfig.baseUrl(this)) }

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started; a non-OK result or an empty selection does nothing.
     */
    private val selectChatLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            // A missing result intent or a missing extra both collapse to an empty list through
            // orEmpty.
            val selectedPeerIds = result.data
                ?.getStringArrayListExtra("extra_selected_friend_ids")
                ?.toList()
                .orEmpty()
            if (selectedPeerIds.isEmpty()) return@registerForActivityResult
            forwardText(selectedPeerIds)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityFavoriteTextPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnMenu.setOnClickListener { showMoreMenu(it) }

        binding.tvTitle.text = "文字信息"

        // A missing or blank sender falls back to a default label.
        binding.tvSender.text = intent.getStringExtra(EXTRA_SENDER).orEmpty().ifBlank { "聊天消息" }

        binding.tvTime.text = intent.getStringExtra(EXTRA_TIME).orEmpty()

        val tagText = intent.getStringExtra(EXTRA_TAG).orEmpty()
        // The text is set even when the tag is hidden, so a blank tag leaves "#" in the GONE view.
        binding.tvTag.visibility = if (tagText.isBlank()) View.GONE else View.VISIBLE
        binding.tvTag.text = "#$tagText"

        applyPill(binding.tvSender, 0xFFEBF0FF.toInt(), 0xFF385CB8.toInt())
        applyPill(binding.tvTime, 0xFFEFF1F5.toInt(), 0xFF747885.toInt())
        // Pill styling is applied to the tag only when it is visible.
        if (binding.tvTag.visibility == View.VISIBLE) {
            applyPill(binding.tvTag, 0xFFF4EFE2.toInt(), 0xFF8A7334.toInt())
        }

        // A blank body falls back to the subtitle; forwardText applies the same rule but also
        // trims, so the forwarded text can differ from the shown text by surrounding whitespace.
        val body = intent.getStringExtra(EXTRA_BODY).orEmpty().ifBlank { intent.getStringExtra(EXTRA_SUBTITLE).orEmpty() }
        binding.tvBody.text = body
    }

    /**
     * Dismissing before super.onDestroy keeps the popup's window from outliving the activity it is
     * attached to.
     */
    override fun onDestroy() {
        morePopup?.dismiss()
        morePopup = null
        super.onDestroy()
    }

    private fun showMoreMenu(anchor: View) {
        // Closes any menu that is already open, so at most one is shown.
        morePopup?.dismiss()

        val contentView = layoutInflater.inflate(
            R.layout.view_model_chat_more_menu,
            null,
            false
        )

        // Forward and delete use drawable icons with rawSvgRes null, while edit-tag uses a raw SVG
        // with iconRes 0; bindMoreAction picks the icon path from rawSvgRes.
        val actions = listOf(
            FavoriteTextMoreAction(
                title = "转发",
                iconRes = R.drawable.ic_model_chat_menu_forward,
                rawSvgRes = null,
                destructive = false,
                onClick = {
                    val intent = SelectChatActivity.createIntent(this)
                    selectChatLauncher.launch(intent)
                }
            ),
            FavoriteTextMoreAction(
                title = "编辑标签",
                iconRes = 0,
                rawSvgRes = R.raw.task_pencil,
                destructive = false,
                onClick = { showEditTagDialog() }
            ),
            FavoriteTextMoreAction(
                title = "删除",
                iconRes = R.drawable.ic_model_chat_menu_delete,
                rawSvgRes = null,
                destructive = true,
                onClick = { confirmDelete() }
            )
        )

        // Each row is inflated against menuContainer without attaching, then added in the order
        // listed in actions.
        val container = contentView.findViewById<LinearLayout>(R.id.menuContainer)
        actions.forEach { action ->
            val itemView = layoutInflater.inflate(
                R.layout.item_model_chat_more_action,
                container,
                false
            )
            bindMoreAction(itemView, action)
            container.addView(itemView)
        }

        // Wrap-content size so the popup only covers the menu card area.
        val popup = PopupWindow(
            contentView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            // The fourth constructor argument makes the popup focusable, and together with outside
            // touches this lets a tap outside close it.
            isOutsideTouchable = true
            elevation = 12.dp.toFloat()
            setOnDismissListener { morePopup = null }
        }

        // Measuring first, with width capped at 220dp and height unconstrained, provides
        // measuredWidth for the offset before the popup is shown.
        contentView.measure(
            View.MeasureSpec.makeMeasureSpec(220.dp, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        // Example at density 2.5 with a 120 px anchor and a 500 px menu: x = 120 - 500 - 5 = -385.
        // This leftward shift is passed together with Gravity.END, and y places the menu 6dp (15
        // px) below the anchor.
        val x = (anchor.width - contentView.measuredWidth - 2.dp)
        val y = 6.dp
        popup.showAsDropDown(anchor, x, y, Gravity.END)
        morePopup = popup
    }

    private fun bindMoreAction(itemView: View, action: FavoriteTextMoreAction) {
        val icon = itemView.findViewById<ImageView>(R.id.ivIcon)
        val title = itemView.findViewById<TextView>(R.id.tvTitle)

        // The same color tints both the icon and the title, so destructive rows read red
        // throughout.
        val textColor = if (action.destructive) {
            Color.parseColor("#FF3B30")
        } else {
            getColor(android.R.color.black)
        }

        val svgRes = action.rawSvgRes
        // Only favorite_arrow_down_circle gets 20dp; drawable icons and every other SVG get 16dp.
        val sizeDp = when {
            svgRes == null -> 16
            svgRes == R.raw.favorite_arrow_down_circle -> 20
            else -> 16
        }
        val lp = icon.layoutParams as LinearLayout.LayoutParams
        lp.width = sizeDp.dp
        // SVG raw icons get a wrap-content height so they keep their aspect ratio.
        lp.height = if (svgRes != null) LinearLayout.LayoutParams.WRAP_CONTENT else 16.dp
        icon.layoutParams = lp

        // SVG icons are rendered and tinted in loadMenuSvgIcon, while drawable icons are tinted
        // through imageTintList.
        if (svgRes != null) {
            loadMenuSvgIcon(
                icon = icon,
                rawRes = svgRes,
                tintColor = textColor,
                sizeDp = sizeDp
            )
        } else {
            icon.setImageResource(action.iconRes)
            icon.imageTintList = ColorStateList.valueOf(textColor)
        }

        title.text = action.title
        title.setTextColor(textColor)

        // The menu is dismissed before the action runs, so dialogs and the chat picker do not open
        // beneath it.
        itemView.setOnClickListener {
            morePopup?.dismiss()
            action.onClick()
        }
    }

    /**
     * Parses the raw SVG, forces its document to a square of sizeDp converted to pixels, renders
     * it to a Picture and wraps that in a tintable drawable. For example, 16dp at density 3 gives
     * 48×48 px. Any exception leaves the icon empty.
     */
    private fun loadMenuSvgIcon(icon: ImageView, rawRes: Int, tintColor: Int, sizeDp: Int) {
        try {
            resources.openRawResource(rawRes).use { input ->
                val svg = SVG.getFromInputStream(input)
                // coerceAtLeast(1) keeps the document size positive even if truncation yields 0.
                val target = (sizeDp * resources.displayMetrics.density).toInt().coerceAtLeast(1)
                svg.setDocumentWidth(target.toFloat())
                svg.setDocumentHeight(target.toFloat())

                val picture = svg.renderToPicture()
                // mutate gives this drawable its own state, so the tint does not spread to other
                // drawables sharing the same constant state.
                val drawable = SvgIconLoader.tintableDrawable(resources, picture).mutate()
                DrawableCompat.setTint(drawable, tintColor)

                // The rendered icon is drawn on a software layer.
                icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                icon.setImageDrawable(drawable)
            }
        } catch (_: Throwable) {
            // Clear the icon if the SVG can't be loaded.
            icon.setImageDrawable(null)
        }
    }

    private fun showEditTagDialog() {
        // The field is prefilled from the intent extra that updateTag refreshes, so reopening the
        // dialog shows the last saved tag; the cursor is placed at the end.
        val input = EditText(this).apply {
            setText(intent.getStringExtra(EXTRA_TAG).orEmpty())
            hint = "请输入标签"
            setSelection(text?.length ?: 0)
        }

        AlertDialog.Builder(this)
            .setTitle("编辑标签")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val newTag = input.text?.toString()?.trim().orEmpty()
                updateTag(newTag)
            }
            .show()
    }

    /**
     * A blank item id fails at once without a thread. On the UI thread, onSuccess runs only for a
     * successful Result and exceptionOrNull is non-null only for a failed one, so exactly one of
     * the two paths reports.
     */
    private fun updateTag(tag: String) {
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID).orEmpty()
        if (itemId.isBlank()) {
            Toast.makeText(this, "标签更新失败", Toast.LENGTH_SHORT).show()
            return
        }

        thread {
            val res = repository.updateFavoriteTag(itemId, tag)
            runOnUiThread {
                res.onSuccess { ok ->
                    if (ok) {
                        // Writing the tag back into the intent keeps showEditTagDialog's prefill
                        // in sync with the saved tag.
                        intent.putExtra(EXTRA_TAG, tag)
                        binding.tvTag.visibility = if (tag.isBlank()) View.GONE else View.VISIBLE
                        binding.tvTag.text = "#$tag"
                        if (binding.tvTag.visibility == View.VISIBLE) {
                            applyPill(binding.tvTag, 0xFFF4EFE2.toInt(), 0xFF8A7334.toInt())
                        }
                        Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "标签更新失败", Toast.LENGTH_SHORT).show()
                    }
                }
                res.exceptionOrNull()?.let { err ->
                    Toast.makeText(this, err.message ?: "标签更新失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setMessage("确定删除这个收藏吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                deleteFavorite()
            }
            .show()
    }

    /**
     * Uses the same thread and Result handling as updateTag, but a confirmed delete closes the
     * screen after its toast.
     */
    private fun deleteFavorite() {
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID).orEmpty()
        if (itemId.isBlank()) {
            Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show()
            return
        }

        thread {
            val res = repository.deleteFavorite(itemId)
            runOnUiThread {
                res.onSuccess { ok ->
                    if (ok) {
                        Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show()
                    }
                }
                res.exceptionOrNull()?.let { err ->
                    Toast.makeText(this, err.message ?: "删除失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Bails out before any network work when the session token or user id is blank, or when the
     * trimmed text is empty.
     */
    private fun forwardText(peerIds: List<String>) {
        val accessToken = AuthSessionStore.currentAccessToken(this).trim()
        val userId = AuthSessionStore.currentUserId(this).trim()
        if (accessToken.isBlank() || userId.isBlank()) {
            Toast.makeText(this, "未登录或会话失效", Toast.LENGTH_SHORT).show()
            return
        }

        val body = intent.getStringExtra(EXTRA_BODY).orEmpty().ifBlank { intent.getStringExtra(EXTRA_SUBTITLE).orEmpty() }.trim()
        if (body.isEmpty()) {
            Toast.makeText(this, "文本内容为空，无法转发", Toast.LENGTH_SHORT).show()
            return
        }

        thread {
            var ok = 0
            var fail = 0
            var firstError: String? = null
            // Trims, drops empties and deduplicates, e.g. [" a", "a", ""] becomes ["a"].
            val ids = peerIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            // Each peer needs a conversation before the send; a conversation failure counts as a
            // failure and skips that peer's send.
            for (pid in ids) {
                val convRes = friendChatRepository.ensureConversation(
                    context = this,
                    sessionToken = accessToken,
                    ownerUserId = userId,
                    peerUserId = pid
                )
                val convError = convRes.exceptionOrNull()
                if (convError != null) {
                    fail += 1
                    // Only the first error message is kept, for the all-failed toast.
                    if (firstError == null) firstError = convError.message ?: "会话创建失败"
                    continue
                }
                // exceptionOrNull was null here, so getOrThrow returns the conversation id.
                val conversationId = convRes.getOrThrow()
                val sendRes = friendChatRepository.sendText(
                    this,
                    accessToken,
                    userId,
                    conversationId,
                    pid,
                    body
                )
                if (sendRes.isSuccess) {
                    ok += 1
                } else {
                    fail += 1
                    if (firstError == null) firstError = sendRes.exceptionOrNull()?.message ?: "转发失败"
                }
            }
            runOnUiThread {
                // Two successes and one failure give the counts message. If every id was filtered
                // out, ok and fail are both 0 and firstError is null, so the generic failure text
                // is shown.
                if (ok > 0 && fail == 0) {
                    Toast.makeText(this, "转发成功", Toast.LENGTH_SHORT).show()
                } else if (ok > 0) {
                    Toast.makeText(this, "已转发${ok}个，${fail}个失败", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, firstError ?: "转发失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
