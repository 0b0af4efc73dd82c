/*
 * Drives a password-reset screen that accepts either an email address or a phone number, sends a
 * verification code to it, and then submits a new password. Each network call runs on a plain
 * background thread and posts its Result back with runOnUiThread, where the busy flags are cleared
 * and the form is re-enabled. The flags isSendingCode and isSubmitting, together with
 * remainingSeconds, decide whether the code button may be pressed. On success, the returned
 * session is saved, caches are warmed, the realtime service is started and a success screen
 * replaces the task.
 */
package com.rennetro.app.ui.login

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.auth.ResetPasswordRepository
import com.rennetro.app.databinding.ActivityResetPasswordBinding
import com.rennetro.app.model.AppWarmupCoordinator
import com.rennetro.app.model.FriendChatRealtimeService
import kotlin.concurrent.thread

class ResetPasswordPlaceholderActivity : AppCompatActivity() {

    private lateinit var binding: ActivityResetPasswordBinding
    private lateinit var repository: ResetPasswordRepository

    /**
     * Each toggle flag belongs to one password field, and its button's click flips it before
     * toggleFieldVisibility applies it.
     */
    private var isPasswordVisible = false
    private var isConfirmPasswordVisible = false
    /**
     * Held so that a new countdown, or onDestroy, can cancel the running one.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Above zero while a resend countdown is running. Any positive value blocks
     * requestVerificationCode and keeps the code button disabled in setFormEnabled.
     */
    private var remainingSeconds = 0
    /**
     * These flags are set before a background thread starts and are cleared on the UI thread. They
     * stop a second tap from sending a duplicate request.
     */
    private var isSendingCode = false
    private var isSubmitting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityResetPasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The repository is bound to the backend base URL that AuthBackendConfig resolves for this
        // context.
        repository = ResetPasswordRepository(AuthBackendConfig.baseUrl(this))

