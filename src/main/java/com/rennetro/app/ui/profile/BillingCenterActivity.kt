/*
 * Shows the account's credit balance and billing records, and runs recharge. Tapping one of four
 * fixed packages opens a bottom sheet where an optional promo code is validated after a typing
 * pause; a WeChat Native payment order is then created and its QR page launched. Billing data is
 * fetched with the stored access token, and every outcome (signed out, success or failure) goes
 * through renderBillingInfo. A RESULT_OK return from the QR page triggers a refetch. The file also
 * holds the UTC-to-Shanghai timestamp formatter used by record rows and the rounding dp extension
 * used by the adapters here.
 */
package com.rennetro.app.ui.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.caverock.androidsvg.SVG
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.rennetro.app.R
import com.rennetro.app.RenneTroApp
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityBillingCenterBinding
import com.rennetro.app.databinding.SheetBillingRechargeBinding
import com.rennetro.app.model.FriendAPIService
import com.rennetro.app.ui.common.LoopToast
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Both formatters share one pattern, so only the zone differs between input and output. Input must
 * match this exact shape; text with seconds or an ISO "T" separator does not parse.
 */
private val BILLING_SOURCE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

private val BILLING_DISPLAY_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * The display zone is fixed rather than taken from the device, so every user sees the same
 * wall-clock times.
 */
private val BILLING_DISPLAY_ZONE = ZoneId.of("Asia/Shanghai")

// Source timestamps are in UTC; falls back to the raw text when parsing fails.
internal fun formatBillingCreatedAt(raw: String): String {
    val value = raw.trim()
    if (value.isEmpty()) return raw

    // For example, "… 16:30" read as UTC becomes "… 00:30" on the next day at UTC+8. A blank input
    // and any parse error both return the original string, including its whitespace.
    return runCatching {
        LocalDateTime
            .parse(value, BILLING_SOURCE_FORMATTER)
            .atOffset(ZoneOffset.UTC)
            .atZoneSameInstant(BILLING_DISPLAY_ZONE)
            .toLocalDateTime()
            .format(BILLING_DISPLAY_FORMATTER)
    }.getOrElse { raw }
}

/**
 * Converts dp to pixels, rounding to the nearest pixel. At density 2.75, 12.dp = 12 × 2.75 + 0.5 =
 * 33.5, truncated to 33. Density is read through RenneTroApp.instance rather than a passed
 * context.
 */
internal val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()

class BillingCenterActivity : AppCompatActivity() {
    private lateinit var binding: ActivityBillingCenterBinding
    private lateinit var friendAPIService: FriendAPIService
    private lateinit var packageAdapter: BillingPackageAdapter
    private lateinit var recordAdapter: BillingRecordAdapter
    // Read once in onCreate. A blank token replaces the network calls for billing, promo
    // validation and payment with signed-out messages.
    private var sessionToken: String = ""

