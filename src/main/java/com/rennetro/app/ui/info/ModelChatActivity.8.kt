package com.rennetro.app.ui.info

import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.rennetro.app.R
import com.rennetro.app.databinding.ActivityModelChatBinding

// This file shows one part of the ModelChatActivity class. It covers wiring the history drawer,
// the composer and its plus-action row, and loading and saving the web search and private
// knowledge base toggles. Members used here but declared in other parts:
//   fun getModePrefs(): SharedPreferences
//   fun clearPendingInputFiles()
//   fun handleSendButtonClick()
//   fun togglePlusPanel()
//   fun updatePlusPanelVisibility(animated: Boolean)
//   fun updateComposerFocusState(focused: Boolean)
//   fun refreshCollapsedComposerText()
//   fun updateActionButton()
//   fun configurePlusAction(itemBinding: ItemFriendChatPlusActionBinding, rawRes: Int, title: String)
//   fun renderPendingInputFiles()
//   fun renderCurrentConversation(Boolean, Boolean), called here with both arguments defaulted
//   fun renderHistory()
//   fun closeDrawer()
//   fun updateDrawerHistoryBottomInset(keyboardBottomInset: Int)
//   fun hideKeyboard(view: View)
//   fun showKeyboard(view: View)
//   fun refreshConversationFromCloud(chatId: String)
class ModelChatActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

    internal lateinit var binding: ActivityModelChatBinding
    private lateinit var historyAdapter: ModelChatHistoryAdapter

    private var currentChatId: String? = null
    private var showPlusPanel = false
    private var webSearchEnabled = false
    private var privateKbEnabled = false
    private var drawerOpen = false
    private var currentKeyboardBottomInset = 0

    private fun setupDrawer() {
        historyAdapter = ModelChatHistoryAdapter { preview ->
            clearPendingInputFiles()
            // Pending attachments are cleared before the session changes so they do not carry into
            // the selected chat. The local copy is rendered first, then a cloud refresh is
            // requested for the same chatId.
            currentChatId = preview.chatId
            ModelChatLocalStore.switchToSession(this, preview.chatId)
            renderCurrentConversation()
            renderHistory()
            refreshConversationFromCloud(preview.chatId)
            closeDrawer()
        }

        binding.rvDrawerHistory.layoutManager = LinearLayoutManager(this)
        binding.rvDrawerHistory.adapter = historyAdapter

        binding.scrim.setOnClickListener { closeDrawer() }
        binding.btnDrawerBack.setOnClickListener { finish() }
        binding.drawerSearchContainer.setOnClickListener { focusDrawerSearch() }
        binding.etDrawerSearch.setOnClickListener { focusDrawerSearch() }

        // When search focus changes, the last known keyboard inset is reapplied to the history
        // list.
        binding.etDrawerSearch.setOnFocusChangeListener { _, _ ->
            updateDrawerHistoryBottomInset(currentKeyboardBottomInset)
        }
        binding.etDrawerSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                renderHistory()
                // Each filter change returns to the first result.
                binding.rvDrawerHistory.scrollToPosition(0)
            }
        })
        binding.etDrawerSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard(binding.etDrawerSearch)
                binding.etDrawerSearch.clearFocus()
                true
            } else {
                false
            }
        }

        binding.cardNewChat.setOnClickListener {
            clearPendingInputFiles()
            currentChatId = ModelChatLocalStore.createNewSession(this)
            // Clearing the search fires afterTextChanged, which re-renders the history and scrolls
            // it to the top. This makes the new session visible in an unfiltered list.
            binding.etDrawerSearch.setText("")
            binding.etDrawerSearch.clearFocus()
            renderCurrentConversation()
            renderHistory()
            closeDrawer()
        }
    }

    private fun focusDrawerSearch() {
        // This is ignored while the drawer is closed, so the keyboard never opens for a search
        // field that is hidden.
        if (!drawerOpen) return
        binding.etDrawerSearch.visibility = View.VISIBLE
        binding.etDrawerSearch.requestFocus()
        // This puts the caret after any existing query. Null text counts as length 0.
        binding.etDrawerSearch.setSelection(binding.etDrawerSearch.text?.length ?: 0)
        showKeyboard(binding.etDrawerSearch)
        updateDrawerHistoryBottomInset(currentKeyboardBottomInset)
    }

    private fun setupComposer() {
        binding.btnPlus.setOnClickListener { togglePlusPanel() }
        binding.btnPlusExpanded.setOnClickListener { togglePlusPanel() }

        binding.btnSend.setOnClickListener { handleSendButtonClick() }
        binding.btnSendExpanded.setOnClickListener { handleSendButtonClick() }

        // The plus panel is closed without animation before the composer takes focus, so the panel
        // and the keyboard are never shown together.
        val expandComposer = {
            showPlusPanel = false
            updatePlusPanelVisibility(false)
            binding.etComposer.visibility = View.VISIBLE
            updateComposerFocusState(focused = true)
            binding.etComposer.requestFocus()
            binding.etComposer.setSelection(binding.etComposer.text?.length ?: 0)
            showKeyboard(binding.etComposer)
        }

        binding.tvCollapsedComposer.setOnClickListener {
            expandComposer()
        }

        binding.composerInputContainer.setOnClickListener {
            expandComposer()
        }

        binding.etComposer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                updateActionButton()
                refreshCollapsedComposerText()
            }
        })
        // Gaining focus by any route hides the plus panel, for the same reason as above.
        binding.etComposer.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                showPlusPanel = false
                updatePlusPanelVisibility(animated = false)
            }
            updateComposerFocusState(hasFocus)
        }
        // Returning true consumes the IME send action so the keyboard does not handle it again.
        binding.etComposer.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                handleSendButtonClick()
                true
            } else false
        }

        configurePlusAction(
            itemBinding = binding.actionVoice,
            rawRes = R.raw.sent_voice_btn_chat,
            title = "语音"
        )
        configurePlusAction(
            itemBinding = binding.actionImage,
            rawRes = R.raw.sentimagebtn_chat,
            title = "图片"
        )
        configurePlusAction(
            itemBinding = binding.actionCamera,
            rawRes = R.raw.takephotobtn_chat,
            title = "拍摄"
        )
        configurePlusAction(
            itemBinding = binding.actionFile,
            rawRes = R.raw.sentfilebtn_chat,
            title = "文件"
        )

        // The switches are synced before their listeners are attached, so this initial sync never
        // persists anything. It relies on loadModeToggles having run first; otherwise both
        // switches start unchecked.
        binding.switchWebSearch.isChecked = webSearchEnabled
        binding.switchPrivateKb.isChecked = privateKbEnabled
        binding.switchWebSearch.setOnCheckedChangeListener { _, checked ->
            if (webSearchEnabled == checked) return@setOnCheckedChangeListener
            webSearchEnabled = checked
            persistModeToggles()
        }
        binding.switchPrivateKb.setOnCheckedChangeListener { _, checked ->
            if (privateKbEnabled == checked) return@setOnCheckedChangeListener
            privateKbEnabled = checked
            persistModeToggles()
        }
        // Tapping the row only flips the switch. The switch listener then updates the field and
        // persists it, so both input paths share one code path.
        binding.rowWebSearchSwitch.setOnClickListener {
            binding.switchWebSearch.isChecked = !binding.switchWebSearch.isChecked
        }
        binding.rowPrivateKbSwitch.setOnClickListener {
            binding.switchPrivateKb.isChecked = !binding.switchPrivateKb.isChecked
        }

        // This brings attachments, the action button and the collapsed text in line with the
        // current state before any user input.
        renderPendingInputFiles()
        updateActionButton()
        refreshCollapsedComposerText()
        updateComposerFocusState(focused = false)
    }

    private fun loadModeToggles() {
        // These keys must match the ones in persistModeToggles. A missing key reads as false.
        webSearchEnabled = getModePrefs().getBoolean("web_search_enabled", false)
        privateKbEnabled = getModePrefs().getBoolean("private_kb_enabled", false)
    }

    private fun persistModeToggles() {
        // Both flags are written in one edit. apply() commits asynchronously.
        getModePrefs()
            .edit()
            .putBoolean("web_search_enabled", webSearchEnabled)
            .putBoolean("private_kb_enabled", privateKbEnabled)
            .apply()
    }

}
