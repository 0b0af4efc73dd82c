/*
 * Adds or changes the phone number or email bound to the current account through one or two
 * code-verification steps. With a value already bound, VERIFY_OLD first verifies a code sent to
 * the old value to get a ticket and then moves to VERIFY_NEW; otherwise the screen starts at
 * VERIFY_NEW. A successful VERIFY_NEW verification sends the new value, the new ticket and any old
 * ticket to the commit call, and the screen closes on success. isSendingCode, isSubmitting and a
 * 40-second resend countdown gate the buttons while requests run.
 */
package com.rennetro.app.ui.profile

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityBindingPhoneBinding
import com.rennetro.app.model.FriendAPIService
import com.rennetro.app.ui.common.LoopToast
import java.util.Locale

class BindingPhoneActivity : AppCompatActivity() {
    /**
     * Uses system display metrics and truncates instead of rounding. Inside this class, this
     * member extension takes precedence over the top-level dp.
     */
    private val Int.dp: Int
        get() = (this * Resources.getSystem().displayMetrics.density).toInt()

    companion object {
        private const val EXTRA_CONTACT_TYPE = "extra_contact_type"
        private const val EXTRA_HAS_BOUND_VALUE = "extra_has_bound_value"
        private const val EXTRA_OLD_VALUE = "extra_old_value"

        // Both factories pass the type as an enum name string, which onCreate turns back into a
        // value with ContactType.valueOf.
        fun createPhoneIntent(context: Context, hasBoundPhone: Boolean, boundPhone: String): Intent =
            Intent(context, BindingPhoneActivity::class.java)
                .putExtra(EXTRA_CONTACT_TYPE, "PHONE")
                .putExtra(EXTRA_HAS_BOUND_VALUE, hasBoundPhone)
                .putExtra(EXTRA_OLD_VALUE, boundPhone)

        fun createEmailIntent(context: Context, hasBoundEmail: Boolean, boundEmail: String): Intent =
            Intent(context, BindingPhoneActivity::class.java)
                .putExtra(EXTRA_CONTACT_TYPE, "EMAIL")
                .putExtra(EXTRA_HAS_BOUND_VALUE, hasBoundEmail)
                .putExtra(EXTRA_OLD_VALUE, boundEmail)
    }

    private enum class ContactType {
        PHONE,
        EMAIL
    }

    private enum class Step {
        VERIFY_OLD,
        VERIFY_NEW
    }

    private lateinit var binding: ActivityBindingPhoneBinding
    private lateinit var friendAPIService: FriendAPIService
    private var sessionToken: String = ""
    private var currentUserId: String = ""
    /**
     * Ticket from verifying the old value. It stays null in add mode and is passed as-is to the
     * commit call.
     */
    private var oldTicket: String? = null
    private var oldValue: String = ""
    private var isAddMode = false
    private var step = Step.VERIFY_OLD
    private var contactType = ContactType.PHONE

