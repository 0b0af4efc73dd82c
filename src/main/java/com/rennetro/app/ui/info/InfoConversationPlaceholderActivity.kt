package com.rennetro.app.ui.info

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.rennetro.app.databinding.ActivityInfoConversationPlaceholderBinding

/**
 * The conversation page that the scan result opens for a user who is already a friend: it shows
 * the "title" and "subtitle" extras its caller passes.
 */
class InfoConversationPlaceholderActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityInfoConversationPlaceholderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.tvTitle.text = intent.getStringExtra("title").orEmpty()
        binding.tvSubtitle.text = intent.getStringExtra("subtitle").orEmpty()
    }
}
