/*
 * Lists the friend requests sent to the signed-in user, and opens a detail screen when a row is
 * tapped. Startup reads the backend URL, user id and access token, sets up edge-to-edge layout,
 * and then loads the list. The list loads again each time the screen comes back to the foreground.
 * The `items` list is shared with the adapter: refreshRequests replaces its contents and then
 * notifies the adapter. Avatars show a drawn initial at once, then a cached image or a network
 * image if one decodes. A tag check keeps a late download from landing on a recycled row.
 */
package com.rennetro.app.ui.contacts

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityNewFriendRequestsBinding
import com.rennetro.app.model.FriendAPIService
import java.util.Locale
import kotlin.text.Charsets

class NewFriendRequestsActivity : AppCompatActivity() {
    companion object {
        fun createIntent(context: Context): Intent = Intent(context, NewFriendRequestsActivity::class.java)
    }

    private lateinit var binding: ActivityNewFriendRequestsBinding
    private lateinit var repository: ContactsRepository
    private lateinit var friendAPIService: FriendAPIService
    /**
     * Both start empty and are filled from the session store in onCreate. A blank token turns off
     * request loading and avatar downloads.
     */
    private var currentUserId = ""
    private var sessionToken = ""
    private val items = mutableListOf<ContactsRepository.FriendRequestItem>()
    /**
     * Built when the field is set up, before onCreate. This works because the bound functions only
     * read the lateinit fields later, at bind time.
     */
    private val adapter = NewFriendRequestAdapter(items, ::openRequestDetail, ::bindAvatar)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window draws behind the system bars, so the insets listener below must push the top
        // bar and the list's bottom edge clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_white)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_white)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        binding = ActivityNewFriendRequestsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        repository = ContactsRepository(AuthBackendConfig.baseUrl(this))
        friendAPIService = FriendAPIService(AuthBackendConfig.baseUrl(this))
        currentUserId = AuthSessionStore.currentUserId(this)
        sessionToken = AuthSessionStore.currentAccessToken(this)

        binding.btnBack.setOnClickListener { finish() }
        binding.rvRequests.layoutManager = LinearLayoutManager(this)
        binding.rvRequests.adapter = adapter
        // The top bar grows by the status-bar inset and is padded by the same amount. For example,
        // 48dp at density 2 with a 24px inset gives 96 + 24 = 120px. The insets are returned
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.topBar.layoutParams = binding.topBar.layoutParams.apply {
                height = getDp(48) + systemBars.top
            }
            binding.topBar.setPadding(
                binding.topBar.paddingLeft,
                systemBars.top,
                binding.topBar.paddingRight,
                binding.topBar.paddingBottom
            )
            binding.rvRequests.setPadding(
                binding.rvRequests.paddingLeft,
                binding.rvRequests.paddingTop,
                binding.rvRequests.paddingRight,
                getDp(12) + systemBars.bottom
            )
            insets
        }

        refreshRequests()
    }

    /**
     * onResume also runs right after onCreate, and again when returning from the detail screen. So
     * the list is fetched again after a request is handled there.
     */
    override fun onResume() {
        super.onResume()
        refreshRequests()
    }

    private fun refreshRequests() {
        // With no token, nothing is fetched. The list is cleared and the empty view is shown,
        // keeping whatever text it already has.
        if (sessionToken.isBlank()) {
            items.clear()
            adapter.notifyDataSetChanged()
            binding.tvEmpty.visibility = View.VISIBLE
            return
        }

        binding.progressBar.visibility = View.VISIBLE
        // The callback touches views directly, so it relies on the repository calling it on the
        // main thread.
        repository.fetchIncomingRequestsCached(this, sessionToken, currentUserId) { result ->
            binding.progressBar.visibility = View.GONE
            result.onSuccess { requests ->
                items.clear()
                items.addAll(requests)
                adapter.notifyDataSetChanged()
                binding.tvEmpty.visibility = if (requests.isEmpty()) View.VISIBLE else View.GONE
                binding.tvEmpty.text = getString(R.string.new_requests_empty)
            }.onFailure { error ->
                items.clear()
                adapter.notifyDataSetChanged()
                binding.tvEmpty.visibility = View.VISIBLE
                binding.tvEmpty.text = error.message ?: getString(R.string.network_error)
            }
        }
    }

    private fun openRequestDetail(item: ContactsRepository.FriendRequestItem) {
        startActivity(RequesterDetailActivity.createIntent(this, item))
    }

    private fun bindAvatar(imageView: ImageView, item: ContactsRepository.FriendRequestItem) {
        val displayName = item.requesterName
        // The token joins requester id, avatar URL and request id. When a recycled row is rebound
        // to another request, its tag changes, and a download still running for the old request no
        // longer matches.
        val token = "${item.requesterId}|${item.requesterAvatarUrl}|${item.id}"
        imageView.tag = token
        imageView.setImageBitmap(makeInitialAvatar(displayName, getDp(56), getDp(56)))
        // The placeholder set above stays in place when there is no avatar URL or no session.
        if (item.requesterAvatarUrl.isBlank() || sessionToken.isBlank()) return

        // If cached bytes fail to decode, the code goes on to a network fetch instead of keeping
        // the broken cache hit.
        friendAPIService.cachedAvatarData(this, item.requesterAvatarUrl)?.let { cachedData ->
            val cachedBitmap = decodeAvatar(cachedData)
            if (cachedBitmap != null) {
                imageView.setImageBitmap(cachedBitmap)
                return
            }
        }

        friendAPIService.fetchAvatarData(this, sessionToken, item.requesterAvatarUrl) { result ->
            result.onSuccess { data ->
                val bitmap = decodeAvatar(data) ?: return@onSuccess
                // A later response is only applied if the view still shows the same request. A
                // failed fetch or undecodable data leaves the placeholder.
                if (imageView.tag == token) {
                    imageView.setImageBitmap(bitmap)
                }
            }
        }
    }

    private fun decodeAvatar(data: ByteArray): Bitmap? {
        // BitmapFactory returns null for bytes it cannot read as a raster image. Those bytes are
        // then parsed as UTF-8 SVG text and drawn into a 56dp square. Any parse or render
        // exception is caught and gives null.
        return BitmapFactory.decodeByteArray(data, 0, data.size) ?: runCatching {
            val svg = SVG.getFromString(String(data, Charsets.UTF_8))
            val size = getDp(56)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            svg.documentWidth = size.toFloat()
            svg.documentHeight = size.toFloat()
            svg.renderToCanvas(canvas)
            bitmap
        }.getOrNull()
    }

    private fun makeInitialAvatar(name: String, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF3389F5.toInt() }
        canvas.drawOval(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = width * 0.42f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // Uses the first character after trimming, upper-cased without locale rules. For example,
        // "  bob" gives "B", and a blank name gives "?".
        val initial = name.trim().ifBlank { "?" }.take(1).uppercase(Locale.ROOT)
        // ascent is negative and descent positive, so taking away half their sum moves the
        // baseline down until the glyph box sits on the vertical centre. At a 112px height this
        // baseline lands a bit below 56.
        val y = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(initial, width / 2f, y, textPaint)
        return bitmap
    }
}
