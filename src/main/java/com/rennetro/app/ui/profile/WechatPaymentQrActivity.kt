/*
 * Turns a WeChat native-pay code URL into a QR bitmap on a background thread, then keeps asking
 * the backend for the order's status until it is paid or the screen closes. onCreate reads the
 * order extras, wires the buttons and insets, starts rendering and sends the first status query.
 * Each query's callback schedules the next one through the shared handler and pollRunnable, and
 * onDestroy removes any pending run. qrBitmap is set only after rendering finishes, so saving to
 * the gallery does nothing until a bitmap exists. A paid status sets RESULT_OK and finishes the
 * activity.
 */
package com.rennetro.app.ui.profile

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.rennetro.app.R
import com.rennetro.app.RenneTroApp
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityWechatPaymentQrBinding
import com.rennetro.app.model.FriendAPIService
import com.rennetro.app.ui.common.LoopToast

/**
 * Shows the QR code of a WeChat native order and polls the order until it is paid; only then is
 * the result RESULT_OK, which makes the billing centre reload.
 */
class WechatPaymentQrActivity : AppCompatActivity() {

    /**
     * Converts dp to pixels with the app's display density and rounds half up by adding 0.5 before
     * truncating. At density 2.75, 48 becomes 132.5, truncated to 132, and 220 becomes 605.
     */
    private val Int.dp: Int
        get() {
            val scale = RenneTroApp.instance.resources.displayMetrics.density
            return (this * scale + 0.5f).toInt()
        }

    companion object {
        private const val EXTRA_OUT_TRADE_NO = "extra_out_trade_no"
        private const val EXTRA_CODE_URL = "extra_code_url"
        private const val EXTRA_AMOUNT = "extra_amount"
        private const val EXTRA_CREDITS = "extra_credits"
        private const val POLL_INTERVAL_MS = 3000L

        /**
         * Packs the four values that onCreate reads back. Amount and credits come back as 0 if
         * their extras are missing.
         */
        fun createIntent(context: Context, outTradeNo: String, codeUrl: String, amount: Int, credits: Int): Intent =
            Intent(context, WechatPaymentQrActivity::class.java)
                .putExtra(EXTRA_OUT_TRADE_NO, outTradeNo)
                .putExtra(EXTRA_CODE_URL, codeUrl)
                .putExtra(EXTRA_AMOUNT, amount)
                .putExtra(EXTRA_CREDITS, credits)
    }

