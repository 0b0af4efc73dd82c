package com.rennetro.app.ui.info

import android.graphics.Rect
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityModelChatBinding

class ModelChatActivity : AppCompatActivity(), TextToSpeech.OnInitListener {
    private lateinit var binding: ActivityModelChatBinding
    // Latest keyboard bottom inset, used to pad the history drawer list.
    private var currentKeyboardBottomInset = 0
    private var showPlusPanel = false
    private var drawerOpen = false
    private lateinit var historyAdapter: ModelChatHistoryAdapter
    private lateinit var messageAdapter: ModelChatAdapter
    private lateinit var messageLayoutManager: LinearLayoutManager
    // Keeps the outgoing text menu overlay owned by the activity until it is dismissed.
    private var outgoingTextMenuOverlay: FriendChatMessageMenuOverlay? = null
    private var currentChatId: String? = null

    private fun scrollMessagesToTop() {
        if (messageAdapter.itemCount <= 0) {
            return
        }
        // Stopping an in-flight fling first keeps it from overriding the jump to position 0.
        binding.rvMessages.stopScroll()
        messageLayoutManager.scrollToPositionWithOffset(0, 0)
    }

    private fun isMessageListNearBottom(): Boolean {
        // Near the bottom when less than 80dp of scroll range remains below the visible area.
        val recyclerView = binding.rvMessages
        val range = recyclerView.computeVerticalScrollRange()
        // An unmeasured or empty list has no scroll range and is treated as already at the bottom.
        if (range <= 0) {
            return true
        }
        val offset = recyclerView.computeVerticalScrollOffset()
        val visibleHeight = recyclerView.height - recyclerView.paddingBottom
        // For example, with range 2000, offset 1200 and visible height 700, 100px remain. At
        // density 2, 80dp is 160px, so the list counts as near the bottom.
        return range - (offset + visibleHeight) < dpInt(80)
    }

    private fun renderHistory() {
        // Renders local history rows filtered by the current search query.
        val query = binding.etDrawerSearch.text?.toString().orEmpty().trim()
        val rows = ModelChatLocalStore.loadSessionPreviews(this)
            .filter { query.isEmpty() || it.title.contains(query, ignoreCase = true) }
        binding.tvDrawerHistoryTitle.text = if (query.isEmpty()) "历史对话" else "搜索结果"
        binding.tvDrawerEmpty.text = if (query.isEmpty()) "暂无历史对话" else "没有找到相关历史对话"
        binding.tvDrawerEmpty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        binding.rvDrawerHistory.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        historyAdapter.submitRows(rows, currentChatId)
    }

    private fun openDrawer() {
        dismissComposerInteractions()
        refreshSessionsFromCloud()
        drawerOpen = true
        // The last known keyboard inset is reused because no new inset may arrive while the drawer
        // opens.
        updateDrawerHistoryBottomInset(currentKeyboardBottomInset)
        binding.scrim.visibility = View.VISIBLE
        // The alpha is reset to 0 so the scrim always fades in from transparent.
        binding.scrim.alpha = 0f
        // A non-positive width means a layout constant such as MATCH_PARENT or WRAP_CONTENT, or no
        // measured size, so 286dp is used instead. The content is pushed right by the same width
        // the drawer occupies.
        val width = binding.drawerContainer.layoutParams.width.takeIf { it > 0 }?.toFloat() ?: dp(286)
        binding.drawerContainer.animate().translationX(0f).setDuration(260).start()
        binding.contentHost.animate().translationX(width).setDuration(260).start()
        binding.scrim.animate().alpha(1f).setDuration(260).start()
    }

    private fun closeDrawer() {
        drawerOpen = false
        binding.etDrawerSearch.clearFocus()
        hideKeyboard(binding.etDrawerSearch)
        updateDrawerHistoryBottomInset(0)
        val width = binding.drawerContainer.layoutParams.width.takeIf { it > 0 }?.toFloat() ?: dp(286)
        binding.drawerContainer.animate().translationX(-width).setDuration(220).start()
        binding.contentHost.animate().translationX(0f).setDuration(220).start()
        binding.scrim.animate().alpha(0f).setDuration(220).withEndAction {
            // The scrim is hidden only if the drawer is still closed when the fade ends, so
            // reopening it mid-animation keeps the scrim visible.
            if (!drawerOpen) {
                binding.scrim.visibility = View.GONE
            }
        }.start()
    }