        setupViews()
        setupPasswordWatcher()
    }

    private fun setupViews() {
        binding.btnBack.setOnClickListener { finish() }

        binding.btnTogglePassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            toggleFieldVisibility(isPasswordVisible, binding.etNewPassword, binding.btnTogglePassword)
        }

        binding.btnToggleConfirmPassword.setOnClickListener {
            isConfirmPasswordVisible = !isConfirmPasswordVisible
            toggleFieldVisibility(isConfirmPasswordVisible, binding.etConfirmPassword, binding.btnToggleConfirmPassword)
        }

        binding.btnGetCode.setOnClickListener {
            requestVerificationCode()
        }

        binding.btnSubmit.setOnClickListener {
            attemptReset()
        }
    }

    private fun setupPasswordWatcher() {
        binding.etNewPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The hint colour is recomputed on every edit. Its return value is ignored here,
                // and submission is gated separately by isStrongPassword.
                validatePassword(s.toString())
            }
        })
    }

    private fun toggleFieldVisibility(visible: Boolean, field: EditText, toggleBtn: ImageButton) {
        if (visible) {
            field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            toggleBtn.setImageResource(R.drawable.ic_visibility_on)
        } else {
            field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            toggleBtn.setImageResource(R.drawable.ic_visibility_off)
        }
        // Changing inputType can move the cursor, so it is put back at the end of the existing
        // text.
        field.setSelection(field.text.length)
    }

    private fun validatePassword(password: String): Boolean {
        // An empty field shows the neutral colour rather than the weak one.
        if (password.isEmpty()) {
            binding.tvPasswordHint.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
            return false
        }

        // These checks use Unicode character classes, so any non-letter or non-digit counts as
        // special. For example, "Abcdef1!" has upper, lower, digit, special and 8 characters, so
        // it is strong. "abcdef1!" lacks an uppercase letter, so it is weak.
        val hasUppercase = password.any { it.isUpperCase() }
        val hasLowercase = password.any { it.isLowerCase() }
        val hasDigit = password.any { it.isDigit() }
        val hasSpecial = password.any { !it.isLetterOrDigit() }
        val isLengthValid = password.length >= 8

        val isStrong = hasUppercase && hasLowercase && hasDigit && hasSpecial && isLengthValid

        binding.tvPasswordHint.setTextColor(
            ContextCompat.getColor(
                this,
                if (isStrong) R.color.password_strong else R.color.password_weak
            )
        )
        return isStrong
    }

    private fun requestVerificationCode() {
        // A request is ignored while one is in flight or while the resend countdown is still above
        // zero.
        if (isSendingCode || remainingSeconds > 0) return

        val account = normalizedInput()
        // Email is tried first, and only input that is not an email falls through to the phone
        // check below.
        if (isValidEmail(account)) {
            isSendingCode = true
            binding.btnGetCode.isEnabled = false
            binding.btnGetCode.alpha = 0.7f
            thread {
                // The email is sent lowercased, and the same form is used again when the code is
                // verified.
                val result = repository.sendEmailResetCode(account.lowercase())
                runOnUiThread {
                    isSendingCode = false
                    result.onSuccess {
                        startCountdown()
                        Toast.makeText(this, "验证码已发送，请检查邮箱", Toast.LENGTH_SHORT).show()
                    }.onFailure { error ->
                        setFormEnabled(!isSubmitting)
                        Toast.makeText(this, "发送失败：${error.message ?: "未知错误"}", Toast.LENGTH_LONG).show()
                    }
                }
            }
            return
        }

        val phone = normalizedPhone(account)
        if (!isValidPhone(phone)) {
            Toast.makeText(this, "请输入手机号或邮箱", Toast.LENGTH_SHORT).show()
            return
        }

        isSendingCode = true
        binding.btnGetCode.isEnabled = false
        binding.btnGetCode.alpha = 0.7f
        thread {
            val result = repository.sendPhoneResetCode(phone)
            runOnUiThread {
                isSendingCode = false
                result.onSuccess {
                    startCountdown()
                    Toast.makeText(this, "验证码已发送", Toast.LENGTH_SHORT).show()
                }.onFailure { error ->
                    setFormEnabled(!isSubmitting)
                    Toast.makeText(this, "验证码发送失败：${error.message ?: "未知错误"}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun attemptReset() {
        if (isSubmitting) return

        // Validation order is account, code length, password strength, then confirmation match.
        // The first failure shows a toast and stops.
        val account = normalizedInput()
        if (account.isEmpty()) {
            Toast.makeText(this, "请输入手机号或邮箱", Toast.LENGTH_SHORT).show()
            return
        }

        val verifyCode = binding.etVerifyCode.text.toString().trim()
        val newPassword = binding.etNewPassword.text.toString()
        val confirmPassword = binding.etConfirmPassword.text.toString()

        if (isValidEmail(account)) {
            if (verifyCode.length < 4) {
                Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_SHORT).show()
                return
            }
            if (!isStrongPassword(newPassword)) {
                Toast.makeText(this, "密码需8位以上，且必须包含大写字母、小写字母、数字和特殊符号", Toast.LENGTH_LONG).show()
                return
            }
            if (newPassword != confirmPassword) {
                Toast.makeText(this, "两次输入的新密码不一致", Toast.LENGTH_SHORT).show()
                return
            }

            isSubmitting = true
            setFormEnabled(false)
            thread {
                // The verified code yields a reset token, which is then used to set the new password.
                val verifyResult = repository.verifyEmailCode(account.lowercase(), verifyCode)
                // mapCatching runs the reset only if verification succeeded. getOrThrow turns a
                // reset failure into the failure of the combined result, so either step's error
                // reaches onFailure.
                val result = verifyResult.mapCatching { resetToken ->
                    repository.resetPasswordByEmail(resetToken, newPassword).getOrThrow()
                }
                runOnUiThread {
                    isSubmitting = false
                    // The form is re-enabled before the result is handled, so after a failure the
                    // user can correct the input and retry.
                    setFormEnabled(true)
                    result.onSuccess { loginResult ->
                        AuthSessionStore.save(this, loginResult.accessToken, loginResult.userId)
                        AppWarmupCoordinator.warmupCurrentUserProfile(this)
                        AppWarmupCoordinator.warmupAppCaches(this, "reset_password_success")
                        FriendChatRealtimeService.start(this)
                        goToSuccessPage()
                    }.onFailure { error ->
                        val detail = error.message ?: "未知错误"
                        // If the error message already starts with the verification-failure
                        // wording, it is shown without the generic reset-failed prefix.
                        val prefix = if (detail.startsWith("验证码校验失败")) "" else "重置失败："
                        Toast.makeText(this, "$prefix$detail", Toast.LENGTH_LONG).show()
                    }
                }
            }
            return
        }

        // Spaces are stripped before validation. For example, "123 4567 8901" becomes
        // "12345678901", 11 digits, which passes the 10 to 15 digit rule.
        val phone = normalizedPhone(account)
        if (!isValidPhone(phone)) {
            Toast.makeText(this, "请输入有效手机号", Toast.LENGTH_SHORT).show()
            return
        }
        if (verifyCode.length < 4) {
            Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_SHORT).show()
            return
        }
        if (!isStrongPassword(newPassword)) {
            Toast.makeText(this, "密码需8位以上，且必须包含大写字母、小写字母、数字和特殊符号", Toast.LENGTH_LONG).show()
            return
        }
        if (newPassword != confirmPassword) {
            Toast.makeText(this, "两次输入的新密码不一致", Toast.LENGTH_SHORT).show()
            return
        }

        isSubmitting = true
        setFormEnabled(false)
        thread {
            // The phone path sends the code and the new password in one call. The email path
            // instead exchanges the code for a reset token first.
            val result = repository.resetPasswordByPhone(phone, verifyCode, newPassword)
            runOnUiThread {
                isSubmitting = false
                setFormEnabled(true)
                result.onSuccess { loginResult ->
                    AuthSessionStore.save(this, loginResult.accessToken, loginResult.userId)
                    AppWarmupCoordinator.warmupCurrentUserProfile(this)
                    AppWarmupCoordinator.warmupAppCaches(this, "reset_password_success")
                    FriendChatRealtimeService.start(this)
                    goToSuccessPage()
                }.onFailure { error ->
                    Toast.makeText(this, "重置失败：${error.message ?: "未知错误"}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun setFormEnabled(enabled: Boolean) {
        binding.etAccount.isEnabled = enabled
        binding.etVerifyCode.isEnabled = enabled
        binding.etNewPassword.isEnabled = enabled
        binding.etConfirmPassword.isEnabled = enabled
        binding.btnTogglePassword.isEnabled = enabled
        binding.btnToggleConfirmPassword.isEnabled = enabled
        binding.btnSubmit.isEnabled = enabled
        // The code button is enabled only when the form is enabled, no send is in flight and no
        // countdown is running. Its alpha then follows the resulting enabled state.
        binding.btnGetCode.isEnabled = enabled && !isSendingCode && remainingSeconds == 0
        binding.btnSubmit.alpha = if (enabled) 1f else 0.7f
        binding.btnGetCode.alpha = if (binding.btnGetCode.isEnabled) 1f else 0.7f
    }

    private fun startCountdown() {
        // Any earlier timer is cancelled so two countdowns never write remainingSeconds at the
        // same time.
        countDownTimer?.cancel()
        remainingSeconds = 60
        updateCodeButtonTitle()
        countDownTimer = object : CountDownTimer(60_000, 1_000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates. For example, 59_400 ms left gives 59 on the button
                // label.
                remainingSeconds = (millisUntilFinished / 1_000).toInt()
                updateCodeButtonTitle()
            }

            override fun onFinish() {
                remainingSeconds = 0
                binding.btnGetCode.text = getString(R.string.get_code)
                // When the countdown ends, the button comes back only if no submit is in progress.
                binding.btnGetCode.isEnabled = !isSubmitting
                binding.btnGetCode.alpha = if (binding.btnGetCode.isEnabled) 1f else 0.7f
            }
        }.start()
    }

    private fun updateCodeButtonTitle() {
        // The resend label is formatted with the current seconds, and the button stays disabled
        // for the whole countdown.
        binding.btnGetCode.text = getString(R.string.resend_code, remainingSeconds)
        binding.btnGetCode.isEnabled = false
        binding.btnGetCode.alpha = 0.7f
    }

    private fun normalizedInput(): String = binding.etAccount.text.toString().trim()

    /**
     * Trimming happens again here, and inner spaces are removed. No other separators, such as
     * dashes, are stripped, so they make isValidPhone fail.
     */
    private fun normalizedPhone(raw: String): String = raw.trim().replace(" ", "")

    private fun isValidPhone(input: String): Boolean = input.matches(Regex("^[0-9]{10,15}$"))

    private fun isValidEmail(input: String): Boolean =
        input.matches(Regex("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}"))

    private fun isStrongPassword(password: String): Boolean =
        password.matches(Regex("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[^A-Za-z\\d]).{8,}$"))

    private fun goToSuccessPage() {
        startActivity(Intent(this, LoginSuccessPlaceholderActivity::class.java).apply {
            // NEW_TASK with CLEAR_TASK removes this screen and everything under it, so Back cannot
            // return to the reset form.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        })
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Any touch-down hides the keyboard and clears focus. The event is still passed to super,
        // so the tapped view receives it normally.
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            val view = currentFocus
            if (view != null) {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                view.clearFocus()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is cancelled so that onTick and onFinish stop updating the binding after the
        // activity is destroyed.
        countDownTimer?.cancel()
    }
}
