/*
 * Settings screen with a fixed list of two options, change password and log out, built in
 * onCreate. An anonymous adapter shows the list, and each row runs its option's action when
 * tapped. Logging out asks for confirmation first, then does its steps in a fixed order.
 */
package com.rennetro.app.ui.profile

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.SVG
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rennetro.app.R
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.model.FriendChatRealtimeService
import com.rennetro.app.model.MessagingForegroundService
import com.rennetro.app.ui.intro.IntroActivity
import com.rennetro.app.ui.login.ResetPasswordPlaceholderActivity

/**
 * Settings: change the password (through the reset screen) and log out. Logging out forgets the
 * session, stops the realtime stream and the foreground service, and returns to the welcome
 * screen with the task cleared.
 */
class SettingsActivity : AppCompatActivity() {
    /**
     * iconRaw is a raw SVG resource that renderSvg draws; action runs when the row is tapped.
     */
    private class Option(val iconRaw: Int, val title: String, val action: () -> Unit)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        val options = listOf(
            Option(R.raw.settings_password, "修改密码") {
                startActivity(Intent(this, ResetPasswordPlaceholderActivity::class.java))
            },
            Option(R.raw.settings_logout, "退出登录") { confirmLogout() },
        )
        val list = findViewById<RecyclerView>(R.id.rvSettings)
        list.layoutManager = LinearLayoutManager(this)
        /**
         * The options never change, so the adapter has no update path.
         */
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_settings_option, parent, false)
            ) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val option = options[position]
                holder.itemView.findViewById<TextView>(R.id.tvTitle).text = option.title
                // Rendered again on each bind; a null result leaves the icon empty.
                holder.itemView.findViewById<ImageView>(R.id.ivIcon).setImageBitmap(renderSvg(option.iconRaw))
                // Rebinding replaces the listener, so a recycled row always runs its current
                // option.
                holder.itemView.setOnClickListener { option.action() }
            }

            override fun getItemCount() = options.size
        }
    }

    private fun confirmLogout() {
        MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_RenneTro_MaterialAlertDialog)
            .setMessage("确定退出登录吗？")
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok) { _, _ -> logout() }
            .show()
    }

    private fun logout() {
        // The session is cleared before IntroActivity starts, so its session check sends the user
        // to the welcome screen, not the home screen.
        AuthSessionStore.clear(this)
        FriendChatRealtimeService.stop()
        MessagingForegroundService.stop(this)
        startActivity(
            Intent(this, IntroActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }

    private fun renderSvg(rawResId: Int): Bitmap? = runCatching {
        // 22 dp in pixels; for example, at density 3 this is 66 px.
        val size = (22 * resources.displayMetrics.density).toInt()
        val svg = SVG.getFromString(resources.openRawResource(rawResId).bufferedReader().use { it.readText() })
        svg.setDocumentWidth(size.toFloat())
        svg.setDocumentHeight(size.toFloat())
        // Any failure to read, parse or draw becomes null, not an exception.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { svg.renderToCanvas(Canvas(it)) }
    }.getOrNull()
}
