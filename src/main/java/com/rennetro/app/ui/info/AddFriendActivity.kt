/*
 * Lays the add-friend screen out edge to edge, with white system bars and the system-bar insets
 * applied as top and bottom padding on the content host only. Back finishes the activity, and the
 * two items start the QR scan and phone search screens without expecting a result.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.rennetro.app.R
import com.rennetro.app.databinding.ActivityAddFriendBinding

/**
 * 添加好友页
 */
class AddFriendActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAddFriendBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With decor fitting off, content draws under the system bars, so the insets listener
        // below is what keeps it clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_white)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_white)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // This property exists only from API 29 on; turning it off stops the system from
            // laying a contrast scrim over the white navigation bar.
            window.isNavigationBarContrastEnforced = false
        }
        binding = ActivityAddFriendBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // 根布局铺满窗口，仅给内容区加系统栏 inset padding
            binding.contentHost.setPadding(
                binding.contentHost.paddingLeft,
                systemBars.top,
                binding.contentHost.paddingRight,
                systemBars.bottom
            )
            insets
        }
        binding.btnBack.setOnClickListener { finish() }
        binding.itemScanQr.setOnClickListener {
            startActivity(Intent(this, ScanQrActivity::class.java))
        }
        binding.itemSearchFriend.setOnClickListener {
            startActivity(Intent(this, SearchPhoneActivity::class.java))
        }
    }
}