    private lateinit var binding: ActivityWechatPaymentQrBinding
    private lateinit var friendAPIService: FriendAPIService
    /**
     * Bound to the main looper, so each delayed poll runs queryPaymentStatus on the UI thread,
     * where it may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val pollRunnable = Runnable { queryPaymentStatus() }
    private var sessionToken: String = ""
    private var outTradeNo: String = ""
    private var qrBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws under the status and navigation bars, and the insets listener below adds
        // the needed space back.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_white)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_white)

        binding = ActivityWechatPaymentQrBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The token and trade number are read once here and reused for every poll.
        sessionToken = AuthSessionStore.currentAccessToken(this)
        friendAPIService = FriendAPIService(AuthBackendConfig.baseUrl(this))
        outTradeNo = intent.getStringExtra(EXTRA_OUT_TRADE_NO).orEmpty()

        binding.tvAmount.text = "¥${intent.getIntExtra(EXTRA_AMOUNT, 0)}"
        binding.tvCredits.text = "${intent.getIntExtra(EXTRA_CREDITS, 0)} Credits"
        binding.tvOrderNo.text = "订单号：$outTradeNo"
        binding.btnBack.setOnClickListener { finish() }
        binding.btnSaveQr.setOnClickListener { saveQrToGallery() }
        binding.btnOpenWechat.setOnClickListener {
            // This is null when the WeChat package has no launch intent, for example when it is
            // not installed, and then a toast is shown instead.
            val launchIntent = packageManager.getLaunchIntentForPackage("com.tencent.mm")
            if (launchIntent == null) LoopToast.show(this, "未安装微信") else startActivity(launchIntent)
        }

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The top bar grows by the status-bar inset and pads its own content below it. For
            // example, 132 px for 48.dp plus a 72 px inset gives a height of 204 px.
            binding.topBar.updateLayoutParams { height = 48.dp + systemBars.top }
            binding.topBar.updatePadding(top = systemBars.top)
            binding.root.updatePadding(bottom = systemBars.bottom)
            insets
        }

        renderQrCode(intent.getStringExtra(EXTRA_CODE_URL).orEmpty())
        queryPaymentStatus()
    }

    override fun onDestroy() {
        handler.removeCallbacks(pollRunnable)
        super.onDestroy()
    }

    private fun renderQrCode(codeUrl: String) {
        binding.progressBar.visibility = View.VISIBLE
        // Encoding the QR code and filling all 220.dp by 220.dp pixels one at a time runs off the
        // UI thread. Any exception from the writer leaves bitmap null.
        Thread {
            val sizePx = 220.dp
            val bitmap = runCatching {
                val hints = mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
                val matrix = QRCodeWriter().encode(codeUrl, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
                Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888).apply {
                    for (x in 0 until sizePx) {
                        for (y in 0 until sizePx) {
                            // Each matrix cell maps to exactly one pixel because the matrix was
                            // requested at the bitmap's own size. Set cells become opaque black
                            // and the others opaque white.
                            setPixel(x, y, if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
                        }
                    }
                }
            }.getOrNull()
            runOnUiThread {
                // The activity may already be destroyed when encoding finishes, so views are not
                // touched in that case.
                if (isDestroyed) return@runOnUiThread
                binding.progressBar.visibility = View.GONE
                qrBitmap = bitmap
                // If rendering failed, qrBitmap stays null and the save button does nothing.
                if (bitmap != null) binding.ivQrCode.setImageBitmap(bitmap) else binding.tvStatus.text = "二维码生成失败"
            }
        }.start()
    }

    // Asks again every few seconds until the order is paid or the screen is closed.
    private fun queryPaymentStatus() {
        // The callback returns early once the screen is finishing. A response that arrives after
        // finish therefore neither updates views nor schedules another poll.
        friendAPIService.queryWechatPayment(sessionToken, outTradeNo) { result ->
            if (isFinishing || isDestroyed) return@queryWechatPayment
            result.onSuccess { payment ->
                // The same statuses that the billing records count as credited.
                val status = payment.status.lowercase()
                // The comparison ignores case, so "PAID" or "Success" also ends polling. Returning
                // here skips the reschedule below.
                if (status == "success" || status == "paid") {
                    binding.tvStatus.text = "支付成功"
                    LoopToast.show(this, "支付成功")
                    setResult(Activity.RESULT_OK)
                    finish()
                    return@queryWechatPayment
                }
                // Any other status is shown as received, and polling continues.
                binding.tvStatus.text = when (status) {
                    "", "pending", "processing" -> "等待支付，请使用微信扫码"
                    else -> "订单状态：${payment.status}"
                }
            }
            result.onFailure { binding.tvStatus.text = it.localizedMessage ?: "查询支付结果失败" }
            // This is reached on a failure and on every unpaid status, so errors and unknown
            // states keep polling every 3 seconds.
            handler.postDelayed(pollRunnable, POLL_INTERVAL_MS)
        }
    }

    private fun saveQrToGallery() {
        val bitmap = qrBitmap ?: return
        // Below Android 10, writing to shared storage needs WRITE_EXTERNAL_STORAGE. Without it,
        // the permission is requested and this tap saves nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
            return
        }
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "wechat_pay_$outTradeNo.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH exists only from Android 10. On older versions MediaStore chooses
                // the location.
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        // A null URI or null stream throws inside runCatching, and that, like any other exception,
        // becomes false. Otherwise the result is compress's own success flag.
        val saved = runCatching {
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            contentResolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.getOrDefault(false)
        LoopToast.show(this, if (saved) "二维码已保存到相册" else "保存失败")
    }
}