    private var currentBalance: Int = 0
    private var currentTransactions: List<FriendAPIService.BillingTransactionItem> = emptyList()
    // Only a RESULT_OK return from the QR page refetches billing; a cancelled or failed payment
    // leaves the shown balance unchanged.
    private val paymentPageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) {
            return@registerForActivityResult
        }

        loadBillingInfo()
    }
    // Fixed package list. Each amount is sent both as the promo validation amount and as the
    // payment amount. The adapter themes cards by amount: 200, 500 and 2000 are matched
    // explicitly, and 9800 falls to its default palette.
    private val packages = listOf(
        RechargePackage(name = "入门方案", amount = 200, desc = "适合轻量体验", recommended = false),
        RechargePackage(name = "进阶方案", amount = 500, desc = "最受欢迎选择", recommended = true),
        RechargePackage(name = "专业方案", amount = 2000, desc = "高频使用首选", recommended = false),
        RechargePackage(name = "企业方案", amount = 9800, desc = "深度定制需求", recommended = false)
    )

    companion object {
        // Opens the screen; no extras are needed.
        fun createIntent(context: Context): Intent {
            return Intent(context, BillingCenterActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws edge to edge. applyInsets then pads the top bar and scroll view by hand, so both
        // must change together or content ends up under the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = 0xFFF7F8FA.toInt()
        window.navigationBarColor = 0xFFF7F8FA.toInt()

        // On API 29 and above the system would otherwise lay a contrast scrim behind the
        // navigation bar over the flat color set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        binding = ActivityBillingCenterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Token and service must be ready before setupViews and loadBillingInfo run, because
        // loadBillingInfo reads sessionToken immediately.
        sessionToken = AuthSessionStore.currentAccessToken(this)
        friendAPIService = FriendAPIService(AuthBackendConfig.baseUrl(this))

        setupViews()
        applyInsets()
        loadBillingInfo()
    }

    private fun setupViews() {
        binding.btnBack.setOnClickListener { finish() }

        packageAdapter = BillingPackageAdapter(packages) { rechargePackage ->
            showRechargeSheet(rechargePackage)
        }
        // The grid never scrolls by itself. With nested scrolling off, it lays out all cards
        // inside the page's outer scroll view, each card taking one of the two spans.
        binding.rvPackages.layoutManager = object : GridLayoutManager(this, 2) {
            override fun canScrollVertically(): Boolean = false
        }.apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int = 1
            }
        }
        binding.rvPackages.adapter = packageAdapter
        binding.rvPackages.isNestedScrollingEnabled = false
        // This guard keeps the spacing from doubling if the setup runs again on the same
        // RecyclerView.
        if (binding.rvPackages.itemDecorationCount == 0) {
            binding.rvPackages.addItemDecoration(GridSpacingDecoration(spanCount = 2, spacing = 12.dp))
        }

        recordAdapter = BillingRecordAdapter()
        binding.rvRecords.layoutManager = LinearLayoutManager(this)
        binding.rvRecords.adapter = recordAdapter
        binding.rvRecords.isNestedScrollingEnabled = false
    }

    private fun applyInsets() {
        // The top bar grows to 48dp plus the status bar inset and takes that inset as top padding,
        // so its 48dp of content sits below the status bar. The scroll view gets bottom padding
        // equal to the navigation bar inset plus 24dp. Insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val safeInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.topBar.updateLayoutParams<ViewGroup.LayoutParams> {
                height = 48.dp + safeInsets.top
            }
            binding.topBar.updatePadding(top = safeInsets.top)
            binding.scrollView.updatePadding(bottom = safeInsets.bottom + 24.dp)
            insets
        }
    }

    // Every path ends in renderBillingInfo. Signed out renders zero and an empty list with a
    // notice; a failure does the same with the error text.
    private fun loadBillingInfo() {
        if (sessionToken.isBlank()) {
            showLoading(false)
            renderBillingInfo(
                balance = 0,
                transactions = emptyList(),
                message = "当前未登录，暂时无法加载账单信息"
            )
            return
        }

        showLoading(true)
        // Only page 1 is requested, so the record list shows just what that page returns.
        friendAPIService.fetchBillingInfo(sessionToken, page = 1) { result ->
            showLoading(false)
            result.onSuccess {
                renderBillingInfo(
                    balance = it.balance,
                    transactions = it.transactions
                )
            }.onFailure {
                renderBillingInfo(
                    balance = 0,
                    transactions = emptyList(),
                    message = it.localizedMessage ?: "获取账单信息失败"
                )
            }
        }
    }

    // This is the single place that writes the balance, count label and list. An empty list hides
    // the card and the list and shows the empty label instead. A non-blank message is also
    // toasted, which is how load failures reach the user.
    private fun renderBillingInfo(
        balance: Int,
        transactions: List<FriendAPIService.BillingTransactionItem>,
        message: String? = null
    ) {
        currentBalance = balance
        currentTransactions = transactions
        binding.tvBalanceAmount.text = balance.toString()
        binding.tvRecordCount.text = "共 ${transactions.size} 条"
        recordAdapter.submitList(transactions)
        binding.tvEmptyRecords.isVisible = transactions.isEmpty()
        binding.recordsCard.isVisible = transactions.isNotEmpty()
        binding.rvRecords.isVisible = transactions.isNotEmpty()
        if (!message.isNullOrBlank()) {
            LoopToast.show(this, message)
        }
    }

    private fun showLoading(show: Boolean) {
        binding.loadingOverlay.isVisible = show
        // INVISIBLE rather than GONE keeps the content's layout size while the overlay is shown.
        binding.contentGroup.visibility = if (show) View.INVISIBLE else View.VISIBLE
    }

    private fun showPaymentRefreshing(show: Boolean) {
        binding.loadingOverlay.isVisible = show
        binding.contentGroup.visibility = if (show) View.INVISIBLE else View.VISIBLE
    }

    // Creates the order with the package amount and the code from the last successful validation,
    // then opens the QR page. The pay button is disabled and relabelled while the request runs,
    // and restored when it returns.
    private fun startWechatNativePayment(
        rechargePackage: RechargePackage,
        promoValidation: FriendAPIService.PromoCodeValidation?,
        dialog: BottomSheetDialog,
        sheetBinding: SheetBillingRechargeBinding
    ) {
        if (sessionToken.isBlank()) {
            LoopToast.show(this, "当前未登录，请先登录后再支付")
            return
        }

        // The code is trimmed, and a blank code becomes null. So with no validation, or an empty
        // code, no promo code is sent.
        val promoCode = promoValidation?.code?.trim().orEmpty().ifBlank { null }
        sheetBinding.btnRecharge.isEnabled = false
        sheetBinding.btnRecharge.alpha = 0.72f
        sheetBinding.btnRecharge.text = "正在生成支付二维码..."
        friendAPIService.createWechatNativePayment(
            sessionToken = sessionToken,
            amount = rechargePackage.amount,
            promoCode = promoCode
        ) { result ->
            if (!dialog.isShowing) {
                return@createWechatNativePayment
            }

            sheetBinding.btnRecharge.isEnabled = true
            sheetBinding.btnRecharge.alpha = 1f
            sheetBinding.btnRecharge.text = "微信支付"

            // The sheet is dismissed before launching, so returning lands on the billing screen,
            // where paymentPageLauncher refreshes on success. Credits come from the server's
            // order, not from the local package.
            result.onSuccess { order ->
                dialog.dismiss()
                paymentPageLauncher.launch(
                    WechatPaymentQrActivity.createIntent(
                        context = this,
                        outTradeNo = order.outTradeNo,
                        codeUrl = order.codeUrl,
                        amount = rechargePackage.amount,
                        credits = order.credits
                    )
                )
            }
            result.onFailure {
                LoopToast.show(this, it.localizedMessage ?: "创建微信支付订单失败")
            }
        }
    }

    // Builds a fresh sheet on each tap. All promo state lives in locals captured by the nested
    // functions and listeners below, so nothing carries over between openings. The dismiss
    // listener undoes the registrations made here.
    private fun showRechargeSheet(rechargePackage: RechargePackage) {
        val dialog = BottomSheetDialog(this)
        val sheetBinding = SheetBillingRechargeBinding.inflate(layoutInflater)
        dialog.setContentView(sheetBinding.root)

        // Matches the sheet's navigation bar to the page background; the dismiss listener restores
        // the activity window's color.
        dialog.window?.navigationBarColor =
            androidx.core.content.ContextCompat.getColor(this, R.color.bg_page)

        // Each icon is an SVG recolored and rasterized at the given dp size by bindSvgIcon.
        bindSvgIcon(sheetBinding.btnClose, R.raw.billing_xmark, "#707786", 14)
        bindSvgIcon(sheetBinding.ivPromoSectionIcon, R.raw.billing_tag_fill, "#3882FF", 16)
        bindSvgIcon(sheetBinding.ivPromoInputIcon, R.raw.billing_ticket_fill, "#803882FF", 18)
        bindSvgIcon(sheetBinding.ivBonusIcon, R.raw.billing_gift_fill, "#00DEB8", 14)

        sheetBinding.btnClose.setOnClickListener { dialog.dismiss() }
        // Taps on empty sheet area close the keyboard.
        sheetBinding.root.setOnClickListener {
            hideKeyboard(sheetBinding.etPromoCode)
        }
        // Both the IME Done action and a hardware Enter key-down finish input. Returning true
        // consumes the event, so the field does not also handle Enter.
        sheetBinding.etPromoCode.setOnEditorActionListener { v, actionId, event ->
            val isDone = actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            if (isDone) {
                v.clearFocus()
                hideKeyboard(v)
                true
            } else {
                false
            }
        }
        sheetBinding.etPromoCode.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                hideKeyboard(view)
            }
        }
        // Returns false so scrolling still works. Only the first touch of a gesture clears focus
        // and hides the keyboard.
        sheetBinding.scrollViewSheet.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                sheetBinding.etPromoCode.clearFocus()
                hideKeyboard(sheetBinding.etPromoCode)
            }
            false
        }

        sheetBinding.tvPackageName.text = rechargePackage.name
        sheetBinding.tvPackageDesc.isVisible = false
        sheetBinding.tvPackageAmount.text = rechargePackage.amount.toString()
        // Total starts equal to the base credits and changes only when a promo validates with
        // bonus credits.
        sheetBinding.tvBaseCreditsValue.text = rechargePackage.baseCredits.toString()
        sheetBinding.tvTotalCreditsValue.text = "${rechargePackage.baseCredits} Credits"

        val sheetRoot = sheetBinding.root
        val rechargeLayoutParams =
            sheetBinding.btnRecharge.layoutParams as ViewGroup.MarginLayoutParams
        // Captured once so the exact original margin can be restored when the keyboard closes.
        val baseButtonBottomMargin = rechargeLayoutParams.bottomMargin
        // Lifts the pay button above the soft keyboard while it is shown
        val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val visibleFrame = Rect()
            sheetRoot.getWindowVisibleDisplayFrame(visibleFrame)
            val screenHeight = sheetRoot.rootView.height
            if (screenHeight <= 0) {
                return@OnGlobalLayoutListener
            }

            // Keyboard height is the gap between the root view's height and the bottom of the
            // visible frame. Gaps of 120dp or less count as no keyboard. Example: a root of 2400px
            // with a visible bottom of 1500px gives 900px, so the margin becomes base + 900 + the
            // button's height.
            val keyboardHeight = (screenHeight - visibleFrame.bottom).coerceAtLeast(0)
            if (keyboardHeight > 120.dp) {
                val targetBottomMargin = baseButtonBottomMargin + keyboardHeight + sheetBinding.btnRecharge.height
                // Layout params are reassigned only when the value changes, because each
                // assignment requests layout and fires this global layout listener again.
                if (rechargeLayoutParams.bottomMargin != targetBottomMargin) {
                    rechargeLayoutParams.bottomMargin = targetBottomMargin
                    sheetBinding.btnRecharge.layoutParams = rechargeLayoutParams
                }
            } else if (rechargeLayoutParams.bottomMargin != baseButtonBottomMargin) {
                rechargeLayoutParams.bottomMargin = baseButtonBottomMargin
                sheetBinding.btnRecharge.layoutParams = rechargeLayoutParams
            }
        }
        sheetRoot.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)

        // Main-looper handler used only for the promo debounce; removeCallbacksAndMessages(null)
        // cancels any pending validation.
        val handler = Handler(Looper.getMainLooper())
        // Holds the last successful validation, which the pay button reads. The reset and error
        // paths set it back to null.
        var currentPromoValidation: FriendAPIService.PromoCodeValidation? = null

        // Returns the promo area to its neutral look and the total to the base credits.
        fun resetPromoState() {
            currentPromoValidation = null
            sheetBinding.progressPromo.isVisible = false
            sheetBinding.ivPromoStatus.isVisible = false
            sheetBinding.tvPromoStatus.isVisible = false
            sheetBinding.promoInputContainer.background = androidx.core.content.ContextCompat
                .getDrawable(this, R.drawable.bg_billing_promo_input)
            sheetBinding.bonusGroup.isVisible = false
            sheetBinding.bonusDivider.isVisible = false
            sheetBinding.tvTotalCreditsValue.text = "${rechargePackage.baseCredits} Credits"
            sheetBinding.tvTotalCreditsValue.setTextColor(
                androidx.core.content.ContextCompat.getColor(this, R.color.text_primary)
            )
        }

        // The status line shows the agent name (or a default) plus the bonus percentage, truncated
        // by toInt; a bonusRate of 0.1 shows "10%". The bonus row and the accent-colored total
        // appear only when bonusCredits is positive; otherwise the total stays at base credits.
        fun applyPromoSuccess(validation: FriendAPIService.PromoCodeValidation) {
            currentPromoValidation = validation
            val preview = validation.preview
            sheetBinding.progressPromo.isVisible = false
            sheetBinding.ivPromoStatus.isVisible = true
            sheetBinding.ivPromoStatus.setImageResource(R.drawable.ic_check_circle)
            sheetBinding.ivPromoStatus.imageTintList =
                androidx.core.content.ContextCompat.getColorStateList(this, R.color.billing_accent)
            sheetBinding.tvPromoStatus.isVisible = true
            sheetBinding.tvPromoStatus.setTextColor(ContextCompat.getColor(this, R.color.billing_accent))
            sheetBinding.tvPromoStatus.text = buildString {
                append(validation.agentName.ifBlank { "优惠码有效" })
                if (preview != null) {
                    append(" · 赠送 ").append((preview.bonusRate * 100).toInt()).append("%")
                }
            }
            sheetBinding.promoInputContainer.background = androidx.core.content.ContextCompat
                .getDrawable(this, R.drawable.bg_billing_promo_input_success)

            if (preview != null && preview.bonusCredits > 0) {
                sheetBinding.bonusGroup.isVisible = true
                sheetBinding.bonusDivider.isVisible = true
                sheetBinding.tvBonusRate.text =
                    " ${(preview.bonusRate * 100).toInt()}% "
                sheetBinding.tvBonusCreditsValue.text = "+${preview.bonusCredits}"
                sheetBinding.tvTotalCreditsValue.text = "${preview.totalCredits} Credits"
                sheetBinding.tvTotalCreditsValue.setTextColor(
                    androidx.core.content.ContextCompat.getColor(this, R.color.billing_accent)
                )
            } else {
                sheetBinding.bonusGroup.isVisible = false
                sheetBinding.bonusDivider.isVisible = false
                sheetBinding.tvTotalCreditsValue.text = "${rechargePackage.baseCredits} Credits"
                sheetBinding.tvTotalCreditsValue.setTextColor(
                    androidx.core.content.ContextCompat.getColor(this, R.color.text_primary)
                )
            }
        }

        // Marks the code invalid and drops any earlier successful validation, so a payment made
        // now carries no promo code.
        fun applyPromoError(message: String) {
            currentPromoValidation = null
            sheetBinding.progressPromo.isVisible = false
            sheetBinding.ivPromoStatus.isVisible = true
            sheetBinding.ivPromoStatus.setImageResource(R.drawable.ic_error_circle)
            sheetBinding.ivPromoStatus.imageTintList =
                androidx.core.content.ContextCompat.getColorStateList(this, R.color.billing_error)
            sheetBinding.tvPromoStatus.isVisible = true
            sheetBinding.tvPromoStatus.setTextColor(ContextCompat.getColor(this, R.color.billing_error))
            sheetBinding.tvPromoStatus.text = message
            sheetBinding.promoInputContainer.background = androidx.core.content.ContextCompat
                .getDrawable(this, R.drawable.bg_billing_promo_input_error)
            sheetBinding.bonusGroup.isVisible = false
            sheetBinding.bonusDivider.isVisible = false
            sheetBinding.tvTotalCreditsValue.text = "${rechargePackage.baseCredits} Credits"
            sheetBinding.tvTotalCreditsValue.setTextColor(
                androidx.core.content.ContextCompat.getColor(this, R.color.text_primary)
            )
        }

        // A blank code only resets the state. Without a token, an error is shown locally instead
        // of calling the server. The package amount is sent, so the preview applies only to this
        // package.
        fun validatePromo(code: String) {
            if (code.isBlank()) {
                resetPromoState()
                return
            }
            if (sessionToken.isBlank()) {
                applyPromoError("当前未登录，无法验证优惠码")
                return
            }

            sheetBinding.progressPromo.isVisible = true
            sheetBinding.ivPromoStatus.isVisible = false
            sheetBinding.tvPromoStatus.isVisible = false

            friendAPIService.validatePromoCode(
                sessionToken = sessionToken,
                code = code,
                amount = rechargePackage.amount
            ) { result ->
                if (!dialog.isShowing) {
                    return@validatePromoCode
                }
                result.onSuccess { applyPromoSuccess(it) }
                result.onFailure { applyPromoError(it.localizedMessage ?: "优惠码验证失败") }
            }
        }

        sheetBinding.etPromoCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Every change cancels the pending validation, so only a code left unchanged for 500ms
            // reaches validatePromo.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                handler.removeCallbacksAndMessages(null)
                // Forces trimmed upper-case text, so " ab1" becomes "AB1". Because setText would
                // call this watcher again, the watcher is detached around it and the cursor is
                // moved to the end.
                val upper = (s?.toString()?.trim().orEmpty()).uppercase()
                if (upper != s?.toString()) {
                    sheetBinding.etPromoCode.removeTextChangedListener(this)
                    sheetBinding.etPromoCode.setText(upper)
                    sheetBinding.etPromoCode.setSelection(upper.length)
                    sheetBinding.etPromoCode.addTextChangedListener(this)
                }

                // Clearing the field resets the state immediately, with no request.
                if (upper.isBlank()) {
                    resetPromoState()
                    return
                }

                // The spinner shows during the debounce wait as well as during the request.
                sheetBinding.progressPromo.isVisible = true
                sheetBinding.ivPromoStatus.isVisible = false
                sheetBinding.tvPromoStatus.isVisible = false
                // Debounce validation while the user is typing
                handler.postDelayed({ validatePromo(upper) }, 500)
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Reads currentPromoValidation at tap time, so the most recent successful validation is
        // used.
        sheetBinding.btnRecharge.setOnClickListener {
            startWechatNativePayment(
                rechargePackage = rechargePackage,
                promoValidation = currentPromoValidation,
                dialog = dialog,
                sheetBinding = sheetBinding
            )
        }

        // Cancels pending debounce posts and removes the keyboard layout listener. Removal happens
        // only while the observer is alive, because removing from a dead observer throws. Then
        // restores the activity's navigation bar color.
        dialog.setOnDismissListener {
            handler.removeCallbacksAndMessages(null)
            if (sheetRoot.viewTreeObserver.isAlive) {
                sheetRoot.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
            }
            window.navigationBarColor = 0xFFF7F8FA.toInt()
        }

        dialog.show()
        dialog.findViewById<FrameLayout>(
            com.google.android.material.R.id.design_bottom_sheet
        )?.let { bottomSheet ->
            bottomSheet.setBackgroundColor(Color.TRANSPARENT)
            // After show, the Material sheet frame is made transparent so the sheet layout's own
            // background shows. It is also set to expanded so the whole form appears at once
            // instead of a partial peek.
            BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    // If the input service is unavailable, nothing happens.
    private fun hideKeyboard(view: View) {
        val inputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    // Reads the raw SVG text, swaps black fills for tintHex and a 0.85 fill opacity for full
    // opacity, then renders a square ARGB bitmap. At density 3, a 14dp icon is 14 × 3 + 0.5 =
    // 42.5, so 42 × 42 px. Any failure in reading, parsing or rendering clears the image.
    private fun bindSvgIcon(imageView: ImageView, rawResId: Int, tintHex: String, iconSizeDp: Int) {
        runCatching {
            val rawSvg = resources.openRawResource(rawResId)
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
                .replace("fill=\"black\"", "fill=\"$tintHex\"")
                .replace("fill-opacity=\"0.85\"", "fill-opacity=\"1\"")
            val svg = SVG.getFromString(rawSvg)
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            // CENTER shows the bitmap at its own pixel size without scaling, since the bitmap
            // already has the target size.
            imageView.scaleType = ImageView.ScaleType.CENTER
            val sizePx = iconSizeDp.dp
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Setting the document size to the bitmap size makes the SVG scale to fill the whole
            // bitmap.
            svg.documentWidth = sizePx.toFloat()
            svg.documentHeight = sizePx.toFloat()
            svg.renderToCanvas(canvas)
            imageView.setImageBitmap(bitmap)
        }.onFailure {
            imageView.setImageDrawable(null)
        }
    }

}
