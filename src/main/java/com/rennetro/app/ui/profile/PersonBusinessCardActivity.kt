/*
 * Shows the signed-in user's business card as six rows in a RecyclerView and lets the user edit
 * them. bindCard fills the rows at once from a profile snapshot or the session display name, then,
 * when a session token exists, again from a fetched profile; it runs on create and on every
 * resume. renderItems alone rebuilds the row list, stores the trimmed field values and notifies
 * the adapter, so the adapter's click positions depend on its row order. Phone and email rows open
 * BindingPhoneActivity; the other rows open a text dialog whose save sends one field and
 * re-renders from the returned profile.
 */
package com.rennetro.app.ui.profile

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityPersonBusinessCardBinding
import com.rennetro.app.model.FriendAPIService

class PersonBusinessCardActivity : AppCompatActivity() {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, PersonBusinessCardActivity::class.java)
        }
    }

    private lateinit var binding: ActivityPersonBusinessCardBinding
    private lateinit var friendAPIService: FriendAPIService

    private var currentUserId: String = ""
    private var sessionToken: String = ""

    /**
     * Trimmed copies of the last rendered values, used to prefill the edit dialogs and, for phone
     * and email, to tell BindingPhoneActivity whether a value is already bound (non-blank).
     */
    private var currentPhone: String = ""
    private var currentEmail: String = ""
    private var currentCompany: String = ""
    private var currentTitle: String = ""
    private var currentAddress: String = ""

    /**
     * Shared by reference with the adapter, so renderItems must mutate this list in place and then
     * notify rather than replace it.
     */
    private val items: MutableList<CardItem> = mutableListOf()

    // Row order matches renderItems: nickname, phone, email, company, title, address
    private val adapter = PersonBusinessCardAdapter(items) { position ->
        when (position) {
            0 -> showEditNicknameDialog()
            1 -> startActivity(BindingPhoneActivity.createPhoneIntent(this, currentPhone.isNotBlank(), currentPhone))
            2 -> startActivity(BindingPhoneActivity.createEmailIntent(this, currentEmail.isNotBlank(), currentEmail))
            3 -> showEditFieldDialog("修改公司", "请输入公司", "company", currentCompany)
            4 -> showEditFieldDialog("修改职务", "请输入职务", "title", currentTitle)
            5 -> showEditFieldDialog("修改地址", "请输入地址", "address", currentAddress)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Drawing edge to edge means the system bars overlap the layout, which is why the insets
        // listener below pads the top bar and list by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_white)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // This property exists only from Android Q, hence the version check.
            window.isNavigationBarContrastEnforced = false
        }

        binding = ActivityPersonBusinessCardBinding.inflate(layoutInflater)
        setContentView(binding.root)

        currentUserId = AuthSessionStore.currentUserId(this)
        sessionToken = AuthSessionStore.currentAccessToken(this)
        friendAPIService = FriendAPIService(AuthBackendConfig.baseUrl(this))

        binding.btnBack.setOnClickListener { finish() }

        binding.rvBusinessCard.layoutManager = LinearLayoutManager(this)
        binding.rvBusinessCard.adapter = adapter

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            binding.topBar.updateLayoutParams {
                // The bar keeps 48dp of content below the status bar; with density 3 and a 72px
                // top inset the height is 144 + 72 = 216px.
                height = 48.getDp() + systemBars.top
            }
            binding.topBar.setPadding(
                binding.topBar.paddingLeft,
                systemBars.top,
                binding.topBar.paddingRight,
                binding.topBar.paddingBottom
            )

            binding.rvBusinessCard.updatePadding(
                bottom = systemBars.bottom + 8.getDp()
            )

            // Insets are returned unconsumed, so child views still receive them.
            insets
        }

        bindCard()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on resume makes a phone or email changed in BindingPhoneActivity appear when
        // the user comes back.
        bindCard()
    }

    private fun bindCard() {
        // The snapshot needs no token, so the card shows something immediately; a null snapshot
        // falls back to the session display name with every other row blank.
        friendAPIService.currentUserProfileSnapshot(this, currentUserId)?.let { profile ->
            renderItems(
                displayName = profile.displayName ?: AuthSessionStore.currentDisplayName(this),
                phone = profile.phone.orEmpty(),
                email = profile.email.orEmpty(),
                company = profile.company.orEmpty(),
                title = profile.title.orEmpty(),
                address = profile.address.orEmpty()
            )
        } ?: renderItems(
            displayName = AuthSessionStore.currentDisplayName(this),
            phone = "",
            email = "",
            company = "",
            title = "",
            address = ""
        )

        // Without a token there is no server request, and the card keeps the snapshot or fallback
        // values.
        if (sessionToken.isBlank()) {
            return
        }

        // A failed result is ignored by getOrNull, leaving the earlier rendering on screen.
        friendAPIService.fetchCurrentUserProfileCached(this, sessionToken, currentUserId) { result ->
            result.getOrNull()?.let { profile ->
                renderItems(
                    displayName = profile.displayName,
                    phone = profile.phone,
                    email = profile.email,
                    company = profile.company,
                    title = profile.title,
                    address = profile.address
                )
            }
        }
    }

    private fun renderItems(
        displayName: String,
        phone: String,
        email: String,
        company: String,
        title: String,
        address: String
    ) {
        currentPhone = phone.trim()
        currentEmail = email.trim()
        currentCompany = company.trim()
        currentTitle = title.trim()
        currentAddress = address.trim()

        items.clear()
        // Each label comes from formatLabel, so an empty field shows only its title, for example
        // "公司", while a filled one shows "公司：Acme".
        items.add(CardItem(R.raw.profile_card_my_name, formatLabel("昵称", displayName)))
        items.add(CardItem(R.raw.profile_card_phone, formatLabel("手机号", currentPhone)))
        items.add(CardItem(R.raw.profile_card_email, formatLabel("邮箱", currentEmail)))
        items.add(CardItem(R.raw.profile_card_company, formatLabel("公司", currentCompany)))
        items.add(CardItem(R.raw.profile_card_title, formatLabel("职务", currentTitle)))
        items.add(CardItem(R.raw.profile_card_address, formatLabel("地址", currentAddress)))
        // A full-list notify suits this because all six rows are rebuilt on every call.
        adapter.notifyDataSetChanged()
    }

    private fun showEditNicknameDialog() {
        // The nickname is read back from the rendered label by taking the text after the first
        // full-width colon; a label without a colon, or an empty list before the first render,
        // yields an empty string and falls back to the session display name.
        val nickname = items.firstOrNull()?.title?.substringAfter('：', "").orEmpty()
        showEditFieldDialog(
            dialogTitle = "修改昵称",
            hint = "请输入昵称",
            fieldKey = "nickname",
            currentValue = nickname.ifBlank { AuthSessionStore.currentDisplayName(this) }
        )
    }

    private fun showEditFieldDialog(
        dialogTitle: String,
        hint: String,
        fieldKey: String,
        currentValue: String
    ) {
        val editText = EditText(this).apply {
            setText(currentValue)
            // Places the cursor at the end of the prefilled text.
            setSelection(text.length)
            this.hint = hint
        }

        MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_RenneTro_MaterialAlertDialog)
            .setTitle(dialogTitle)
            .setView(editText)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                submitProfileFieldUpdate(fieldKey, editText.text?.toString()?.trim().orEmpty())
            }
            .show()
    }

    private fun submitProfileFieldUpdate(fieldKey: String, value: String) {
        // With no token the save is silently dropped and no error dialog is shown.
        if (sessionToken.isBlank()) {
            return
        }

        // Only the single edited field is sent, keyed by the dialog's field key ("nickname",
        // "company", "title" or "address").
        friendAPIService.updateCurrentUserProfileField(
            this,
            sessionToken,
            mapOf(fieldKey to value)
        ) { result ->
            result.getOrNull()?.let { profile ->
                currentUserId = profile.id.ifBlank { currentUserId }
                // The returned profile re-renders all rows, and currentUserId is replaced only by
                // a non-blank id.
                renderItems(
                    displayName = profile.displayName,
                    phone = profile.phone,
                    email = profile.email,
                    company = profile.company,
                    title = profile.title,
                    address = profile.address
                )
            }

            // On failure the dialog shows the exception message, or the network_error string when
            // the message is null.
            result.exceptionOrNull()?.let { error ->
                MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_RenneTro_MaterialAlertDialog)
                    .setTitle("提示")
                    .setMessage(error.message ?: getString(R.string.network_error))
                    .setPositiveButton("确定", null)
                    .show()
            }
        }
    }

    private fun formatLabel(title: String, value: String): String {
        val trimmed = value.trim()
        // Trims again so that whitespace-only values count as blank and show only the title.
        return if (trimmed.isBlank()) title else "$title：$trimmed"
    }
}
