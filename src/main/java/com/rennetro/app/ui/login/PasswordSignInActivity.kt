/*
 * Signs a user in with either an account and password (email or phone) or a phone number and SMS
 * code. Input is checked on the UI thread. Each network call runs on a plain background thread and
 * posts its result back with runOnUiThread. The flags isSmsMode, isSendingCode, isSubmitting and
 * remainingSeconds together decide which controls updateActionState enables. A successful login
 * stores the session, starts warmup work and the realtime service, then replaces the whole task
 * with the next screen.
 */
package com.rennetro.app.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.auth.LoginAuthRepository
import com.rennetro.app.auth.LoginResult
import com.rennetro.app.databinding.ActivityPasswordSignInBinding
import com.rennetro.app.model.AppWarmupCoordinator
import com.rennetro.app.model.FriendChatRealtimeService
import java.util.Locale
import kotlin.concurrent.thread

class PasswordSignInActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPasswordSignInBinding
    private lateinit var repository: LoginAuthRepository

    /**
     * Kept so startCountdown can cancel a running countdown before starting another, and so
     * onDestroy can stop it.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Seconds left before a new code may be requested. Zero means requesting is allowed, and any
     * positive value keeps the get-code button disabled.
     */
    private var remainingSeconds = 0
    /**
     * These two flags block re-entry while a request is in flight. They are only read and written
     * on the UI thread.
     */
    private var isSendingCode = false
    private var isSubmitting = false
    private var isPasswordVisible = false
    /**
     * Chooses the validation branch in attemptLogin and whether the get-code button can be enabled
     * at all.
     */
    private var isSmsMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPasswordSignInBinding.inflate(layoutInflater)
        setContentView(binding.root)

        repository = LoginAuthRepository(AuthBackendConfig.baseUrl(this))

        setupViews()
    }

    private fun setupViews() {
        binding.btnBack.setOnClickListener { finish() }
        binding.btnTogglePassword.setOnClickListener { togglePasswordVisibility() }
        binding.tvPasswordMode.setOnClickListener { applyMode(isSmsMode = false) }
        binding.tvSmsMode.setOnClickListener { applyMode(isSmsMode = true) }
        binding.tvForgotPassword.setOnClickListener {
            startActivity(Intent(this, ResetPasswordPlaceholderActivity::class.java))
        }
        binding.btnGetCode.setOnClickListener { requestVerificationCode() }
        binding.btnLogin.setOnClickListener { attemptLogin() }
        // Runs after the listeners are set, so the screen always opens in password mode with
        // matching visibility and enablement.
        applyMode(isSmsMode = false)
    }

    private fun togglePasswordVisibility() {
        isPasswordVisible = !isPasswordVisible
        if (isPasswordVisible) {
            binding.etPassword.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            binding.btnTogglePassword.setImageResource(R.drawable.ic_visibility_on)
        } else {
            binding.etPassword.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            binding.btnTogglePassword.setImageResource(R.drawable.ic_visibility_off)
        }
        // Moves the cursor back to the end of the text after the input type changes.
        binding.etPassword.setSelection(binding.etPassword.text.length)
    }

    private fun applyMode(isSmsMode: Boolean) {
        this.isSmsMode = isSmsMode
        val selectedBg = R.drawable.bg_login_mode_selected
        val unselectedBg = R.drawable.bg_login_mode_unselected
        val selectedText = ContextCompat.getColor(this, R.color.bg_white)
        val unselectedText = ContextCompat.getColor(this, R.color.text_secondary)

        binding.tvPasswordMode.setBackgroundResource(if (isSmsMode) unselectedBg else selectedBg)
        binding.tvPasswordMode.setTextColor(if (isSmsMode) unselectedText else selectedText)
        binding.tvSmsMode.setBackgroundResource(if (isSmsMode) selectedBg else unselectedBg)
        binding.tvSmsMode.setTextColor(if (isSmsMode) selectedText else unselectedText)

        binding.etPassword.visibility = if (isSmsMode) View.GONE else View.VISIBLE
        binding.btnTogglePassword.visibility = if (isSmsMode) View.GONE else View.VISIBLE
        binding.etSmsCode.visibility = if (isSmsMode) View.VISIBLE else View.GONE
        binding.btnGetCode.visibility = if (isSmsMode) View.VISIBLE else View.GONE
        binding.etAccount.hint = if (isSmsMode) "手机号" else getString(R.string.phone_or_email_hint)
        binding.etAccount.inputType = if (isSmsMode) {
            InputType.TYPE_CLASS_PHONE
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }

        // The login button is constrained below whichever field is still visible, because the
        // other field is GONE in this mode.
        val anchorView = if (isSmsMode) binding.etSmsCode else binding.etPassword
        val loginButtonLayoutParams = binding.btnLogin.layoutParams as ConstraintLayout.LayoutParams
        loginButtonLayoutParams.topToBottom = anchorView.id
        binding.btnLogin.layoutParams = loginButtonLayoutParams

        binding.btnLogin.text = getString(R.string.login)

        // Recomputes enablement for the new mode. Passing !isSubmitting keeps the controls
        // disabled if a login is still running.
        updateActionState(!isSubmitting)
    }

    private fun requestVerificationCode() {
        // Ignores taps while a send is in flight or the countdown is still running.
        if (isSendingCode || remainingSeconds > 0) return

        val normalizedPhone = normalizedPhone(binding.etAccount.text.toString())
        if (!isValidPhoneNumber(normalizedPhone)) {
            Toast.makeText(this, "请输入有效的手机号", Toast.LENGTH_SHORT).show()
            return
        }

        // The flag is set before updateActionState, so the get-code button is disabled for the
        // duration of the request.
        isSendingCode = true
        updateActionState(!isSubmitting)

        thread {
            val result = repository.sendLoginSmsCode(normalizedPhone)
            runOnUiThread {
                // The flag is cleared before the result is handled. On success, startCountdown
                // keeps the button disabled. On failure, updateActionState re-enables it.
                isSendingCode = false
                result.fold(
                    onSuccess = {
                        startCountdown()
                        Toast.makeText(this, "验证码已发送", Toast.LENGTH_SHORT).show()
                    },
                    onFailure = { error ->
                        updateActionState(!isSubmitting)
                        Toast.makeText(
                            this,
                            "验证码发送失败：${error.message ?: "未知错误"}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                )
            }
        }
    }

    private fun attemptLogin() {
        if (isSubmitting) return
        val account = binding.etAccount.text.toString().trim()
        if (isSmsMode) {
            val normalizedPhone = normalizedPhone(account)
            val smsCode = binding.etSmsCode.text.toString().trim()
            if (!isValidPhoneNumber(normalizedPhone)) {
                Toast.makeText(this, "请输入有效的手机号", Toast.LENGTH_SHORT).show()
                return
            }
            // A code counts as acceptable only if it has at least four characters after trimming.
            // No upper bound or digits-only check is applied.
            if (smsCode.length < 4) {
                Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_SHORT).show()
                return
            }

            performLogin {
                repository.loginWithPhoneCode(normalizedPhone, smsCode)
            }
            return
        }

        if (account.isEmpty()) {
            Toast.makeText(this, "请输入有效的邮箱地址或手机号码", Toast.LENGTH_SHORT).show()
            return
        }

        // The password is not trimmed, so leading or trailing spaces are sent as part of it.
        val password = binding.etPassword.text.toString()
        if (password.isEmpty()) {
            Toast.makeText(this, "请输入有效的密码", Toast.LENGTH_SHORT).show()
            return
        }

        if (isValidEmail(account)) {
            performLogin {
                repository.loginWithEmail(account.lowercase(Locale.ROOT), password)
            }
            return
        }

        // Used when the account is not an email. For example, "138 0013 8000" becomes
        // "13800138000", which has 11 digits and passes the phone check.
        val normalizedPhone = normalizedPhone(account)
        if (isValidPhoneNumber(normalizedPhone)) {
            performLogin {
                repository.loginWithPhonePassword(normalizedPhone, password)
            }
            return
        }

        Toast.makeText(this, "请输入有效的邮箱地址或手机号码", Toast.LENGTH_SHORT).show()
    }

    /**
     * Any touch-down hides the keyboard and clears focus. The event is then still dispatched
     * normally, so the tapped view receives it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            val view = currentFocus
            if (view != null) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                view.clearFocus()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The request lambda runs on the worker thread, so it must not touch views. Everything that
     * touches the UI happens inside runOnUiThread.
     */
    private fun performLogin(request: () -> Result<LoginResult>) {
        isSubmitting = true
        updateActionState(false)

        thread {
            val result = request()
            runOnUiThread {
                isSubmitting = false
                // Controls are re-enabled before the result is handled. On success, the session is
                // saved first, then warmups run and the realtime service starts, and navigation
                // happens last.
                updateActionState(true)

                result.fold(
                    onSuccess = { loginResult ->
                        AuthSessionStore.save(this, loginResult.accessToken, loginResult.userId)
                        AppWarmupCoordinator.warmupCurrentUserProfile(this)
                        AppWarmupCoordinator.warmupAppCaches(this, "login_success")
                        FriendChatRealtimeService.start(this)
                        goToMainPage()
                    },
                    onFailure = { error ->
                        Toast.makeText(
                            this,
                            "登录失败：${error.message ?: "未知错误"}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                )
            }
        }
    }

    /**
     * The enabled flag covers every input. The get-code button also requires SMS mode, no send in
     * flight and a finished countdown. For example, enabled=true, isSmsMode=true and
     * remainingSeconds=42 leaves it disabled at alpha 0.7.
     */
    private fun updateActionState(enabled: Boolean) {
        binding.btnLogin.isEnabled = enabled
        binding.etAccount.isEnabled = enabled
        binding.etPassword.isEnabled = enabled
        binding.etSmsCode.isEnabled = enabled
        binding.tvPasswordMode.isEnabled = enabled
        binding.tvSmsMode.isEnabled = enabled
        binding.btnTogglePassword.isEnabled = enabled
        binding.tvForgotPassword.isEnabled = enabled
        binding.btnGetCode.isEnabled = enabled && isSmsMode && !isSendingCode && remainingSeconds == 0
        binding.btnLogin.alpha = if (enabled) 1f else 0.7f
        binding.btnGetCode.alpha = if (binding.btnGetCode.isEnabled) 1f else 0.7f
    }

    private fun startCountdown() {
        // Cancelling first prevents two timers from updating the same button.
        countDownTimer?.cancel()
        remainingSeconds = 60
        // The button is disabled directly here. Later calls to updateActionState keep it disabled
        // as long as remainingSeconds is above zero.
        binding.btnGetCode.isEnabled = false
        binding.btnGetCode.text = getString(R.string.resend_code, remainingSeconds)

        countDownTimer = object : CountDownTimer(60_000L, 1_000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Uses integer division, so a tick with millisUntilFinished at 59980 shows 59.
                remainingSeconds = (millisUntilFinished / 1000).toInt()
                binding.btnGetCode.text = getString(R.string.resend_code, remainingSeconds)
            }

            override fun onFinish() {
                // Zeroing the counter before updateActionState is what lets the get-code button
                // become enabled again.
                remainingSeconds = 0
                binding.btnGetCode.text = getString(R.string.get_code)
                updateActionState(!isSubmitting)
            }
        }.start()
    }

    private fun normalizedPhone(raw: String): String {
        // Only spaces are removed, so input such as "+86..." or a number containing dashes still
        // fails the digits-only check.
        return raw.trim().replace(" ", "")
    }

    private fun isValidEmail(input: String): Boolean {
        // The whole string must match: a local part, an "@", a domain, and a final label of at
        // least two letters after a dot.
        val regex = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}".toRegex()
        return regex.matches(input)
    }

    private fun isValidPhoneNumber(input: String): Boolean {
        // Accepts only 10 to 15 ASCII digits, with no plus sign or separators.
        return "^[0-9]{10,15}$".toRegex().matches(input)
    }

    private fun goToMainPage() {
        val intent = Intent(this, LoginSuccessPlaceholderActivity::class.java)
        // Starting a new task and clearing the old one removes this screen from the back stack, so
        // Back does not return to sign-in.
        intent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_NEW_TASK
        )
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops timer callbacks from updating the binding after the activity is destroyed.
        countDownTimer?.cancel()
    }
}
