/*
 * Activity that only inflates its view-binding layout and sets it as the content view in onCreate.
 */
package com.rennetro.app.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.rennetro.app.databinding.ActivitySignedInPlaceholderBinding

class SignedInPlaceholderActivity : AppCompatActivity() {
    /**
     * Lateinit, assigned in onCreate; reading it before then throws.
     */
    private lateinit var binding: ActivitySignedInPlaceholderBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySignedInPlaceholderBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }
}
