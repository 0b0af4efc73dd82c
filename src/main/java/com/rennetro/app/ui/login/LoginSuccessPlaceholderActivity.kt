/*
 * Hosts the home screen's four tabs in one layout, switched by showTab through view visibility.
 * onCreate builds the repositories from the stored session and backend URL, then registers a
 * receiver so realtime broadcasts rebuild the messages list. onResume reloads messages, contacts,
 * profile and the reminder badge each time the screen returns. Long-press actions on conversations
 * run on background threads through ConversationToggleAction and RemoveConversationAction, which
 * read the internal repository, sessionToken and currentUserId fields and post refreshInfoPage
 * back to the UI thread. Every avatar goes through bindRemoteAvatar, which tags the view so a late
 * download cannot overwrite a reused row.
 */
package com.rennetro.app.ui.login

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.caverock.androidsvg.SVG
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rennetro.app.R
import com.rennetro.app.RenneTroApp
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityLoginSuccessPlaceholderBinding
import com.rennetro.app.databinding.DialogEditNicknameMaterialBinding
import com.rennetro.app.info.InfoConversationPreview
import com.rennetro.app.info.InfoListRowModel
import com.rennetro.app.info.InfoLocalStore
import com.rennetro.app.info.InfoServiceRepository
import com.rennetro.app.model.AppWarmupCoordinator
import com.rennetro.app.model.FriendAPIService
import com.rennetro.app.model.FriendChatRealtimeService
import com.rennetro.app.model.MessagingForegroundService
import com.rennetro.app.model.push.AliyunAndroidPushManager
import com.rennetro.app.ui.assistant.ContractReviewActivity
import com.rennetro.app.ui.assistant.EditFileActivity
import com.rennetro.app.ui.assistant.MeetingMinutesActivity
import com.rennetro.app.ui.assistant.ReminderTasksActivity
import com.rennetro.app.ui.assistant.ReminderTasksRepository
import com.rennetro.app.ui.assistant.TrainingAssistantActivity
import com.rennetro.app.ui.contacts.ContactListRow
import com.rennetro.app.ui.contacts.ContactsRepository
import com.rennetro.app.ui.contacts.ContactsTabAdapter
import com.rennetro.app.ui.contacts.FriendContactDetailActivity
import com.rennetro.app.ui.contacts.NewFriendRequestsActivity
import com.rennetro.app.ui.info.AddFriendActivity
import com.rennetro.app.ui.info.FavoriteListActivity
import com.rennetro.app.ui.info.FriendChatActivity
import com.rennetro.app.ui.info.FriendChatRepository
import com.rennetro.app.ui.info.FriendChatUnreadBadgeCoordinator
import com.rennetro.app.ui.info.InfoConversationAdapter
import com.rennetro.app.ui.info.InfoSearchActivity
import com.rennetro.app.ui.info.ModelChatActivity
import com.rennetro.app.ui.info.ScanQrActivity
import com.rennetro.app.ui.profile.AvatarCaptureActivity
import com.rennetro.app.ui.profile.BillingCenterActivity
import com.rennetro.app.ui.profile.CurrentProfileRepository.CurrentUserProfile
import com.rennetro.app.ui.profile.MyQrActivity
import com.rennetro.app.ui.profile.PersonBusinessCardActivity
import com.rennetro.app.ui.profile.SettingsActivity
import java.io.File
import kotlin.concurrent.thread

/**
 * The home screen: messages, contacts, assistant and profile tabs over one layout. The messages
 * tab reads only the local conversation cache and reloads on the realtime broadcasts.
 */
class LoginSuccessPlaceholderActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginSuccessPlaceholderBinding
    /**
     * Internal, as are sessionToken and currentUserId, so the two action classes can use it. It is
     * assigned in onCreate before any page is set up.
     */
    internal lateinit var repository: InfoServiceRepository
    /**
     * Empty until onCreate reads the stored session. While it is blank, bindRemoteAvatar never
     * goes to the network and loadReminderBadge does nothing.
     */
    internal var sessionToken = ""
    /**
     * Keys the cached conversation list, the unread total, the contacts and the profile lookups.
     */
    internal var currentUserId = ""
    private lateinit var friendAPIService: FriendAPIService
    private lateinit var contactsRepository: ContactsRepository
    private lateinit var infoAdapter: InfoConversationAdapter
    private lateinit var contactsAdapter: ContactsTabAdapter
    /**
     * The list behind the last refreshInfoPage. Row clicks and long presses find their
     * conversation here by conversationId and do nothing when it is gone.
     */
    private var previews: List<InfoConversationPreview> = emptyList()
    /**
     * Last contacts fetched successfully. renderContacts filters this copy on each search edit
     * without refetching.
     */
    private var contacts: List<ContactsRepository.ContactItem> = emptyList()
    /**
     * Incoming request count shown in the new-friend row at the top of the contacts list.
     */
    private var pendingRequestCount = 0
    private var currentTab = TAB_INFO

    /**
     * Any of the three registered actions rebuilds the whole messages tab; the intent's contents
     * are not read.
     */
    private val imChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshInfoPage()
        }
    }

    /**
     * Registered as a field so it exists before the activity starts, as the result API requires.
     * The capture screen returns the photo's file path as an extra.
     */
    private val avatarCaptureLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val path = result.data?.getStringExtra(AvatarCaptureActivity.EXTRA_PHOTO_PATH)
            // A cancelled capture, or a missing or blank path, uploads nothing.
            if (result.resultCode == Activity.RESULT_OK && !path.isNullOrBlank()) {
                uploadAvatar(File(path))
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, so the insets listener below must pad it.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityLoginSuccessPlaceholderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The top inset pads the content host and the bottom inset pads the tab bar. The insets
        // are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.contentInsetHost.setPadding(0, bars.top, 0, 0)
            binding.tabBarContainer.setPadding(0, 0, 0, bars.bottom)
            insets
        }

        // Only onCreate assigns the session values, so they stay fixed for this activity instance.
        sessionToken = AuthSessionStore.currentAccessToken(this)
        currentUserId = AuthSessionStore.currentUserId(this)
        val baseUrl = AuthBackendConfig.baseUrl(this)
        // Runs before any page setup or refresh reads InfoLocalStore.
        InfoLocalStore.bootstrapIfNeeded(this)
        repository = InfoServiceRepository(this, baseUrl)
        friendAPIService = FriendAPIService(baseUrl)
        contactsRepository = ContactsRepository(baseUrl)

        // Every adapter is created here, before showTab and onResume. refreshInfoPage and
        // renderContacts use the lateinit adapters and would throw if they ran first.
        setupTabs()
        setupInfoPage()
        setupContactsPage()
        setupAssistantPage()
        setupProfilePage()

        val filter = IntentFilter().apply {
            addAction(FriendChatRealtimeService.ACTION_IM_DATA_CHANGED)
            addAction(FriendChatRealtimeService.ACTION_IM_CONVERSATION_LIST_CHANGED)
            addAction(FriendChatUnreadBadgeCoordinator.ACTION_UNREAD_COUNT_CHANGED)
        }
        // RECEIVER_NOT_EXPORTED accepts only broadcasts sent from within this app. onDestroy
        // undoes this registration.
        ContextCompat.registerReceiver(this, imChangedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Cache warmup, the notification permission request, push and the messaging foreground
        // service start on each creation, not on each resume.
        AppWarmupCoordinator.warmupAppCaches(this, "home_enter")
        AliyunAndroidPushManager.requestNotificationPermissionIfNeeded(this)
        AliyunAndroidPushManager.startIfPossible(this)
        MessagingForegroundService.startIfPossible(this)
        // The messages tab is shown on every creation. The selected tab is not saved, so
        // recreation returns here.
        showTab(TAB_INFO)
    }

    override fun onResume() {
        super.onResume()
        // onResume runs again whenever a screen opened from here closes, so all four tabs reload
        // after changes made elsewhere.
        AppWarmupCoordinator.catchUpImConversationsOnForeground(this)
        refreshInfoPage()
        loadContacts()
        loadProfile()
        loadReminderBadge()
    }

    override fun onDestroy() {
        unregisterReceiver(imChangedReceiver)
        super.onDestroy()
    }

    // ---- tabs ----

    private fun setupTabs() {
        binding.tabInfo.setOnClickListener { showTab(TAB_INFO) }
        binding.tabContacts.setOnClickListener { showTab(TAB_CONTACTS) }
        binding.tabAi.setOnClickListener { showTab(TAB_AI) }
        binding.tabProfile.setOnClickListener { showTab(TAB_PROFILE) }
    }

    /**
     * Only visibility, icons and label colors change. Pages keep their state, and nothing is
     * reloaded when switching tabs.
     */
    private fun showTab(tab: Int) {
        currentTab = tab
        binding.infoPage.visibility = if (tab == TAB_INFO) View.VISIBLE else View.GONE
        binding.contactsPage.visibility = if (tab == TAB_CONTACTS) View.VISIBLE else View.GONE
        binding.genericPlaceholder.visibility = if (tab == TAB_AI) View.VISIBLE else View.GONE
        binding.profilePage.visibility = if (tab == TAB_PROFILE) View.VISIBLE else View.GONE
        binding.ivTabInfo.setImageResource(if (tab == TAB_INFO) R.drawable.tab_info_filled else R.drawable.tab_info_outline)
        binding.ivTabAi.setImageResource(if (tab == TAB_AI) R.drawable.tab_ai_filled else R.drawable.tab_ai_outline)
        binding.ivTabProfile.setImageResource(
            if (tab == TAB_PROFILE) R.drawable.tab_profile_filled else R.drawable.tab_profile_outline
        )
        // Unlike the other three icons, the contacts icon is drawn from raw SVG on every call. If
        // rendering fails, renderSvg returns null and the icon is cleared.
        binding.ivTabContacts.setImageBitmap(
            renderSvg(if (tab == TAB_CONTACTS) R.raw.address_list_icon_doc_fill else R.raw.address_list_icon_doc, 24.dp)
        )
        val selected = ContextCompat.getColor(this, R.color.tab_selected)
        val unselected = ContextCompat.getColor(this, R.color.tab_unselected)
        binding.tvTabInfo.setTextColor(if (tab == TAB_INFO) selected else unselected)
        binding.tvTabContacts.setTextColor(if (tab == TAB_CONTACTS) selected else unselected)
        binding.tvTabAi.setTextColor(if (tab == TAB_AI) selected else unselected)
        binding.tvTabProfile.setTextColor(if (tab == TAB_PROFILE) selected else unselected)
    }

    // ---- messages tab ----

    private fun setupInfoPage() {
        // Clicks open the chat, long presses open the pin, mute and delete menu, and avatars go
        // through InfoAvatarBinder.
        infoAdapter = InfoConversationAdapter(
            onRowClick = ::openConversationRow,
            bindAvatar = InfoAvatarBinder(this),
            onRowLongClick = { row, _ -> showConversationMenu(row) },
        )
        binding.rvInfoList.layoutManager = LinearLayoutManager(this)
        binding.rvInfoList.adapter = infoAdapter
        binding.btnInfoSearch.setOnClickListener { startActivity(InfoSearchActivity.createIntent(this)) }
        binding.btnInfoAdd.setOnClickListener { showAddMenu(it) }
    }

    /**
     * Rebuilds the messages tab from the local cache: the model-chat row first, then the
     * conversations (pinned first), and the tab badge from the stored unread total.
     */
    fun refreshInfoPage() {
        // A synchronous read of the local cache. Every shown caller invokes this method on the
        // main thread; the background actions do so by posting it with runOnUiThread.
        previews = repository.loadConversationListCached(currentUserId)
        // Feeds the snippet and time of the fixed model-chat row.
        val loop = InfoLocalStore.loopPreview(this)
        val rows = ArrayList<InfoListRowModel>(previews.size + 1)
        // The model-chat row is always the first row, with zero unread, never pinned, the initial
        // M and no avatar URL. Its time stays blank until the loop preview has a timestamp.
        rows += InfoListRowModel(
            MODEL_CHAT_ROW_ID,
            MODEL_CHAT_TITLE,
            loop.title,
            if (loop.updatedAtMillis > 0L) InfoLocalStore.displayTime(loop.updatedAtMillis) else "",
            0,
            true,
            false,
            false,
            "M",
            "",
            "",
        )
        // The eighth argument is true only for muted conversations that still have unread
        // messages: muted with 3 unread gives true, muted with 0 gives false. The initial is the
        // display name's first character uppercased, and empty for an empty name.
        previews.mapTo(rows) { item ->
            val name = InfoLocalStore.preferredDisplayName(item)
            InfoListRowModel(
                item.conversationId,
                name,
                InfoLocalStore.displayPreviewSnippet(item.lastMessage, item.lastMessageType).text,
                if (item.lastTimeMillis > 0L) InfoLocalStore.displayTime(item.lastTimeMillis) else "",
                item.unreadCount,
                false,
                item.isPinned,
                item.isMuted && item.unreadCount > 0,
                name.take(1).uppercase(),
                item.peerAvatarUrl,
                item.peerAvatarVersion,
            )
        }
        infoAdapter.submitList(rows)
        // Checks previews, not rows, because rows always holds the model-chat row. The hint
        // appears whenever there are no real conversations.
        binding.tvInfoEmpty.visibility = if (previews.isEmpty()) View.VISIBLE else View.GONE
        // The tab badge comes from the stored total, not from summing the rows: 0 hides it, 42
        // shows 42 and 150 shows 99+.
        val unread = FriendChatRepository(AuthBackendConfig.baseUrl(this)).totalUnreadCount(this, currentUserId)
        binding.infoTabBadgeWrap.visibility = if (unread > 0) View.VISIBLE else View.GONE
        binding.tvInfoTabBadge.text = if (unread > 99) "99+" else unread.toString()
    }

    /**
     * The model-chat row opens its own screen. Other rows need their conversation still in
     * previews and a non-blank peer id, or the click is ignored.
     */
    private fun openConversationRow(row: InfoListRowModel) {
        if (row.isModelChat) {
            startActivity(ModelChatActivity.createIntent(this))
            return
        }
        val item = previews.firstOrNull { it.conversationId == row.stableId } ?: return
        val peerUserId = item.peerUserId.orEmpty().trim()
        if (peerUserId.isBlank()) return
        startActivity(FriendChatActivity.createIntent(this, peerUserId, row.title, item.peerAvatarUrl, item.conversationId))
    }

    private fun showConversationMenu(row: InfoListRowModel) {
        // The model-chat row has no long-press menu.
        if (row.isModelChat) return
        val item = previews.firstOrNull { it.conversationId == row.stableId } ?: return
        // Without a peer id, pinning and muting cannot be sent, so only the delete label is
        // offered.
        val hasPeer = !item.peerUserId.isNullOrBlank()
        val labels = mutableListOf<String>()
        if (hasPeer) {
            labels += if (item.isPinned) "取消置顶" else "置顶"
            labels += if (item.isMuted) "关闭免打扰" else "开启免打扰"
        }
        labels += "删除会话"
        MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_RenneTro_MaterialAlertDialog)
            .setTitle(row.title)
            .setItems(labels.toTypedArray()) { _, index ->
                val which = if (hasPeer) index else 2
                // With a peer, index 0 means pin, 1 means mute and 2 means delete. Without a peer,
                // the single label at index 0 becomes 2, delete. Labels show the opposite of the
                // current state, which is what ConversationToggleAction sends.
                if (which < 2) {
                    // The toggle makes a blocking repository call, so it runs on a new thread and
                    // posts its own results back.
                    thread { ConversationToggleAction(which, this, item)() }
                } else {
                    // Removal only edits the local cache, then posts a refresh.
                    thread { RemoveConversationAction(this, row)() }
                }
            }
            .show()
    }

    private fun showAddMenu(anchor: View) {
        val popup = PopupMenu(ContextThemeWrapper(this, R.style.ThemeOverlay_RenneTro_PopupMenu), anchor)
        popup.menuInflater.inflate(R.menu.info_add_menu, popup.menu)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menuAddFriend -> startActivity(Intent(this, AddFriendActivity::class.java))
                R.id.menuScan -> startActivity(Intent(this, ScanQrActivity::class.java))
                R.id.menuMyQr -> startActivity(MyQrActivity.createIntent(this))
            }
            // Every item is reported as handled, including an id not listed here.
            true
        }
        popup.show()
    }

    /**
     * The tag token combines row id, URL and version, so a download started for the row's earlier
     * content is discarded.
     */
    fun bindInfoAvatar(avatar: ImageView, row: InfoListRowModel) {
        // With no picture the row's initial letter behind the image shows through.
        bindRemoteAvatar(avatar, "${row.stableId}|${row.avatarUrl}|${row.avatarVersion}", row.avatarUrl, null)
    }

    // ---- contacts tab ----

    private fun setupContactsPage() {
        // The list starts empty; renderContacts replaces all rows once data arrives.
        contactsAdapter = ContactsTabAdapter(
            this,
            mutableListOf(),
            onNewFriendClick = { startActivity(NewFriendRequestsActivity.createIntent(this)) },
            onContactClick = { startActivity(FriendContactDetailActivity.createIntent(this, it)) },
            avatarBinder = ContactAvatarBinder(this),
        )
        binding.rvContactsList.layoutManager = LinearLayoutManager(this)
        binding.rvContactsList.adapter = contactsAdapter
        // Each edit re-filters the loaded contacts locally.
        binding.etContactsSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = renderContacts()
        })
    }

    /**
     * These are two independent requests. Each success re-renders with whatever the other has
     * delivered so far, and a failure keeps the previous value. renderContacts touches views, so
     * these callbacks must arrive on the main thread.
     */
    private fun loadContacts() {
        contactsRepository.fetchContactsCached(this, sessionToken, currentUserId) { result ->
            result.onSuccess {
                contacts = it
                renderContacts()
            }
        }
        contactsRepository.fetchIncomingRequestsCached(this, sessionToken, currentUserId) { result ->
            result.onSuccess {
                pendingRequestCount = it.size
                renderContacts()
            }
        }
    }

    private fun renderContacts() {
        // Results can arrive after the activity has started closing, when views must not be
        // touched.
        if (isFinishing || isDestroyed) return
        val query = binding.etContactsSearch.text?.toString().orEmpty().trim()
        // An empty query keeps all contacts. Otherwise the name, phone or email must contain the
        // query, ignoring case.
        val shown = contacts.filter { contact ->
            query.isEmpty() || listOf(contact.name, contact.phone, contact.email).any { it.contains(query, ignoreCase = true) }
        }
        // Example: bob, Alice and 9lives give sections A, B and # in that order, since # always
        // sorts last.
        val sections = shown.groupBy { sectionLetter(it.name) }.toSortedMap(ContactSectionComparator)
        // The new-friend row is always row 0, even when no contact matches.
        val rows = mutableListOf<ContactListRow>(ContactListRow.NewFriend(pendingRequestCount))
        // Insertion order follows the sorted sections, so the index bar lists letters top to
        // bottom. In the example above the rows are: A header at 1, Alice 2, B header 3, bob 4, #
        // header 5, 9lives 6.
        val sectionPositions = LinkedHashMap<String, Int>()
        sections.forEach { (letter, items) ->
            sectionPositions[letter] = rows.size
            rows += ContactListRow.SectionHeader(letter)
            items.sortedWith(ContactNameComparator).mapTo(rows) { ContactListRow.ContactCard(it) }
        }
        contactsAdapter.replaceAll(rows)
        // The hint depends on the filtered contacts, and its text says whether the list is empty
        // or the search found nothing.
        binding.tvContactsEmpty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        binding.tvContactsEmpty.setText(if (query.isEmpty()) R.string.contacts_empty else R.string.no_search_contacts_results)
        // The index bar is rebuilt on every render, so it lists only the sections left after
        // filtering.
        binding.contactsIndexBar.removeAllViews()
        sectionPositions.forEach { (letter, position) ->
            binding.contactsIndexBar.addView(TextView(this).apply {
                text = letter
                textSize = 11f
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(context, R.color.tab_selected))
                setPadding(4.dp, 1.dp, 4.dp, 1.dp)
                // Scrolls the section header to the top of the list.
                setOnClickListener {
                    (binding.rvContactsList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
                }
            })
        }
    }

    /**
     * Trims the name, uppercases the first character and keeps it only for A to Z. So " alice"
     * gives A, while blank names, digits and letters of other scripts all give #.
     */
    private fun sectionLetter(name: String): String {
        val first = name.trim().firstOrNull()?.uppercaseChar() ?: return "#"
        return if (first in 'A'..'Z') first.toString() else "#"
    }

    /**
     * Passing the name makes the placeholder a drawn initial circle. Including updatedAt in the
     * token discards downloads for an older version of the contact.
     */
    fun bindContactAvatar(avatar: ImageView, contact: ContactsRepository.ContactItem) {
        bindRemoteAvatar(avatar, "${contact.id}|${contact.avatarUrl}|${contact.updatedAt}", contact.avatarUrl, contact.name)
    }

    // ---- assistant tab ----

    private fun setupAssistantPage() {
        // Assistant icons are rasterized from raw SVG at 28 dp; a failed render leaves the icon
        // empty.
        binding.ivAiAssistantContractReview.setImageBitmap(renderSvg(R.raw.ai_assistant_contract_review, 28.dp))
        binding.ivAiAssistantEditFile.setImageBitmap(renderSvg(R.raw.ai_assistant_edit_file, 28.dp))
        binding.ivAiAssistantMeetingMinutes.setImageBitmap(renderSvg(R.raw.ai_assistant_meeting_minutes, 28.dp))
        binding.ivAiAssistantReminder.setImageBitmap(renderSvg(R.raw.ai_assistant_reminder, 28.dp))
        binding.ivAiAssistantTrainingAssistant.setImageBitmap(renderSvg(R.raw.ai_assistant_training_assistant, 28.dp))
        binding.aiAssistantContractReviewRow.setOnClickListener {
            startActivity(Intent(this, ContractReviewActivity::class.java))
        }
        binding.aiAssistantEditFileRow.setOnClickListener { startActivity(EditFileActivity.createIntent(this)) }
        binding.aiAssistantMeetingMinutesRow.setOnClickListener { startActivity(MeetingMinutesActivity.createIntent(this)) }
        binding.aiAssistantReminderRow.setOnClickListener { startActivity(ReminderTasksActivity.createIntent(this)) }
        binding.aiAssistantTrainingAssistantRow.setOnClickListener {
            startActivity(TrainingAssistantActivity.createIntent(this))
        }
    }

    /** The reminder row's badge counts the tasks that are not done. */
    private fun loadReminderBadge() {
        // Without a session the badge is left as it was.
        if (sessionToken.isBlank()) return
        thread {
            // A failed fetch returns without touching the badge. A task with a null status counts
            // as not done.
            val open = ReminderTasksRepository(applicationContext).fetchAllReminderTasks().getOrNull()
                ?.count { it.status?.trim() != "done" } ?: return@thread
            runOnUiThread {
                binding.tvAiAssistantReminderBadge.visibility = if (open > 0) View.VISIBLE else View.GONE
                // Same cap as the messages badge: 120 open tasks show 99+.
                binding.tvAiAssistantReminderBadge.text = if (open > 99) "99+" else open.toString()
            }
        }
    }

    // ---- profile tab ----

    private fun setupProfilePage() {
        // The captured photo comes back through avatarCaptureLauncher, which uploads it.
        binding.profileAvatarWrap.setOnClickListener {
            avatarCaptureLauncher.launch(Intent(this, AvatarCaptureActivity::class.java))
        }
        binding.ivProfileEdit.setOnClickListener { showNicknameDialog() }
        binding.itemProfileMyQr.setOnClickListener { startActivity(MyQrActivity.createIntent(this)) }
        binding.itemProfileBusinessCard.setOnClickListener { startActivity(PersonBusinessCardActivity.createIntent(this)) }
        binding.itemProfileFavorites.setOnClickListener { startActivity(FavoriteListActivity.createIntent(this)) }
        binding.itemProfileBilling.setOnClickListener { startActivity(BillingCenterActivity.createIntent(this)) }
        binding.itemProfileSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        binding.itemProfileHelp.setOnClickListener { openSupportConversation() }
    }

    private fun loadProfile() {
        // The stored snapshot is shown at once. It may be null, which binds the default name. The
        // fetch result then rebinds the view.
        bindProfile(friendAPIService.currentUserProfileSnapshot(this, currentUserId))
        friendAPIService.fetchCurrentUserProfileCached(this, sessionToken, currentUserId) { result ->
            result.onSuccess { bindProfile(it) }
        }
    }

    private fun bindProfile(profile: CurrentUserProfile?) {
        // Callbacks from the fetch, the upload and the rename can arrive after the activity
        // closes.
        if (isFinishing || isDestroyed) return
        // A null profile or a blank display name falls back to the default name resource.
        val name = profile?.displayName.orEmpty().ifBlank { getString(R.string.my_default_name) }
        binding.tvProfileName.text = name
        // The initial uses the raw display name, so a blank one gives the default short name
        // rather than the first letter of the default name.
        binding.tvProfileAvatarInitial.text =
            profile?.displayName.orEmpty().take(1).uppercase().ifBlank { getString(R.string.my_default_short_name) }
        val avatarUrl = profile?.avatarUrl.orEmpty()
        // The initial is shown again on every bind. It is hidden, through onShown, only once a
        // picture is actually drawn.
        binding.tvProfileAvatarInitial.visibility = View.VISIBLE
        // With a blank URL the avatar view is cleared and the initial stays visible.
        bindRemoteAvatar(binding.ivProfileAvatar, "me|$avatarUrl|${profile?.updatedAt}", avatarUrl, null) {
            binding.tvProfileAvatarInitial.visibility = View.GONE
        }
    }

    private fun uploadAvatar(photo: File) {
        // An unreadable file stops the upload without a message and is left in place.
        val bytes = runCatching { photo.readBytes() }.getOrNull() ?: return
        friendAPIService.updateCurrentUserAvatar(this, sessionToken, bytes) { result ->
            result.onSuccess {
                bindProfile(it)
                Toast.makeText(this, "头像已更新", Toast.LENGTH_SHORT).show()
            }.onFailure {
                Toast.makeText(this, it.message ?: getString(R.string.network_error), Toast.LENGTH_SHORT).show()
            }
            // The captured file is deleted after the request ends, whether it succeeded or failed.
            photo.delete()
        }
    }

    private fun showNicknameDialog() {
        val dialogBinding = DialogEditNicknameMaterialBinding.inflate(layoutInflater)
        // Prefilled with the name currently shown, which may be the default name text.
        dialogBinding.etNickname.setText(binding.tvProfileName.text)
        MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_RenneTro_ProfileEditDialog)
            .setTitle(R.string.edit)
            .setView(dialogBinding.root)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok) { _, _ ->
                val nickname = dialogBinding.etNickname.text?.toString().orEmpty().trim()
                // A blank entry closes the dialog without any request.
                if (nickname.isEmpty()) return@setPositiveButton
                // On success the returned profile is rebound. Unlike the avatar upload, no success
                // toast is shown.
                friendAPIService.updateCurrentUserNickname(this, sessionToken, nickname) { result ->
                    result.onSuccess { bindProfile(it) }.onFailure {
                        Toast.makeText(this, it.message ?: getString(R.string.network_error), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .show()
    }

    private fun openSupportConversation() {
        thread {
            // The support contact is resolved off the main thread. A failure and an absent contact
            // both arrive here as null.
            val candidate = SupportConversationCoordinator.resolveSupportCandidate(this, sessionToken).getOrNull()
            runOnUiThread {
                if (candidate == null) {
                    Toast.makeText(this, R.string.feature_not_available, Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                // The candidate is cached before the chat opens, and the chat is opened without a
                // conversation id.
                SupportConversationCoordinator.cacheCandidate(this, candidate)
                startActivity(
                    FriendChatActivity.createIntent(
                        this,
                        candidate.id,
                        SupportConversationCoordinator.supportTitle(this, candidate),
                        SupportConversationCoordinator.supportAvatarUrl(this, candidate),
                    )
                )
            }
        }
    }

    // ---- shared helpers ----

    /**
     * Shows the cached avatar bytes at once, else downloads them. The tag lets a late download see
     * that the view now shows another row. Without a picture the view shows the name's initial
     * (when a name is given) or nothing.
     */
    private fun bindRemoteAvatar(view: ImageView, token: String, url: String, name: String?, onShown: () -> Unit = {}) {
        // The tag is set before anything else, so every download still pending for this view sees
        // a different token.
        view.tag = token
        // The placeholder is drawn first and stays if nothing better is found.
        if (name != null) view.setImageBitmap(initialAvatar(name)) else view.setImageDrawable(null)
        // With no URL or no session, the placeholder is final and onShown is not called.
        if (url.isBlank() || sessionToken.isBlank()) return
        // Cached bytes that fail to decode yield null and fall through to a download.
        val cached = friendAPIService.cachedAvatarData(this, url)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        if (cached != null) {
            view.setImageBitmap(cached)
            onShown()
            return
        }
        friendAPIService.fetchAvatarData(this, sessionToken, url) { result ->
            val bitmap = result.getOrNull()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            // A recycled view has been rebound with another token by now, so a stale result is
            // dropped. A failed download or decode leaves the placeholder.
            if (bitmap != null && view.tag == token) {
                view.setImageBitmap(bitmap)
                onShown()
            }
        }
    }

    private fun initialAvatar(name: String): Bitmap {
        // A 48 dp square, for example 96 px at density 2, with text at 42% of that, about 40 px.
        val size = 48.dp
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawOval(0f, 0f, size.toFloat(), size.toFloat(), Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF3389F5.toInt()
        })
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = size * 0.42f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // Blank names draw a question mark.
        val letter = name.trim().ifBlank { "?" }.take(1).uppercase()
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyph box is vertically centered.
        canvas.drawText(letter, size / 2f, size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
        return bitmap
    }

    private fun renderSvg(rawResId: Int, sizePx: Int): Bitmap? = runCatching {
        // Any failure reading or parsing the resource makes renderSvg return null.
        val svg = SVG.getFromString(resources.openRawResource(rawResId).bufferedReader().use { it.readText() })
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        // Setting both document sizes scales the drawing to fill the square bitmap.
        svg.setDocumentWidth(sizePx.toFloat())
        svg.setDocumentHeight(sizePx.toFloat())
        svg.renderToCanvas(Canvas(bitmap))
        bitmap
    }.getOrNull()

    private companion object {
        const val TAB_INFO = 0
        const val TAB_CONTACTS = 1
        const val TAB_AI = 2
        const val TAB_PROFILE = 3
        // Stable id of the fixed first row of the messages list. The click and long-press handlers
        // test the row's model-chat flag, not this id.
        const val MODEL_CHAT_ROW_ID = "model_chat"
        const val MODEL_CHAT_TITLE = "Mool"
    }
}

/**
 * Converts dp to whole pixels using the application's display density, truncating: 24 at density
 * 2.625 gives 63, and 1 at density 0.75 gives 0.
 */
internal val Int.dp: Int
    get() {
        val density = RenneTroApp.instance.resources.displayMetrics.density
        return (this * density).toInt()
    }