    private var countDownTimer: CountDownTimer? = null
    /**
     * Nonzero while the resend countdown runs; setFormEnabled checks it to keep the code button
     * disabled.
     */
    private var remainingSeconds = 0
    private var isSubmitting = false
    private var isSendingCode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_white)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_white)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        binding = ActivityBindingPhoneBinding.inflate(layoutInflater)
        setContentView(binding.root)
        friendAPIService = FriendAPIService(AuthBackendConfig.baseUrl(this))
        sessionToken = AuthSessionStore.currentAccessToken(this)
        currentUserId = AuthSessionStore.currentUserId(this)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnGetCode.setOnClickListener { requestVerificationCode() }
        binding.btnComplete.setOnClickListener { submitCurrentStep() }
        binding.etPhone.imeOptions = EditorInfo.IME_ACTION_NEXT
        binding.etVerificationCode.imeOptions = EditorInfo.IME_ACTION_DONE
        binding.etVerificationCode.setOnEditorActionListener { _, _, _ ->
            submitCurrentStep()
            true
        }

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.topBar.updateLayoutParams<ViewGroup.LayoutParams> {
                height = 48.dp + systemBars.top
            }
            binding.topBar.setPadding(
                binding.topBar.paddingLeft,
                systemBars.top,
                binding.topBar.paddingRight,
                binding.topBar.paddingBottom
            )
            binding.contentContainer.setPadding(
                binding.contentContainer.paddingLeft,
                48.dp,
                binding.contentContainer.paddingRight,
                systemBars.bottom + 24.dp
            )
            insets
        }

        val typeText = intent.getStringExtra(EXTRA_CONTACT_TYPE)
            ?.takeIf { it.isNotBlank() }
            ?: ContactType.PHONE.name
        // A missing or blank extra defaults to PHONE; a non-blank value that is not an enum name
        // makes valueOf throw.
        contactType = ContactType.valueOf(typeText)
        oldValue = intent.getStringExtra(EXTRA_OLD_VALUE).orEmpty().trim()
        if (contactType == ContactType.EMAIL) {
            // Lowercased the same way normalizedInput lowercases new emails, so old and new values
            // compare in one form.
            oldValue = oldValue.lowercase(Locale.ROOT)
        }
        // Add mode applies when the caller reports nothing bound or supplies no old value. So
        // hasBound true with a blank value still adds.
        isAddMode = !intent.getBooleanExtra(EXTRA_HAS_BOUND_VALUE, false) || oldValue.isBlank()
        step = if (isAddMode) {
            Step.VERIFY_NEW
        } else {
            Step.VERIFY_OLD
        }

        configureForCurrentStep()
    }

    override fun onDestroy() {
        countDownTimer?.cancel()
        super.onDestroy()
    }

    /**
     * Every touch-down first hides the keyboard and clears focus, then dispatches normally, so the
     * touched field can still take focus.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            currentFocus?.let { view ->
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(view.windowToken, 0)
                view.clearFocus()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Sets the title, field behavior and button label for the current step and mode, then clears
     * the code field and resets the countdown. Moving to VERIFY_NEW therefore starts with an
     * enabled code button.
     */
    private fun configureForCurrentStep() {
        val isPhoneType = contactType == ContactType.PHONE
        val title = when {
            isPhoneType && isAddMode -> R.string.add_phone_title
            isPhoneType -> R.string.edit_phone_title
            isAddMode -> R.string.add_email_title
            else -> R.string.edit_email_title
        }
        binding.tvTitle.setText(title)

        when (step) {
            Step.VERIFY_OLD -> {
                binding.etPhone.hint = getString(
                    if (isPhoneType) R.string.old_phone_hint else R.string.old_email_hint
                )
                // In VERIFY_OLD the field shows the old value read-only; TYPE_NULL plus the
                // disabled focus flags keep the keyboard from opening on it.
                binding.etPhone.setText(oldValue)
                binding.etPhone.isFocusable = false
                binding.etPhone.isFocusableInTouchMode = false
                binding.etPhone.isClickable = false
                binding.etPhone.isLongClickable = false
                binding.etPhone.isCursorVisible = false
                binding.etPhone.inputType = InputType.TYPE_NULL
                binding.btnComplete.setText(R.string.next_step)
            }

            Step.VERIFY_NEW -> {
                binding.etPhone.hint = getString(
                    when {
                        isPhoneType && isAddMode -> R.string.bind_phone_hint
                        isPhoneType -> R.string.new_phone_hint
                        isAddMode -> R.string.bind_email_hint
                        else -> R.string.new_email_hint
                    }
                )
                // The field is emptied so the new value can be typed.
                binding.etPhone.setText("")
                binding.etPhone.isFocusable = true
                binding.etPhone.isFocusableInTouchMode = true
                binding.etPhone.isClickable = true
                binding.etPhone.isLongClickable = true
                binding.etPhone.isCursorVisible = true
                binding.etPhone.inputType = if (isPhoneType) {
                    InputType.TYPE_CLASS_PHONE
                } else {
                    InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                }
                binding.btnComplete.setText(R.string.complete)
            }
        }

        binding.etVerificationCode.setText("")
        resetCountdownUi()
    }

    /**
     * Sends to the old value in VERIFY_OLD and to the normalized field text in VERIFY_NEW. The
     * scene string names the step and must match the one used in submitCurrentStep. Without a
     * token the method does nothing, with no message.
     */
    private fun requestVerificationCode() {
        if (isSendingCode || sessionToken.isBlank()) return

        val contact = when (step) {
            Step.VERIFY_OLD -> oldValue
            Step.VERIFY_NEW -> normalizedInput(binding.etPhone.text?.toString().orEmpty())
        }
        if (contact.isBlank()) {
            toast(
                getString(
                    if (contactType == ContactType.PHONE) {
                        R.string.please_input_phone
                    } else {
                        R.string.please_input_email
                    }
                )
            )
            return
        }

        // The button stays disabled from here on: success hands control to the countdown, and
        // failure re-enables it through resetCountdownUi.
        isSendingCode = true
        binding.btnGetCode.isEnabled = false
        val purpose = when (step) {
            Step.VERIFY_OLD -> if (contactType == ContactType.PHONE) {
                "change_phone_old"
            } else {
                "change_email_old"
            }
            Step.VERIFY_NEW -> if (contactType == ContactType.PHONE) {
                "change_phone_new"
            } else {
                "change_email_new"
            }
        }
        friendAPIService.sendContactChangeCode(
            sessionToken = sessionToken,
            channel = if (contactType == ContactType.PHONE) "phone" else "email",
            target = contact,
            scene = purpose
        ) { result ->
            isSendingCode = false
            result.fold(
                onSuccess = {
                    startCountdown()
                    toast("验证码已发送")
                },
                onFailure = {
                    resetCountdownUi()
                    toast(it.message ?: "验证码发送失败")
                }
            )
        }
    }

    /**
     * Verifies the entered code for the current step. A VERIFY_OLD success stores the ticket,
     * switches steps and re-enables the form. A VERIFY_NEW success keeps isSubmitting set and the
     * form disabled until commitContactChange finishes.
     */
    private fun submitCurrentStep() {
        if (isSubmitting || sessionToken.isBlank()) return

        val contact = normalizedInput(binding.etPhone.text?.toString().orEmpty())
        val code = binding.etVerificationCode.text?.toString().orEmpty().trim()
        // In VERIFY_OLD the field text is ignored, and oldValue is what gets verified.
        val targetValue = if (step == Step.VERIFY_OLD) oldValue else contact
        if (targetValue.isBlank()) {
            toast(
                getString(
                    if (contactType == ContactType.PHONE) {
                        R.string.please_input_phone
                    } else {
                        R.string.please_input_email
                    }
                )
            )
            return
        }
        if (code.isBlank()) {
            toast("请输入验证码")
            return
        }

        isSubmitting = true
        setFormEnabled(false)
        // These scene values mirror requestVerificationCode, so the code is checked against the
        // purpose it was sent for.
        val verifyPurpose = when (step) {
            Step.VERIFY_OLD -> if (contactType == ContactType.PHONE) {
                "change_phone_old"
            } else {
                "change_email_old"
            }
            Step.VERIFY_NEW -> if (contactType == ContactType.PHONE) {
                "change_phone_new"
            } else {
                "change_email_new"
            }
        }
        friendAPIService.verifyContactCode(
            sessionToken = sessionToken,
            channel = if (contactType == ContactType.PHONE) "phone" else "email",
            target = targetValue,
            code = code,
            scene = verifyPurpose
        ) { result ->
            result.fold(
                onSuccess = { ticket ->
                    when (step) {
                        Step.VERIFY_OLD -> {
                            isSubmitting = false
                            setFormEnabled(true)
                            oldTicket = ticket
                            step = Step.VERIFY_NEW
                            configureForCurrentStep()
                            toast(
                                getString(
                                    if (contactType == ContactType.PHONE) {
                                        R.string.old_phone_verified_then_verify_new
                                    } else {
                                        R.string.old_email_verified_then_verify_new
                                    }
                                )
                            )
                        }

                        Step.VERIFY_NEW -> {
                            // contact is the normalized value read when submit was tapped, not the
                            // field's text when the response arrives.
                            commitContactChange(contact, ticket)
                        }
                    }
                },
                onFailure = {
                    isSubmitting = false
                    setFormEnabled(true)
                    toast(it.message ?: "验证码校验失败")
                }
            )
        }
    }

    /**
     * Commits with oldTicket (null in add mode) and the ticket just obtained. It clears
     * isSubmitting and re-enables the form in every outcome, and finishes the activity only on
     * success.
     */
    private fun commitContactChange(newValue: String, newTicket: String) {
        friendAPIService.commitCurrentUserContactChange(
            context = this,
            sessionToken = sessionToken,
            currentUserId = currentUserId,
            type = if (contactType == ContactType.PHONE) "phone" else "email",
            newValue = newValue,
            oldTicket = oldTicket,
            newTicket = newTicket
        ) { result ->
            isSubmitting = false
            setFormEnabled(true)
            result.fold(
                onSuccess = {
                    toast("更新成功")
                    finish()
                },
                onFailure = {
                    toast(it.message ?: "更新失败")
                }
            )
        }
    }

    /**
     * Restarts a 40-second countdown that ticks each second. The label shows 40 until the first
     * tick, then whole seconds left, truncated (38,600ms shows 38). onFinish re-enables the
     * button.
     */
    private fun startCountdown() {
        countDownTimer?.cancel()
        remainingSeconds = 40
        binding.btnGetCode.isEnabled = false
        binding.btnGetCode.text = getString(R.string.resend_seconds, remainingSeconds)
        countDownTimer =
            object : CountDownTimer((remainingSeconds * 1000L), 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    remainingSeconds = (millisUntilFinished / 1000L).toInt()
                    binding.btnGetCode.text = getString(R.string.resend_seconds, remainingSeconds)
                }

                override fun onFinish() {
                    resetCountdownUi()
                }
            }.start()
    }

    /**
     * Also runs after a failed send and on every step change; a null timer is simply skipped.
     */
    private fun resetCountdownUi() {
        countDownTimer?.cancel()
        remainingSeconds = 0
        binding.btnGetCode.isEnabled = true
        binding.btnGetCode.text = getString(R.string.get_code)
    }

    /**
     * The code button needs the form enabled, no countdown running and no send in flight, all at
     * once. The contact field is toggled only in VERIFY_NEW, because in VERIFY_OLD it stays
     * read-only.
     */
    private fun setFormEnabled(enabled: Boolean) {
        binding.btnBack.isEnabled = enabled
        binding.btnGetCode.isEnabled =
            enabled &&
            remainingSeconds == 0 &&
            !isSendingCode
        binding.btnComplete.isEnabled = enabled
        binding.etVerificationCode.isEnabled = enabled
        if (step == Step.VERIFY_NEW) {
            binding.etPhone.isEnabled = enabled
            binding.etPhone.isFocusable = enabled
            binding.etPhone.isFocusableInTouchMode = enabled
            binding.etPhone.isClickable = enabled
            binding.etPhone.isLongClickable = enabled
            binding.etPhone.isCursorVisible = enabled
        }
    }

    // Phone numbers lose spaces, dashes and a leading "+86" / "86" country code.
    private fun normalizedInput(raw: String): String {
        // Emails are only trimmed and lowercased.
        if (contactType == ContactType.EMAIL) {
            return raw.trim().lowercase(Locale.ROOT)
        }
        // The bare "86" prefix is stripped only when the value is longer than 11 characters. So
        // "8612345678901" becomes "12345678901", but an 11-character value starting with 86 is
        // kept; "+86 123-4567-8901" becomes "12345678901".
        return raw.trim().replace(" ", "").replace("-", "")
            .let { value -> if (value.startsWith("+86")) value.removePrefix("+86") else value }
            .let { value ->
                if (value.startsWith("86") && value.length > 11) value.removePrefix("86") else value
            }
    }

    private fun toast(message: String) {
        LoopToast.show(this, message)
    }

}
