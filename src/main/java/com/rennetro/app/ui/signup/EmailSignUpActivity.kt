/*
 * Registers a new account by email: it checks the form locally, then runs EmailAuthRepository
 * calls on background threads and applies their results on the UI thread through runOnUiThread.
 * Requesting a code calls sendSignupCode and, on success, starts a 60-second countdown that keeps
 * the code button disabled. Submitting first verifies the code, then passes the token it returns
 * to signUpByEmail, saves the session and opens the signed-in screen in a fresh task. The
 * isSendingCode and isSubmitting flags block repeat taps while a request runs, and
 * remainingSeconds ties the countdown to setFormEnabled.
 */
package com.rennetro.app.ui.signup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.auth.EmailAuthRepository
import com.rennetro.app.databinding.ActivityEmailSignUpBinding
import com.rennetro.app.model.AppWarmupCoordinator
import com.rennetro.app.model.FriendChatRealtimeService
import com.rennetro.app.ui.SignedInPlaceholderActivity
import com.rennetro.app.ui.legal.LegalDocumentActivity

class EmailSignUpActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener is attached, so every handler can use it.
     */
    private lateinit var binding: ActivityEmailSignUpBinding
    private lateinit var repository: EmailAuthRepository

    private var isPasswordVisible = false
    private var isConfirmPasswordVisible = false
    /**
     * Toggled only by toggleAgreement; attemptSignUp refuses to proceed while it is false.
     */
    private var isAgreed = false
    private var isSendingCode = false
    private var isSubmitting = false
    /**
     * Kept so that a new countdown cancels the previous one and onDestroy can stop pending ticks.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Seconds left in the resend countdown, or 0 when none is running; setFormEnabled reads it.
     */
    private var remainingSeconds = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEmailSignUpBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Built before setupViews, because the click handlers that setupViews installs call the
        // repository.
        repository = EmailAuthRepository(AuthBackendConfig.baseUrl(this))
        setupViews()
        setupPasswordWatcher()
    }

    private fun setupViews() {
        binding.btnBack.setOnClickListener { finish() }
        binding.ivCheckbox.setOnClickListener { toggleAgreement() }
        // The prefix text toggles the agreement too, giving a larger tap target than the checkbox
        // image.
        binding.tvAgreementPrefix.setOnClickListener { toggleAgreement() }
        binding.tvUserAgreement.setOnClickListener { openLegalDocument("user_agreement") }
        binding.tvPrivacyPolicy.setOnClickListener { openLegalDocument("privacy_policy") }

        binding.btnTogglePassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            toggleFieldVisibility(isPasswordVisible, binding.etPassword, binding.btnTogglePassword)
        }
        binding.btnToggleConfirmPassword.setOnClickListener {
            isConfirmPasswordVisible = !isConfirmPasswordVisible
            toggleFieldVisibility(isConfirmPasswordVisible, binding.etConfirmPassword, binding.btnToggleConfirmPassword)
        }
        binding.btnGetCode.setOnClickListener { requestVerificationCode() }
        binding.btnSubmit.setOnClickListener { attemptSignUp() }
    }

    private fun setupPasswordWatcher() {
        // Recolors the hint after every edit; the strength result itself is ignored here.
        binding.etPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                validatePassword(s.toString())
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun toggleAgreement() {
        isAgreed = !isAgreed
        if (isAgreed) {
            binding.ivCheckbox.setImageResource(R.drawable.ic_checkbox_checked)
        } else {
            binding.ivCheckbox.setImageResource(R.drawable.ic_checkbox_unchecked)
        }
    }

    /**
     * Switches between the visible and masked password input types and swaps the eye icon to
     * match.
     */
    private fun toggleFieldVisibility(visible: Boolean, field: android.widget.EditText, toggleBtn: android.widget.ImageButton) {
        field.inputType = if (visible) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        toggleBtn.setImageResource(if (visible) R.drawable.ic_visibility_on else R.drawable.ic_visibility_off)
        // Changing inputType can move the cursor, so it is put back at the end of the text.
        field.setSelection(field.text.length)
    }

    /**
     * Returns true only for 8+ characters with an uppercase letter, a lowercase letter, a digit
     * and a non-alphanumeric character; "Abcdef1!" passes, but "abcdef1!" fails for lack of an
     * uppercase letter. Empty input returns false with the neutral color.
     */
    private fun validatePassword(password: String): Boolean {
        if (password.isEmpty()) {
            binding.tvPasswordHint.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
            return false
        }
        val hasUpperCase = password.any { it.isUpperCase() }
        val hasLowerCase = password.any { it.isLowerCase() }
        val hasDigit = password.any { it.isDigit() }
        // Any character that is not a letter or digit counts here, including a space.
        val hasSpecial = password.any { !it.isLetterOrDigit() }
        val isLengthValid = password.length >= 8
        val isStrong = hasUpperCase && hasLowerCase && hasDigit && hasSpecial && isLengthValid

        if (isStrong) {
            binding.tvPasswordHint.setTextColor(ContextCompat.getColor(this, R.color.password_strong))
        } else {
            binding.tvPasswordHint.setTextColor(ContextCompat.getColor(this, R.color.password_weak))
        }
        return isStrong
    }

    private fun requestVerificationCode() {
        // Ignores taps while a send is already in flight.
        if (isSendingCode) {
            return
        }
        val email = normalizedEmail()
        if (!isValidEmail(email)) {
            Toast.makeText(this, "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show()
            return
        }

        isSendingCode = true
        // Disabled before the thread starts, so a second tap cannot queue another request.
        binding.btnGetCode.isEnabled = false
        Thread {
            val result = repository.sendSignupCode(email)
            runOnUiThread {
                isSendingCode = false
                // On success the button stays disabled because startCountdown disables it; on
                // failure it is re-enabled with its original label.
                result.fold(
                    onSuccess = {
                        startCountdown()
                        Toast.makeText(this, "验证码已发送", Toast.LENGTH_SHORT).show()
                    },
                    onFailure = { error ->
                        binding.btnGetCode.isEnabled = true
                        binding.btnGetCode.text = getString(R.string.get_code)
                        Toast.makeText(this, error.message ?: "验证码发送失败", Toast.LENGTH_LONG).show()
                    }
                )
            }
        }.start()
    }

    /**
     * Checks run in a fixed order: agreement, username, email, code length, password strength,
     * then the password match. The first check that fails shows a toast and returns without any
     * network call.
     */
    private fun attemptSignUp() {
        if (isSubmitting) {
            return
        }
        val username = binding.etUsername.text.toString().trim()
        val email = normalizedEmail()
        val code = binding.etVerifyCode.text.toString().trim()
        // Passwords are not trimmed, so leading or trailing spaces are part of them.
        val password = binding.etPassword.text.toString()
        val confirmPassword = binding.etConfirmPassword.text.toString()

        if (!isAgreed) {
            Toast.makeText(this, "请查看用户协议和隐私政策，并勾选同意", Toast.LENGTH_SHORT).show()
            return
        }
        if (username.isEmpty()) {
            Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show()
            return
        }
        if (!isValidEmail(email)) {
            Toast.makeText(this, "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show()
            return
        }
        // Only the length is checked here; "123" is rejected but any four characters pass.
        if (code.length < 4) {
            Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_SHORT).show()
            return
        }
        // This call also recolors the strength hint for the submitted value.
        if (!validatePassword(password)) {
            Toast.makeText(this, "密码需8位以上，且必须包含大小写字母、数字和特殊符号", Toast.LENGTH_LONG).show()
            return
        }
        if (password != confirmPassword) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
            return
        }

        // The flag and the disabled form both prevent a second submission while the request runs.
        isSubmitting = true
        setFormEnabled(false)
        Thread {
            // The verified code yields a registration token that is then used to create the account
            val result = repository.verifySignupCode(email, code).mapCatching { registrationToken ->
                repository.signUpByEmail(
                    ticket = registrationToken,
                    password = password,
                    displayName = username,
                ).getOrThrow()
            }
            runOnUiThread {
                // State is restored before the result is handled, so the form is usable again
                // after a failure toast.
                isSubmitting = false
                setFormEnabled(true)
                result.fold(
                    onSuccess = { signupResult ->
                        AuthSessionStore.save(
                            context = this,
                            accessToken = signupResult.accessToken,
                            userId = signupResult.userId,
                        )
                        AppWarmupCoordinator.warmupCurrentUserProfile(this)
                        AppWarmupCoordinator.warmupAppCaches(this, "signup_success")
                        FriendChatRealtimeService.start(this)
                        goToMainPage()
                    },
                    onFailure = { error ->
                        Toast.makeText(this, error.message ?: "注册失败", Toast.LENGTH_LONG).show()
                    }
                )
            }
        }.start()
    }

    private fun normalizedEmail(): String {
        return binding.etEmail.text.toString().trim().lowercase()
    }

    /**
     * Regex.matches requires the whole string to match the pattern, not just a substring.
     */
    private fun isValidEmail(email: String): Boolean {
        return Regex(EMAIL_PATTERN).matches(email)
    }

    /**
     * Dims and locks every input during submission. The code button gets special handling when
     * re-enabled.
     */
    private fun setFormEnabled(enabled: Boolean) {
        binding.etUsername.isEnabled = enabled
        binding.etEmail.isEnabled = enabled
        binding.etVerifyCode.isEnabled = enabled
        binding.etPassword.isEnabled = enabled
        binding.etConfirmPassword.isEnabled = enabled
        binding.btnTogglePassword.isEnabled = enabled
        binding.btnToggleConfirmPassword.isEnabled = enabled
        binding.btnSubmit.isEnabled = enabled
        binding.btnSubmit.alpha = if (enabled) 1f else 0.7f
        if (enabled) {
            binding.btnGetCode.alpha = 1f
            // Stays disabled if a countdown is running or a send is in flight; with
            // remainingSeconds at 42 the button remains off.
            binding.btnGetCode.isEnabled = remainingSeconds == 0 && !isSendingCode
        } else {
            binding.btnGetCode.alpha = 0.7f
            binding.btnGetCode.isEnabled = false
        }
    }

    private fun startCountdown() {
        // Cancelling first prevents two timers from writing to the button at once.
        countDownTimer?.cancel()
        remainingSeconds = 60
        binding.btnGetCode.isEnabled = false
        binding.btnGetCode.text = getString(R.string.resend_code, remainingSeconds)
        // Ticks every second for 60 seconds; onFinish re-enables the button.
        countDownTimer = object : CountDownTimer(60_000L, 1_000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 59_980 ms left shows as 59.
                remainingSeconds = (millisUntilFinished / 1_000).toInt()
                binding.btnGetCode.text = getString(R.string.resend_code, remainingSeconds)
            }

            override fun onFinish() {
                // Reset to 0 so that setFormEnabled may re-enable the button afterwards.
                remainingSeconds = 0
                binding.btnGetCode.text = getString(R.string.get_code)
                binding.btnGetCode.isEnabled = true
            }
        }.start()
    }

    private fun openLegalDocument(documentType: String) {
        startActivity(
            Intent(this, LegalDocumentActivity::class.java).apply {
                // LegalDocumentActivity receives either "user_agreement" or "privacy_policy" under
                // this key.
                putExtra("document_type", documentType)
            }
        )
    }

    private fun goToMainPage() {
        val intent = Intent(this, SignedInPlaceholderActivity::class.java)
        // Clearing the task means Back from the signed-in screen cannot return to this form.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * On each ACTION_DOWN, hides the keyboard and clears focus from the focused view, then passes
     * the event on so the tap still reaches its target.
     */
    override fun dispatchTouchEvent(ev: android.view.MotionEvent?): Boolean {
        if (ev?.action == android.view.MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v != null) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
                v.clearFocus()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so no further ticks update this activity's views.
        countDownTimer?.cancel()
    }

    private companion object {
        const val EMAIL_PATTERN = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}"
    }
}
