/*
 * The screen registers a user with a phone number, an SMS code and a password, in two backend
 * steps. Tapping get-code sends a code on a worker thread. On success it starts a 60-second
 * countdown that keeps the button locked. Submitting checks the inputs locally, verifies the code,
 * and trades the returned token for an account. On success it saves the session, starts warmup and
 * the realtime service, and replaces the task with the signed-in screen. isSendingCode,
 * isSubmitting and remainingSeconds decide when get-code may be re-enabled, and they are only
 * touched on the main thread.
 */
package com.rennetro.app.ui.signup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.auth.PhoneAuthRepository
import com.rennetro.app.databinding.ActivityPhoneSignUpBinding
import com.rennetro.app.model.AppWarmupCoordinator
import com.rennetro.app.model.FriendChatRealtimeService
import com.rennetro.app.ui.SignedInPlaceholderActivity
import com.rennetro.app.ui.legal.LegalDocumentActivity
import kotlin.concurrent.thread

class PhoneSignUpActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPhoneSignUpBinding
    private var isPasswordVisible = false
    /**
     * Flipped by both the checkbox image and its prefix text, and required before submitting.
     */
    private var isAgreed = false
    private lateinit var repository: PhoneAuthRepository

    // 验证码倒计时
    private var countDownTimer: CountDownTimer? = null
    /**
     * Seconds left on the resend countdown, where 0 means no countdown is running; setFormEnabled
     * reads it to decide whether get-code may come back on.
     */
    private var remainingSeconds = 0
    /**
     * Set before the worker thread starts and cleared inside runOnUiThread, so a second tap during
     * a request returns early.
     */
    private var isSendingCode = false
    private var isSubmitting = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhoneSignUpBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The repository is built from the configured base URL each time the activity is created.
        repository = PhoneAuthRepository(AuthBackendConfig.baseUrl(this))

        setupViews()
        setupPasswordWatcher()
    }

    private fun setupViews() {
        // 关闭
        binding.btnBack.setOnClickListener { finish() }

        // 同意协议
        binding.ivCheckbox.setOnClickListener { toggleAgreement() }
        binding.tvAgreementPrefix.setOnClickListener { toggleAgreement() }

        // 查看协议
        binding.tvUserAgreement.setOnClickListener {
            openLegalDocument("user_agreement")
        }
        binding.tvPrivacyPolicy.setOnClickListener {
            openLegalDocument("privacy_policy")
        }

        // 密码眼睛
        binding.btnTogglePassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            toggleFieldVisibility(isPasswordVisible, binding.etPassword, binding.btnTogglePassword)
        }

        // 国家码点击
        binding.tvCountryCode.setOnClickListener {
            Toast.makeText(this, "当前仅支持中国手机号", Toast.LENGTH_SHORT).show()
        }

        // 获取验证码
        binding.btnGetCode.setOnClickListener {
            requestVerificationCode()
        }

        // 完成注册
        binding.btnSubmit.setOnClickListener {
            attemptSignUp()
        }

        // 跳转邮箱注册
        binding.tvEmailSignUp.setOnClickListener {
            startActivity(Intent(this, EmailSignUpActivity::class.java))
        }

        // 初始按钮状态
        binding.btnSubmit.alpha = 1.0f
    }

    private fun toggleFieldVisibility(visible: Boolean, field: EditText, toggleBtn: android.widget.ImageButton) {
        if (visible) {
            // The visible-password variation shows the characters, and the plain password
            // variation masks them again.
            field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            toggleBtn.setImageResource(com.rennetro.app.R.drawable.ic_visibility_on)
        } else {
            field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            toggleBtn.setImageResource(com.rennetro.app.R.drawable.ic_visibility_off)
        }
        // Moves the cursor to the end, since replacing inputType can move it.
        field.setSelection(field.text.length)
    }

    private fun toggleAgreement() {
        isAgreed = !isAgreed
        if (isAgreed) {
            binding.ivCheckbox.setImageResource(com.rennetro.app.R.drawable.ic_checkbox_checked)
        } else {
            binding.ivCheckbox.setImageResource(com.rennetro.app.R.drawable.ic_checkbox_unchecked)
        }
    }

    private fun setupPasswordWatcher() {
        binding.etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validatePassword(s.toString())
            }
        })
    }

    /**
     * Runs on every edit through the watcher and again on submit, so it both colours the hint and
     * returns the verdict. An empty field gets the neutral colour and fails. "Abcdef1!" has an
     * upper case letter, lower case letters, a digit, a symbol and 8 characters, so it passes.
     * "abcdef12" has no upper case letter and no symbol, so it fails. Any character that is not a
     * letter or digit, a space included, counts as special.
     */
    private fun validatePassword(password: String): Boolean {
        if (password.isEmpty()) {
            binding.tvPasswordHint.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
            return false
        }
        val hasUpper = password.any { it.isUpperCase() }
        val hasLower = password.any { it.isLowerCase() }
        val hasNumber = password.any { it.isDigit() }
        val hasSpecial = password.any { !it.isLetterOrDigit() }
        val lengthOk = password.length >= 8

        val isValid = hasUpper && hasLower && hasNumber && hasSpecial && lengthOk

        if (isValid) {
            binding.tvPasswordHint.setTextColor(ContextCompat.getColor(this, R.color.password_strong))
        } else {
            binding.tvPasswordHint.setTextColor(ContextCompat.getColor(this, R.color.password_weak))
        }
        return isValid
    }

    // ========== 获取验证码 ==========
    private fun requestVerificationCode() {
        // 防重复点击
        if (isSendingCode) return

        // Only emptiness is checked here; the format is left to the backend.
        val phone = normalizedPhone()

        // 基础校验
        if (phone.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
            return
        }

        // 锁定按钮
        isSendingCode = true
        // Disabled before the thread starts so the repository is called once per tap.
        binding.btnGetCode.isEnabled = false

        thread {
            // 调用接口发送验证码
            val sendResult = repository.sendSignupCode(phone)

            runOnUiThread {
                // 解锁按钮
                isSendingCode = false

                sendResult.onSuccess {
                    // 发送成功 → 启动倒计时 + 提示
                    startCountdown()
                    Toast.makeText(this, "验证码已发送", Toast.LENGTH_SHORT).show()
                }.onFailure { error ->
                    // 发送失败 → 解锁按钮 + 提示错误
                    binding.btnGetCode.isEnabled = true
                    // Restores the label in case it showed a countdown.
                    binding.btnGetCode.text = getString(R.string.get_code)
                    Toast.makeText(this, "验证码发送失败：${error.message ?: "未知错误"}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ========== 注册 ==========
    private fun attemptSignUp() {
        if (isSubmitting) return

        val username = binding.etUsername.text.toString().trim()
        val phone = normalizedPhone()
        val code = binding.etVerifyCode.text.toString().trim()
        val password = binding.etPassword.text.toString()

        // 校验手机号
        if (phone.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
            return
        }

        // 校验验证码
        if (code.length < 4) {
            Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_SHORT).show()
            return
        }

        // 校验密码
        if (!validatePassword(password)) {
            Toast.makeText(this, "密码需8位以上，且必须包含大小写字母、数字和特殊符号", Toast.LENGTH_LONG).show()
            return
        }

        // 校验协议同意
        if (!isAgreed) {
            Toast.makeText(this, "请先阅读并同意用户协议和隐私政策", Toast.LENGTH_SHORT).show()
            return
        }

        isSubmitting = true
        setFormEnabled(false)

        thread {
            // 校验验证码
            val verifyResult = repository.verifySignupCode(phone, code)
            // signUpByPhone runs only if verification succeeded. getOrThrow turns a failed sign-up
            // Result into an exception that mapCatching captures, so signUpResult holds the first
            // failure of either step.
            val signUpResult = verifyResult.mapCatching { signupToken ->
                repository.signUpByPhone(signupToken, password, username).getOrThrow()
            }

            runOnUiThread {
                isSubmitting = false
                // The form is re-enabled before branching so the user can retry after a failure.
                setFormEnabled(true)

                signUpResult.onSuccess { response ->
                    AuthSessionStore.save(this, response.accessToken, response.userId)
                    AppWarmupCoordinator.warmupCurrentUserProfile(this)
                    AppWarmupCoordinator.warmupAppCaches(this, "signup_success")
                    FriendChatRealtimeService.start(this)
                    goToMainPage()
                }.onFailure { error ->
                    Toast.makeText(
                        this,
                        error.message ?: "注册失败",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun normalizedPhone(): String {
        // For example, " 138 0013 8000 " becomes "13800138000". Only spaces are removed; other
        // separators remain.
        return binding.etPhone.text.toString().trim().replace(" ", "")
    }

    private fun openLegalDocument(documentType: String) {
        startActivity(
            Intent(this, LegalDocumentActivity::class.java)
                .putExtra("document_type", documentType)
        )
    }

    /**
     * Get-code is handled apart from the other fields because its state also depends on the
     * countdown and on a pending send.
     */
    private fun setFormEnabled(enabled: Boolean) {
        binding.etUsername.isEnabled = enabled
        binding.tvCountryCode.isEnabled = enabled
        binding.etPhone.isEnabled = enabled
        binding.etVerifyCode.isEnabled = enabled
        binding.etPassword.isEnabled = enabled
        binding.btnTogglePassword.isEnabled = enabled
        binding.btnSubmit.isEnabled = enabled
        binding.tvEmailSignUp.isEnabled = enabled
        if (enabled) {
            binding.btnSubmit.alpha = 1.0f
            binding.btnGetCode.alpha = 1.0f
            // For example, with 42 seconds left the button stays off; onFinish turns it on later.
            binding.btnGetCode.isEnabled = remainingSeconds == 0 && !isSendingCode
        } else {
            binding.btnSubmit.alpha = 0.7f
            binding.btnGetCode.alpha = 0.7f
            binding.btnGetCode.isEnabled = false
        }
    }

    private fun startCountdown() {
        // Stops any earlier timer so two timers never write the label at once.
        countDownTimer?.cancel()
        remainingSeconds = 60
        binding.btnGetCode.isEnabled = false

        binding.btnGetCode.text = getString(R.string.resend_code, remainingSeconds)

        // Counts down 60000 ms in 1000 ms ticks.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates: 59400 ms left shows as 59.
                remainingSeconds = (millisUntilFinished / 1000).toInt()
                binding.btnGetCode.text = getString(R.string.resend_code, remainingSeconds)
            }

            override fun onFinish() {
                remainingSeconds = 0
                binding.btnGetCode.text = getString(R.string.get_code)
                binding.btnGetCode.isEnabled = true
            }
        }.start()
    }

    private fun goToMainPage() {
        val intent = Intent(this, SignedInPlaceholderActivity::class.java).apply {
            // Clearing the task means Back from the signed-in screen does not return to this form.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(intent)
    }

    // 点击空白关闭键盘
    override fun dispatchTouchEvent(ev: android.view.MotionEvent?): Boolean {
        // Each touch-down hides the keyboard and drops focus. The event is still passed on, so the
        // touched view also receives it.
        if (ev?.action == android.view.MotionEvent.ACTION_DOWN) {
            currentFocus?.let {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                imm.hideSoftInputFromWindow(it.windowToken, 0)
                it.clearFocus()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the timer so its callbacks stop touching the views once the activity is
        // destroyed.
        countDownTimer?.cancel()
    }
}
