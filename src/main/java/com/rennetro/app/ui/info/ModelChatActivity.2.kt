package com.rennetro.app.ui.info

import android.content.ClipData
import android.content.ClipboardManager
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import com.rennetro.app.databinding.ActivityModelChatBinding

class ModelChatActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

    private lateinit var binding: ActivityModelChatBinding
    private lateinit var messageAdapter: ModelChatAdapter
    private lateinit var messageLayoutManager: LinearLayoutManager

    private var showPlusPanel = false
    private var drawerOpen = false
    private var currentKeyboardBottomInset = 0
    private var systemBottomInset = 0

    private var streamingAutoScroll = false
    private var pendingStickyScrollToBottom = false        // 布局变化时是否需要粘底

    // 待应用的消息列表底部内边距
    private var pendingMessageListBottomInset: Int = 0
    private var imeAnimating = false

    private val clearImeAnimatingRunnable = Runnable {
        imeAnimating = false
    }
    private val applyDeferredImeLayoutRunnable = Runnable {
        // A newer keyboard change has reopened the animation window, so this run is dropped and
        // the next posted one applies the latest pending inset.
        if (imeAnimating) return@Runnable
        applyMessageListBottomInsetNow(pendingMessageListBottomInset)
        scheduleScrollToBottom()
    }

    private fun setupInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val statusInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            // This is the keyboard height above the system bar, which bottomMargin already covers.
            // For example, an IME bottom of 900 and a nav bar of 48 give 852, and the coercion
            // keeps it at 0 or more.
            val keyboardBottomInset = if (imeVisible) {
                (imeInsets.bottom - statusInsets.bottom).coerceAtLeast(0)
            } else {
                0
            }
            systemBottomInset = statusInsets.bottom
            val keyboardVisibilityChanged = currentKeyboardBottomInset != keyboardBottomInset
            currentKeyboardBottomInset = keyboardBottomInset

            binding.topBar.setPadding(0, statusInsets.top, 0, 0)
            binding.drawerContainer.setPadding(0, statusInsets.top, 0, 0)
            updateDrawerHistoryBottomInset(keyboardBottomInset)
            (binding.bottomArea.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomMargin = statusInsets.bottom + dpInt(10)
                binding.bottomArea.layoutParams = this
            }
            binding.bottomArea.translationY = -keyboardBottomInset.toFloat()
            binding.rvMessages.translationY = 0f
            val showWelcomeOverlay = binding.welcomeOverlay.isVisible
            val desiredBottomReserveWithInset = if (showWelcomeOverlay) {
                binding.bottomArea.height + keyboardBottomInset + dpInt(20)
            } else {
                binding.bottomArea.height + keyboardBottomInset + dpInt(20)
            }
            // This is kept for the deferred runnable. For example, an area height of 120, a
            // keyboard of 852 and 20dp give 972 + 20dp.
            pendingMessageListBottomInset = desiredBottomReserveWithInset
            if (!imeVisible) {
                // 键盘已收起时立刻应用 bottomReserve，不沿用延后应用
                binding.rvMessages.removeCallbacks(applyDeferredImeLayoutRunnable)
                imeAnimating = false
                applyMessageListBottomInsetNow(desiredBottomReserveWithInset)
            } else if (!showWelcomeOverlay) {
                binding.rvMessages.removeCallbacks(applyDeferredImeLayoutRunnable)
                imeAnimating = false
                applyMessageListBottomInsetNow(desiredBottomReserveWithInset)
            }
            binding.welcomeOverlay.setPadding(
                binding.welcomeOverlay.paddingLeft,
                binding.welcomeOverlay.paddingTop,
                binding.welcomeOverlay.paddingRight,
                keyboardBottomInset
            )
            if (showWelcomeOverlay) {
                updateWelcomeOverlayLayout()
            }

            // 键盘弹出时切到 imeAnimating；欢迎页显示时 bottomReserve 延后到动画结束再应用，
            // 键盘收起时取消延后任务。
            if (imeVisible && keyboardVisibilityChanged) {
                imeAnimating = true
                // Opening the keyboard always hides the plus panel.
                showPlusPanel = false
                updatePlusPanelVisibility(false)
                binding.rvMessages.removeCallbacks(clearImeAnimatingRunnable)
                binding.rvMessages.removeCallbacks(applyDeferredImeLayoutRunnable)
                // Both runnables use the same 140 ms delay, and messages due at the same time run
                // in posting order, so the clear runs first and the deferred apply then sees
                // imeAnimating as false.
                binding.rvMessages.postDelayed(clearImeAnimatingRunnable, 140L)
                if (showWelcomeOverlay) {
                    binding.rvMessages.postDelayed(applyDeferredImeLayoutRunnable, 140L)
                } else {
                    scheduleScrollToBottom()
                }
            } else if (!imeVisible) {
                binding.rvMessages.removeCallbacks(clearImeAnimatingRunnable)
                binding.rvMessages.removeCallbacks(applyDeferredImeLayoutRunnable)
                imeAnimating = false
            }

            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    private fun setupTopBar() {
        binding.tvTitle.text = "Mool"
        binding.topBar.setOnClickListener { scrollMessagesToTop() }
        binding.tvTitle.setOnClickListener { scrollMessagesToTop() }
        binding.btnDrawer.setOnClickListener {
            if (drawerOpen) {
                closeDrawer()
            } else {
                openDrawer()
            }
        }
        binding.btnMore.setOnClickListener { showConversationMoreMenu() }
    }

    private fun setupMessageList() {
        messageAdapter = ModelChatAdapter()
        messageAdapter.onCopyReply = ::copyModelReply
        messageAdapter.onSpeakReply = ::speakReply
        messageAdapter.onForwardReply = ::forwardReply
        messageAdapter.onFavoriteReply = ::favoriteReply
        messageAdapter.onExportWordReply = ::exportReplyAsWord
        messageAdapter.onExportPdfReply = ::exportReplyAsPdf
        messageAdapter.onVerifyLawReply = ::verifyLawReply
        messageAdapter.onCopyTableReply = ::copyTableAsHtml
        messageAdapter.onReplyLinkTap = ::openReplyLink
        messageAdapter.onOutgoingTextLongPress = { anchor, message ->
            showOutgoingTextMessageMenu(anchor, message)
        }
        messageAdapter.onFileClick = { message, file ->
            openMessageFile(message, file)
        }

        messageLayoutManager = LinearLayoutManager(this)
        binding.rvMessages.layoutManager = messageLayoutManager
        binding.rvMessages.adapter = messageAdapter
        binding.rvMessages.itemAnimator = null
        binding.rvMessages.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            val heightChanged = bottom != oldBottom

            // Layout passes during the keyboard animation are ignored. The post-animation path
            // scrolls once instead.
            if (imeAnimating) return@addOnLayoutChangeListener
            if (!heightChanged) return@addOnLayoutChangeListener
            if (pendingStickyScrollToBottom || streamingAutoScroll) {
                scheduleScrollToBottom()
            }
        }
        binding.bottomArea.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            val bottomAreaHeightChanged = (bottom - top) != (oldBottom - oldTop)
            // A height change, for example the composer growing by a line, means the list reserve
            // must be recomputed with the current keyboard inset.
            if (!bottomAreaHeightChanged) return@addOnLayoutChangeListener
            // 底部区域高度变化时同步更新消息列表内边距；不在键盘动画期间时再滚到底部
            applyMessageListBottomInset(currentKeyboardBottomInset)
            if (!imeAnimating) scheduleScrollToBottom()
        }
        binding.rvMessages.setOnTouchListener { _, _ ->
            dismissOutgoingTextMenu()
            dismissComposerInteractions()
            // Returning false leaves the touch to RecyclerView, so scrolling still works after the
            // menus are dismissed.
            false
        }
    }

    internal fun copyModelReply(message: ModelChatMessage) {
        // A reply made only of whitespace counts as empty.
        val text = replyPlainText(message).trim()
        if (text.isEmpty()) {
            Toast.makeText(this, "文本内容为空", Toast.LENGTH_SHORT).show()
            return
        }
        // If no clipboard service is available, this returns silently without a toast.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("model-reply", text))
    }

    private fun copyOutgoingTextMessage(message: ModelChatMessage) {
        val text = message.text.trim()
        if (text.isEmpty()) {
            Toast.makeText(this, "文本内容为空", Toast.LENGTH_SHORT).show()
            return
        }
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("model-outgoing-message", text))
    }

    private fun editOutgoingTextMessage(message: ModelChatMessage) {
        val text = message.text.trim()
        if (text.isEmpty()) {
            Toast.makeText(this, "文本内容为空", Toast.LENGTH_SHORT).show()
            return
        }
        binding.etComposer.setText(text)
        binding.etComposer.setSelection(text.length)
        showPlusPanel = false
        updatePlusPanelVisibility(animated = false)
        updateComposerFocusState(focused = true)
        // The composer must be visible before requestFocus, because a hidden view cannot take
        // focus.
        binding.etComposer.isVisible = true
        binding.etComposer.requestFocus()
        showKeyboard(binding.etComposer)
        updateActionButton()
        refreshCollapsedComposerText()
    }

}