    private fun updateDrawerHistoryBottomInset(keyboardBottomInset: Int) {
        // Pads the history list above the keyboard only while the drawer search field has focus.
        val bottomInset = if (!drawerOpen) {
            dpInt(16)
        } else if (binding.etDrawerSearch.hasFocus()) {
            // The history list clears the keyboard by 12dp but never drops below the 16dp base. At
            // 3x density, an 800px inset gives 836px.
            maxOf(dpInt(16), keyboardBottomInset + dpInt(12))
        } else {
            dpInt(16)
        }
        // Padding is reapplied only when it changes, which avoids a relayout on every inset
        // callback.
        if (binding.rvDrawerHistory.paddingBottom != bottomInset) {
            binding.rvDrawerHistory.updatePadding(bottom = bottomInset)
        }
    }

    private fun hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(view: View) {
        // Explicitly shows the soft keyboard for the given view.
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        // Posting defers the request until the view has been laid out and can take input focus.
        view.post {
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun hideKeyboardAndClearComposerFocus() {
        // Hides the IME and moves focus from the composer to the root view.
        binding.etComposer.clearFocus()
        hideKeyboard(binding.etComposer)
        binding.root.requestFocus()
    }

    private fun dismissComposerInteractions() {
        // Closes the outgoing text menu, the keyboard and the plus panel.
        dismissOutgoingTextMenu()
        hideKeyboardAndClearComposerFocus()
        showPlusPanel = false
        updateComposerFocusState(false)
        updatePlusPanelVisibility(false)
    }

    fun presentOutgoingTextMenu(message: ModelChatMessage, sourceView: View) {
        // Adds a copy/edit overlay above the pressed outgoing text bubble.
        dismissOutgoingTextMenu()
        val sourceLocation = IntArray(2)
        sourceView.getLocationOnScreen(sourceLocation)
        val rootLocation = IntArray(2)
        binding.root.getLocationOnScreen(rootLocation)
        val sourceFrame = Rect(
            sourceLocation[0],
            sourceLocation[1],
            sourceLocation[0] + sourceView.width,
            sourceLocation[1] + sourceView.height
        )
        val rootFrame = Rect(
            rootLocation[0],
            rootLocation[1],
            rootLocation[0] + binding.root.width,
            rootLocation[1] + binding.root.height
        )
        // Screen coordinates are shifted into the root's space, where the overlay is added. A
        // bubble top at 600 with the root top at 80 gives 520.
        val anchorRect = Rect(
            sourceFrame.left - rootFrame.left,
            sourceFrame.top - rootFrame.top,
            sourceFrame.right - rootFrame.left,
            sourceFrame.bottom - rootFrame.top
        )
        val sourceListFrame = Rect()
        binding.rvMessages.getGlobalVisibleRect(sourceListFrame)
        // 把消息列表也换算成叠层坐标。
        val listRoot = Rect(
            sourceListFrame.left - rootFrame.left,
            sourceListFrame.top - rootFrame.top,
            sourceListFrame.right - rootFrame.left,
            sourceListFrame.bottom - rootFrame.top
        )
        val overlay = FriendChatMessageMenuOverlay(
            context = this@ModelChatActivity,
            sourceRect = anchorRect,
            listRoot = listRoot,
            actions = listOf(FriendChatMenuAction.COPY, FriendChatMenuAction.EDIT_TEXT)
        )
        overlay.onAction = { action ->
            // Routes menu actions to the copy and edit flows.
            when (action) {
                FriendChatMenuAction.COPY -> copyOutgoingTextMessage(message)
                FriendChatMenuAction.EDIT_TEXT -> editOutgoingTextMessage(message)
                else -> Unit
            }
        }
        overlay.onDismiss = {
            // Clears the owned overlay reference when the menu finishes dismissing.
            if (outgoingTextMenuOverlay === overlay) {
                outgoingTextMenuOverlay = null
            }
        }
        outgoingTextMenuOverlay = overlay
        binding.root.addView(overlay)
    }

    private fun dismissOutgoingTextMenu(): Boolean {
        // The field is cleared before dismissing, so the onDismiss callback's identity check no
        // longer matches and leaves the field alone. The result reports whether a menu was open.
        val overlay = outgoingTextMenuOverlay ?: return false
        outgoingTextMenuOverlay = null
        overlay.dismissOverlay()
        return true
    }

    private fun showCapabilityToast(name: String) {
        Toast.makeText(this, "$name 功能稍后接入", Toast.LENGTH_SHORT).show()
    }

    private fun updateWelcomeOverlay(messages: List<ModelChatMessage>) {
        val showWelcome = messages.isEmpty()
        binding.welcomeOverlay.visibility = if (showWelcome) View.VISIBLE else View.GONE
        if (!showWelcome) return
        val name = AuthSessionStore.currentDisplayName(this).trim()
        // A blank name or the placeholder "我" falls back to the greeting without a name.
        binding.tvWelcomeGreeting.text = if (name.isNotEmpty() && name != "我") {
            "有什么可以帮您的？$name"
        } else {
            "有什么可以帮您的？"
        }
        updateWelcomeOverlayLayout()
    }

}
