/*
 * Lets the user pick one or more contacts to forward a message to, then returns their ids to the
 * caller as the activity result. onCreate wires the views, and loadContacts fetches contacts into
 * allContacts, which holds the full sorted list. applySearch filters allContacts into the adapter
 * on every text change and once after loading. The adapter's callback keeps the send button in
 * step with its selection. confirmSelection asks for confirmation before setting RESULT_OK with
 * the selected ids. The soft keyboard is hidden on list drags, on the search IME action and on
 * taps outside the search field.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivitySelectChatBinding
import com.rennetro.app.ui.contacts.ContactsRepository

class SelectChatActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_SELECTED_FRIEND_IDS = "extra_selected_friend_ids"
        const val EXTRA_PRESELECT_FRIEND_IDS = "extra_preselect_friend_ids"

        /**
         * Always puts the preselected ids in the intent, even when the list is empty. loadContacts
         * ignores an empty list, so the default preselects nothing.
         */
        fun createIntent(
            context: Context,
            preselectedFriendIds: List<String> = emptyList()
        ): Intent {
            return Intent(context, SelectChatActivity::class.java).apply {
                putStringArrayListExtra(
                    EXTRA_PRESELECT_FRIEND_IDS,
                    ArrayList(preselectedFriendIds)
                )
            }
        }
    }

    private lateinit var binding: ActivitySelectChatBinding
    private lateinit var adapter: SelectChatAdapter
    private lateinit var contactsRepository: ContactsRepository
    /**
     * Stays empty until a fetch succeeds, so searches typed before then match nothing.
     */
    private var allContacts: List<ContactsRepository.ContactItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout draws under the system bars, so the two inset listeners below pad the header
        // and the send container themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        binding = ActivitySelectChatBinding.inflate(layoutInflater)
        setContentView(binding.root)

        contactsRepository = ContactsRepository(AuthBackendConfig.baseUrl(this))
        // The adapter's callback recomputes the send button from the adapter's current selection.
        adapter = SelectChatAdapter(AuthBackendConfig.baseUrl(this)) {
            updateSendButtonState()
        }

        ViewCompat.setOnApplyWindowInsetsListener(binding.header) { view, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            view.updatePadding(top = top)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(binding.btnSendContainer) { view, insets ->
            val bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            // Adds 10dp above the bottom inset. For example, a 48px inset at density 2 gives 48 +
            // 20 = 68px of padding.
            view.updatePadding(bottom = bottom + dp(10))
            insets
        }

        binding.btnClose.setOnClickListener { finish() }

        binding.rvContacts.layoutManager = LinearLayoutManager(this)
        binding.rvContacts.adapter = adapter
        binding.rvContacts.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Reacts only when a drag starts, not to flings or to settling scrolls.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) dismissKeyboard()
            }
        })
        binding.searchHeader.setOnClickListener {
            binding.etSearch.requestFocus()
            showKeyboard()
        }
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                dismissKeyboard()
                true
            } else {
                false
            }
        }
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                applySearch(s?.toString().orEmpty())
            }
        })
        binding.btnSend.setOnClickListener { confirmSelection() }
        // Sets the button before contacts load, so it starts out matching the adapter's selection.
        updateSendButtonState()

        loadContacts()
    }

    private fun loadContacts() {
        val accessToken = AuthSessionStore.currentAccessToken(this)
        val currentUserId = AuthSessionStore.currentUserId(this)
        // A blank token or a blank user id shows a toast and closes the screen, and the return
        // skips the fetch.
        if (accessToken.isBlank() || currentUserId.isBlank()) {
            Toast.makeText(this, "未登录或会话失效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        contactsRepository.fetchContactsCached(
            context = this,
            sessionToken = accessToken,
            currentUserId = currentUserId
        ) { result ->
            result.onSuccess { contacts ->
                allContacts = contacts.sortedBy {
                    // Contacts with a blank name sort by id instead. The comparison is a plain
                    // case-sensitive string order.
                    if (it.name.isBlank()) it.id else it.name
                }
                // Reapplies whatever text is already in the field, since the user may have typed
                // before the fetch finished.
                applySearch(binding.etSearch.text?.toString().orEmpty())

                val preselected = intent.getStringArrayListExtra(EXTRA_PRESELECT_FRIEND_IDS).orEmpty()
                // Preselection is applied only after the list has been submitted to the adapter.
                if (preselected.isNotEmpty()) {
                    adapter.setSelectedIds(preselected)
                }
            }.onFailure {
                Toast.makeText(this, it.message ?: "联系人加载失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun applySearch(keyword: String) {
        // Trims the input, so a query of only spaces shows the full list.
        val query = keyword.trim()
        val filtered = if (query.isEmpty()) {
            allContacts
        } else {
            allContacts.filter { contact ->
                contact.name.contains(query, ignoreCase = true) ||
                    contact.id.contains(query, ignoreCase = true) ||
                    contact.remark.contains(query, ignoreCase = true)
            }
        }
        adapter.submitList(filtered)
        // The empty hint appears only for a non-empty query with no matches. An empty contact list
        // with no query shows no hint.
        binding.tvEmpty.isVisible = query.isNotEmpty() && filtered.isEmpty()
    }

    private fun confirmSelection() {
        // Shows a toast and no dialog when nothing is selected.
        val selectedIds = adapter.getSelectedIds()
        if (selectedIds.isEmpty()) {
            Toast.makeText(this, "请选择要转发的联系人", Toast.LENGTH_SHORT).show()
            return
        }

        AlertDialog.Builder(this)
            .setTitle("确认转发信息")
            .setMessage("您将转发消息给选中的联系人")
            .setNegativeButton("取消", null)
            .setPositiveButton("确认") { _, _ ->
                setResult(RESULT_OK, Intent().putStringArrayListExtra(EXTRA_SELECTED_FRIEND_IDS, ArrayList(selectedIds)))
                finish()
            }
            .show()
    }

    private fun updateSendButtonState() {
        val enabled = adapter.getSelectedIds().isNotEmpty()
        binding.btnSend.isEnabled = enabled
        // A disabled button is dimmed to 0.45 alpha rather than hidden.
        binding.btnSend.alpha = if (enabled) 1f else 0.45f
    }

    private fun dismissKeyboard() {
        // Clearing focus first means later touches no longer pass the hasFocus check in
        // dispatchTouchEvent.
        binding.etSearch.clearFocus()
        ContextCompat.getSystemService(this, InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(binding.etSearch.windowToken, 0)
    }

    private fun showKeyboard() {
        ContextCompat.getSystemService(this, InputMethodManager::class.java)
            ?.showSoftInput(binding.etSearch, InputMethodManager.SHOW_IMPLICIT)
    }

    // Hide the keyboard when the user touches outside the focused search field.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN && binding.etSearch.hasFocus()) {
            val rect = Rect()
            // The raw touch position is compared with the field's global visible rect.
            binding.etSearch.getGlobalVisibleRect(rect)
            if (!rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                dismissKeyboard()
            }
        }
        // The event is always passed on, so the touch still reaches whatever view was tapped.
        return super.dispatchTouchEvent(ev)
    }

    private fun dp(value: Int): Int {
        // Rounds to the nearest pixel. For example, 10dp at density 2.75 gives 27.5 + 0.5 = 28px.
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }
}
